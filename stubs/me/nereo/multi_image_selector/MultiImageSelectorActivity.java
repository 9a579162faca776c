/*
 * Replacement for multi-image-selector's picker (no registry here serves that library): it lets
 * the user pick images with the system's picker, copies each (at most count) into a file of the
 * app and returns those files' paths with the caller's params; a cancelled pick is cancelled.
 */
package me.nereo.multi_image_selector;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class MultiImageSelectorActivity extends Activity {
    private static final int REQUEST_PICK = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            // Unlike the library, which shows its own grid of the device's images, this stub hands
            // the choice to the system's picker.
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                    .setType("image/*")
                    .addCategory(Intent.CATEGORY_OPENABLE)
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getIntent().getBooleanExtra(MultiImageSelector.EXTRA_MULTI, false));
            startActivityForResult(pick, REQUEST_PICK);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK) {
            return;
        }
        List<Uri> picked = new ArrayList<Uri>();
        if (resultCode == RESULT_OK && data != null) {
            ClipData clip = data.getClipData();
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    picked.add(clip.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                picked.add(data.getData());
            }
        }
        int count = getIntent().getBooleanExtra(MultiImageSelector.EXTRA_MULTI, false)
                ? getIntent().getIntExtra(MultiImageSelector.EXTRA_COUNT, 9) : 1;
        ArrayList<String> paths = new ArrayList<String>();
        try {
            for (Uri uri : picked.subList(0, Math.min(count, picked.size()))) {
                paths.add(copyToAppFile(uri).getAbsolutePath());
            }
        } catch (IOException e) {
            Log.e("MultiImageSelector", "copy failed", e);
            paths.clear();
        }
        if (paths.isEmpty()) {
            setResult(RESULT_CANCELED);
        } else {
            setResult(RESULT_OK, new Intent()
                    .putStringArrayListExtra(MultiImageSelector.EXTRA_RESULT, paths)
                    .putExtra(MultiImageSelector.EXTRA_JSON, getIntent().getStringExtra(MultiImageSelector.EXTRA_JSON)));
        }
        finish();
    }

    private File copyToAppFile(Uri uri) throws IOException {
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(getContentResolver().getType(uri));
        // The paths sent back name copies in the cache dir, whereas the library returns the paths
        // of the chosen images themselves.
        File file = File.createTempFile("selected", "." + (extension == null ? "jpg" : extension), getCacheDir());
        InputStream in = getContentResolver().openInputStream(uri);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
        return file;
    }
}
