/*
 * Checks the app singleton's identity and storage helpers: its UUID, version and device id, its
 * shared-preference values, and camera files from FileUtils.
 */
package com.mirabex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;
import android.provider.Settings;

import com.mirabex.mobile.utils.FileUtils;

import org.junit.Test;

import java.io.File;

public class AppIdentityTest extends AppHarness {
    private final PlayoneApp playone = PlayoneApp.getInstance();

    @Test
    public void uuidIsMadeOnceAndKeptInLowerCaseUntilRemoved() {
        String uuid = playone.getUuid();
        // Eight, four, four, four and twelve lower-case hex digits; upper-case letters would fail
        // the match.
        assertTrue(uuid.matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
        assertEquals(uuid, playone.getUuid());
        playone.removeUuid();
        // After removal, the next read makes a new one.
        assertNotEquals(uuid, playone.getUuid());
    }

    @Test
    public void versionDeviceIdAndSettingsComeFromTheDevice() {
        assertEquals("1.0.2", playone.getAppVersion());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev7");
        assertEquals("dev7", playone.getDeviceId_2());

        playone.setSpStringValue("main_url", "http://localhost:8080/");
        playone.setSpBooleanValue("push_on", true);
        // Reads the package-named preferences file directly, to prove setSpStringValue writes
        // there under the same key.
        assertEquals("http://localhost:8080/", app.getSharedPreferences("com.mirabex.mobile", Context.MODE_PRIVATE).getString("main_url", null));
        assertTrue(playone.getSpBooleanValue("push_on", false));
        // A key never set yields the given default.
        assertEquals("none", playone.getSpStringValue("unset", "none"));
    }

    @Test
    public void cameraFileIsANewJpegInDcimCamera() throws Exception {
        File first = FileUtils.createImageFile();
        File second = FileUtils.createImageFile();
        assertEquals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), first.getParentFile());
        assertTrue(first.isFile() && first.getName().endsWith(".jpg"));
        // Two calls in a row must give distinct files.
        assertNotEquals(first, second);
    }
}
