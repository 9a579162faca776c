/*
 * Drives the main page's bridge download calls for teamtalk videos and images and checks the
 * DownloadManager requests they queue. Each file lands in a gameone folder under the public
 * directory for its kind. A name that would climb out of that folder, whether plain or
 * percent-encoded, queues nothing. Once every download has reported completion, no receiver for
 * the completion broadcast is left.
 */
package com.mirabex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.mirabex.mobile.utils.PlayoneBridge;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

public class DownloadTest extends AppHarness {
    private PlayoneBridge page;
    private ShadowDownloadManager downloads;

    @Before
    public void openMain() {
        page = bridge(webView(startMain(), R.id.main_web_view));
        downloads = shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    private static String json(String url, String filedown) {
        // Builds the bridge argument by concatenation, so values must not contain quotes.
        return "{\"url\":\"" + url + "\",\"filedown\":\"" + filedown + "\"}";
    }

    private String destination(int id) {
        return shadowOf(downloads.getRequest(id)).getDestination().getPath();
    }

    private static String under(String directory, String name) {
        // Expected path: the public directory, then gameone/, then the given name.
        return new File(Environment.getExternalStoragePublicDirectory(directory), "gameone/" + name).getPath();
    }

    @Test
    public void teamtalkFilesGoToTheFolderOfTheirKind() {
        page.downloadTeamtalkVideo(json("http://cdn.example/vod/clip.mp4", "clip.mp4"));
        page.downloadTeamtalkImage(json("http://cdn.example/mobile/pic.jpg", "pic.jpg"));
        // A pdf sent through the image call still lands in Downloads, so the call alone doesn't
        // pick the folder.
        page.downloadTeamtalkImage(json("http://cdn.example/files/doc.pdf", "doc.pdf"));

        assertEquals(3, downloads.getRequestCount());
        assertEquals(under(Environment.DIRECTORY_MOVIES, "clip.mp4"), destination(0));
        assertEquals(under(Environment.DIRECTORY_DCIM, "pic.jpg"), destination(1));
        assertEquals(under(Environment.DIRECTORY_DOWNLOADS, "doc.pdf"), destination(2));
        assertEquals("http://cdn.example/vod/clip.mp4", shadowOf(downloads.getRequest(0)).getUri().toString());

        Intent complete = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        for (int i = 0; i < 3; i++) {
            // One intent is reused and its id extra overwritten each round; idling after each send
            // delivers that broadcast before the next.
            app.sendBroadcast(complete.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadowOf(downloads.getRequest(i)).getId()));
            ShadowLooper.idleMainLooper();
        }
        assertFalse(shadowOf(app).hasReceiverForIntent(complete));
    }

    @Test
    public void filenameThatLeavesTheFolderIsRefused() {
        page.downloadTeamtalkImage(json("http://cdn.example/mobile/a.jpg", "../../../data/a.jpg"));
        // %2F is an encoded slash, so once decoded this name climbs three folders up.
        page.downloadTeamtalkVideo(json("http://cdn.example/vod/b.mp4", "..%2F..%2F..%2Fdata%2Fb.mp4"));
        assertEquals(0, downloads.getRequestCount());
    }
}
