/*
 * Runs the app as the launcher would and prints what happened instead of asserting: the
 * Application class, the launcher activity, the URL its main WebView loaded, and each activity
 * started on top. Optional system properties are written into stored settings before the launch,
 * so the app reads them when it starts. Each started activity is then built in turn and given two
 * seconds of main-looper time. It is reported as finished or not, together with any permissions it
 * asked for.
 */
package com.mirabex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as Android starts it, under Robolectric: the activity of the manifest's
 * MAIN/LAUNCHER filter, with its launch intent, through the manifest's Application.
 * Run it with: mvn test -Dtest=AppStart [-Dmain_url=...] [-Dgameone_img_upload_url=...]; each such
 * property is put into the app's stored settings first.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Only these two keys are copied; an unset property leaves the stored value as it was.
        for (String setting : new String[]{"main_url", "gameone_img_upload_url"}) {
            if (System.getProperty(setting) != null) {
                PlayoneApp.getInstance().setSpStringValue(setting, System.getProperty(setting));
            }
        }
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the manifest's launch intent, not a fixed name, so whichever
        // activity the manifest marks as launcher is the one built.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        System.out.println("Application: " + app.getClass().getName());
        System.out.println("Launcher activity: " + activity.getClass().getName());
        WebView webView = activity.findViewById(R.id.main_web_view);
        System.out.println("Main WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        List<Intent> started = new ArrayList<Intent>();
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null; intent = shadowOf(activity).getNextStartedActivity()) {
            // Adding at index 0 reverses the queue order, so the last activity started is reported
            // first, as it would sit on top.
            started.add(0, intent);
        }
        for (Intent intent : started) {
            System.out.println("Started on top: " + intent.getComponent().getClassName());
            Activity top = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
            // Two seconds is past the splash's 1500 ms timer, so a splash shows as finished.
            ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
            System.out.println("  finished itself after 2 s: " + top.isFinishing());
            ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
            if (request != null) {
                System.out.println("Permissions asked: " + Arrays.toString(request.requestedPermissions));
            }
        }
    }
}
