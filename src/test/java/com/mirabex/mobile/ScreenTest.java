/*
 * Tests the screen activity, opened for a result from the main page's bridge. It loads its URL
 * full screen and exposes a script interface whose calls play an audio playlist over background
 * music, show full and section videos until they end, and close the screen. On start it fetches a
 * download list. When that list's version is newer than the stored one, it asks the user first,
 * then empties the music folder, queues each file there, and stores the version once the last
 * download completes.
 */
package com.mirabex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

public class ScreenTest extends AppHarness {
    /**
     * Answers the list request, and is reached as an HTTP proxy in place of the screen's real
     * host.
     */
    private final MockWebServer downloadList = new MockWebServer();

    @After
    public void stopServer() throws Exception {
        // Proxy properties are global to the JVM, so they are cleared after each test.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        downloadList.shutdown();
    }

    /** Answers the screen's download list through a proxy on this machine, as its host can't be reached here. */
    private void answerDownloadList(String json) {
        downloadList.enqueue(new MockResponse().setBody(json));
        System.setProperty("http.proxyHost", "localhost");
        // Plain HTTP requests then reach the mock server whatever their host, and it answers with
        // the queued body.
        System.setProperty("http.proxyPort", String.valueOf(downloadList.getPort()));
    }

    private static void call(Object page, String method, String argument) throws Exception {
        // Reflection, because the interface object's class isn't known here; getMethod finds only
        // public methods taking one String.
        Method m = page.getClass().getMethod(method, String.class);
        m.setAccessible(true);
        m.invoke(page, argument);
    }

    private File music() {
        // The app's external music folder, where bare file names are looked up.
        return app.getExternalFilesDir(Environment.DIRECTORY_MUSIC);
    }

    @Test
    public void screenViewPlaysItsPlaylistInOrderAndShowsVideosUntilTheyEnd() throws Exception {
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            // ASSERT makes any call made in a wrong player state fail the test.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
        // Every source reports 1000 ms, so a track ends after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        answerDownloadList("{\"version\":0}");
        GameoneMainActivity main = startMain();
        bridge(webView(main, R.id.main_web_view)).openScreenView("{\"url\":\"http://screen.example/show\"}");
        // The bridge started the screen for a result; that intent is replayed to build it.
        GameoneScreenActivity screen = start(GameoneScreenActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        WebView view = webView(screen, R.id.screenWebView);
        assertEquals("http://screen.example/show", lastUrl(view));
        assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        Object page = shadowOf(view).getJavascriptInterface("MiraBexScreen");

        call(page, "startAudio", "{\"playlist\":[{\"file\":\"a.mp3\",\"type\":1},{\"file\":\"http://cdn.example/b.mp3\","
                + "\"type\":2}],\"bgm\":\"bgm.mp3\"}");
        // Players are made in order: the first plays the playlist, the second the background
        // music.
        final ShadowMediaPlayer tts = shadowOf(players.get(0));
        final ShadowMediaPlayer bgm = shadowOf(players.get(1));
        await(() -> tts.isReallyPlaying() && bgm.isReallyPlaying());
        // A bare name such as a.mp3 resolves inside the music folder.
        assertEquals(DataSource.toDataSource(music() + "/a.mp3"), tts.getDataSource());
        assertEquals(DataSource.toDataSource(music() + "/bgm.mp3"), bgm.getDataSource());
        // Advancing 1000 ms ends the first track, and the same player moves on to the second
        // entry.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        await(() -> tts.isReallyPlaying());
        // A full URL in the playlist is played as given.
        assertEquals(DataSource.toDataSource("http://cdn.example/b.mp3"), tts.getDataSource());

        int[][] videos = {{R.id.ll_fullvideo, R.id.m_fullVideo}, {R.id.ll_sectionvideo, R.id.m_sectionVideo}};
        String[] calls = {"startFullScreenVideo", "startSectionScreenVideo"};
        for (int i = 0; i < 2; i++) {
            final View holder = screen.findViewById(videos[i][0]);
            VideoView video = screen.findViewById(videos[i][1]);
            call(page, calls[i], "clip" + i + ".mp4");
            await(() -> holder.getVisibility() == View.VISIBLE);
            assertEquals(music() + "/clip" + i + ".mp4", shadowOf(video).getVideoURIString());
            // Completion fired by hand must hide the holder at once.
            shadowOf(video).getOnCompletionListener().onCompletion(null);
            assertEquals(View.GONE, holder.getVisibility());
        }

        call(page, "closeScreenView", "");
        assertTrue(screen.isFinishing());
    }

    /** Opens the screen view with this download list and lets its task finish. */
    private void openWithDownloadList(String json) throws Exception {
        answerDownloadList(json);
        start(GameoneScreenActivity.class, new Intent(app, GameoneScreenActivity.class).putExtra("url", "http://screen.example/"));
        // A proxied request line carries the absolute URL, so this checks the list's fixed host
        // and path.
        assertEquals("GET http://screen.arcade-host.example/api/downloads HTTP/1.1",
                downloadList.takeRequest(10, TimeUnit.SECONDS).getRequestLine());
        CountDownLatch done = new CountDownLatch(1);
        // A marker queued on AsyncTask's serial executor runs only after the tasks queued before
        // it; idling the looper then delivers their results.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(10, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void newerSoundsReplaceTheMusicFolderAndTheLastDownloadStoresTheVersion() throws Exception {
        File old = new File(music(), "old.mp3");
        // A leftover file shows whether accepting the update empties the folder.
        assertTrue(old.createNewFile());
        openWithDownloadList("{\"version\":3,\"files\":[\"http://cdn.example/s/a.mp3\",\"http://cdn.example/s/b.mp3\"],\"volume\":\"2MB\"}");

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting deletes the old files and queues one download per listed file.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(old.exists());
        ShadowDownloadManager downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
        assertEquals(2, downloads.getRequestCount());
        // Each file is named after the last path segment of its URL.
        assertEquals(new File(music(), "b.mp3").getPath(), shadowOf(downloads.getRequest(1)).getDestination().getPath());

        // The completions carry no id; the first leaves the version unset and the second stores
        // it, so the version waits for the last of the two downloads.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ShadowLooper.idleMainLooper();
        assertNull(PlayoneApp.getInstance().getSpStringValue("gameone_screen_audio_key"));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ShadowLooper.idleMainLooper();
        assertEquals("3", PlayoneApp.getInstance().getSpStringValue("gameone_screen_audio_key"));
    }

    @Test
    public void soundsThatAreNotNewerAskNothing() throws Exception {
        PlayoneApp.getInstance().setSpStringValue("gameone_screen_audio_key", "3");
        openWithDownloadList("{\"version\":3,\"files\":[\"http://cdn.example/s/a.mp3\"],\"volume\":\"1MB\"}");
        // An equal stored version is not newer, so no dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
