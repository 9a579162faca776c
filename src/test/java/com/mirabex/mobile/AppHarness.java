/*
 * Base for the app's Robolectric tests. It builds activities through full setup, finds WebViews
 * and the object each page exposes to scripts as "Playone", and reads results only after running
 * the main looper. Started-activity intents are kept in one list per test instance, so started can
 * hand each out once even when several are queued.
 */
package com.mirabex.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.mirabex.mobile.utils.PlayoneBridge;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Starts the app's screens as Android does, under Robolectric, and reads what they did. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    static final String MAIN_URL = "http://www.mirabex.com/";
    final Application app = RuntimeEnvironment.getApplication();

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so views and listeners exist
        // when the activity comes back.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    GameoneMainActivity startMain() {
        return start(GameoneMainActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    static WebView webView(Activity activity, int id) {
        return activity.findViewById(id);
    }

    static PlayoneBridge bridge(WebView webView) {
        return (PlayoneBridge) shadowOf(webView).getJavascriptInterface("Playone");
    }

    static String lastUrl(WebView webView) {
        // loadUrl calls posted to the main thread take effect only when its looper runs, so it is
        // idled before reading.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView).getLastLoadedUrl();
    }

    static String js(String call) {
        return "javascript:try{" + call + "}catch(error){console.error(error.message);}";
    }

    private final List<Intent> startedActivities = new ArrayList<Intent>();

    /** The most recent activity started of that class, or null; each is given once. */
    Intent started(Class<?> type) {
        // Drains the app's queue of started intents into the list, so intents of other classes
        // stay for later calls.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            startedActivities.add(i);
        }
        for (Intent i : startedActivities) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                // Removing and then returning at once means the loop never goes on over the
                // changed list.
                startedActivities.remove(i);
                return i;
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for background work that posts back to it. */
    static void await(Callable<Boolean> condition) throws Exception {
        // Ten-second cap; each 20 ms round idles the looper so that callbacks posted from
        // background threads get to run.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
