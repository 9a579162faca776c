/*
 * Tests image upload from the main page: a bridge call starts the image selector for result, pick
 * plays the selector and the system picker with real files, and the main screen then posts the
 * images as multipart to a MockWebServer. The upload URL and the go_session cookie are stored in
 * the app's preferences before the main screen starts. The server's reply must reach the page
 * through oLibMobileApp.uploadComplete. Request codes tell the modes apart: 1001 for a crop, 1002
 * for one image, 1003 for several.
 */
package com.mirabex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

public class UploadTest extends AppHarness {
    private final MockWebServer server = new MockWebServer();
    private GameoneMainActivity main;
    private WebView page;

    @Before
    public void openMainWithSession() throws Exception {
        // The reply holds an apostrophe and a line break, so uploaded's expected call checks that
        // both reach the page escaped, as \' and \n.
        server.enqueue(new MockResponse().setBody("{\"result\":\"it's\nok\"}"));
        PlayoneApp.getInstance().setSpStringValue("gameone_img_upload_url", server.url("/upload").toString());
        PlayoneApp.getInstance().setSpStringValue("go_session", "g1");
        // Robolectric's MIME map starts empty; this mapping is what gives the single-image test
        // its Content-Type: image/jpeg.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("jpg", "image/jpeg");
        main = startMain();
        page = webView(main, R.id.main_web_view);
    }

    @After
    public void stopServer() throws Exception {
        // Runs after every test, so each test gets a fresh server queue and request count.
        server.shutdown();
    }

    /** Answers the selector's system picker with these images, or cancels it, and hands the result to the opener. */
    private void pick(int requestCode, String... images) throws Exception {
        ShadowActivity.IntentForResult selector = shadowOf(main).getNextStartedActivityForResult();
        // Fails at once if the bridge call chose another mode than the test expects.
        assertEquals(requestCode, selector.requestCode);
        Activity picker = start(MultiImageSelectorActivity.class, selector.intent);
        ShadowActivity.IntentForResult system = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, system.intent.getAction());
        ClipData picked = null;
        for (String name : images) {
            File image = new File(app.getExternalFilesDir(null), name);
            // Each named file gets the bytes of the app's ic_gameone resource, so it decodes as a
            // real image for the crop screen.
            Buffer png = new Buffer().readFrom(app.getResources().openRawResource(R.drawable.ic_gameone));
            png.writeTo(new FileOutputStream(image));
            ClipData.Item item = new ClipData.Item(Uri.fromFile(image));
            // ClipData needs its first item in the constructor, and later ones are added to it.
            if (picked == null) {
                picked = new ClipData("images", new String[]{"image/png"}, item);
            } else {
                picked.addItem(item);
            }
        }
        Intent result = new Intent();
        result.setClipData(picked);
        // With no names the picker gets RESULT_CANCELED and a null ClipData, as when the user
        // backs out.
        shadowOf(picker).receiveResult(system.intent, images.length > 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, result);
        shadowOf(main).receiveResult(selector.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private RecordedRequest uploaded() throws Exception {
        // Returns null after 10 s with no request, so a missing upload fails on getMethod.
        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("go_session=g1", request.getHeader("Cookie"));
        // The upload finishes off the test thread, so this polls until the page has loaded the
        // uploadComplete call.
        await(() -> js("oLibMobileApp.uploadComplete('{\"result\":\"it\\'s\\nok\"}')").equals(lastUrl(page)));
        return request;
    }

    /**
     * The limit of -1 keeps trailing empty pieces, so n matches give n + 1 pieces: "xaxa" split on
     * "a" gives 3 pieces, 2 matches. Pattern.quote makes the [] in part literal.
     */
    private static int count(String body, String part) {
        return body.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void singleImageIsUploadedWithTheJson() throws Exception {
        bridge(page).singleUploadImage(false, "{\"board\":3}");
        pick(1002, "a.png");
        String body = uploaded().getBody().readUtf8();
        // The selected prefix is the one MultiImageSelectorActivity gives its copies.
        assertEquals(1, count(body, "name=\"attach_file[]\"; filename=\"selected"));
        assertTrue(body.contains("Content-Type: image/jpeg"));
        // Content-Length 11 is the length of {"board":3}.
        assertTrue(body.contains("name=\"json\"\r\nContent-Length: 11\r\n\r\n{\"board\":3}"));
    }

    @Test
    public void croppedImageIsUploadedAfterTheCropScreen() throws Exception {
        bridge(page).singleUploadImage(true, "{\"profile\":1}");
        pick(1001, "b.png");
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        // 203 is CropImage's request code; the crop screen starts only after the selector returns.
        assertEquals(203, crop.requestCode);
        Activity cropper = start(CropImageActivity.class, crop.intent);
        shadowOf(main).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        String body = uploaded().getBody().readUtf8();
        // The cropped prefix is the one CropImageActivity gives its output file.
        assertEquals(1, count(body, "name=\"attach_file[]\"; filename=\"cropped"));
        assertTrue(body.contains("{\"profile\":1}"));
    }

    @Test
    public void multipleImagesGoInOnePost() throws Exception {
        bridge(page).multiUploadImage("{\"album\":5}");
        pick(1003, "c.png", "d.png");
        String body = uploaded().getBody().readUtf8();
        assertEquals(2, count(body, "name=\"attach_file[]\"; filename=\"selected"));
        assertTrue(body.contains("{\"album\":5}"));
        // Two images make one POST with two file parts, not two requests.
        assertEquals(1, server.getRequestCount());
    }

    @Test
    public void cancelledPickUploadsNothing() throws Exception {
        bridge(page).singleUploadImage(false, "{\"board\":3}");
        pick(1002);
        // There is no event to wait for when nothing happens, so the test sleeps briefly and
        // checks that no URL was loaded and no request arrived.
        Thread.sleep(300);
        assertEquals(MAIN_URL, lastUrl(page));
        assertEquals(0, server.getRequestCount());
    }
}
