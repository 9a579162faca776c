/*
 * Delivers a push message to the app's messaging service as the push system would and waits for
 * the notification. It checks the notification's title, text, picture and large icon, then opens
 * the main activity with its tap intent. A playone push loads its link after the first page
 * finishes. A teamtalk push calls the page's enterTeamtalk with values taken from the link's
 * query.
 */
package com.mirabex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.mirabex.mobile.fcm.FcmMessagingService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.InputStream;
import java.util.Collections;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

public class PushTest extends AppHarness {

    /** Delivers a message to the push service as the push server would, taps its notification and lets the first page finish. */
    private WebView tapPush(String pushType, String linkUrl) throws Exception {
        startMain();
        // The task list is set so that the main activity is on top when the message arrives.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, GameoneMainActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));

        MockWebServer server = new MockWebServer();
        // The app's own icon serves as both image bodies, so each download returns a real PNG.
        InputStream png = app.getResources().openRawResource(R.drawable.ic_gameone);
        Buffer image = new Buffer().readFrom(png);
        // One response per image URL; clone gives the first its own copy, because a Buffer is
        // drained as it is read.
        server.enqueue(new MockResponse().setBody(image.clone()));
        server.enqueue(new MockResponse().setBody(image));
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra("title", "Match").putExtra("message", "Kick-off")
                .putExtra("imgUrl", server.url("/big.png").toString()).putExtra("linkUrl", linkUrl)
                .putExtra("picture", server.url("/face.png").toString()).putExtra("pushType", pushType);
        // Resolving the action through the manifest proves this service is registered for
        // messaging events.
        assertEquals(FcmMessagingService.class.getName(),
                app.getPackageManager().resolveService(message, 0).serviceInfo.name);
        // startCommand hands over the intent as the system would; the notification appears only
        // after background work, hence the await.
        Robolectric.buildService(FcmMessagingService.class, message).create().startCommand(0, 1);

        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        await(() -> shadowOf(notifications).size() == 1);
        // Shut down only once the notification is up, so that both image requests could be
        // answered.
        server.shutdown();
        Notification shown = shadowOf(notifications).getNotification(0);
        assertEquals("Match", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Kick-off", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(shown.extras.get(Notification.EXTRA_PICTURE));
        assertNotNull(shown.getLargeIcon());

        // The PendingIntent's saved intent is what a tap would send.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        WebView main = webView(start(GameoneMainActivity.class, tap), R.id.main_web_view);
        // The pushed link follows the first page finishing, so that event is reported by hand.
        shadowOf(main).getWebViewClient().onPageFinished(main, MAIN_URL);
        return main;
    }

    @Test
    public void playonePushOpensItsLinkAfterTheFirstPage() throws Exception {
        assertEquals("http://www.mirabex.com/event/9", lastUrl(tapPush("playone", "http://www.mirabex.com/event/9")));
    }

    @Test
    public void teamtalkPushEntersTheTalkFromTheLinksQuery() throws Exception {
        WebView main = tapPush("teamtalk", "http://www.mirabex.com/teamtalk?clubIdx=7&senderId=kim&chatType=club");
        // The script order differs from the query's: chatType, clubIdx, then senderId.
        assertEquals(js("oLibMobileApp.enterTeamtalk('club','7','kim')"), lastUrl(main));
    }
}
