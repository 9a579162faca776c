/*
 * Replacement for Android-Image-Cropper's crop screen (no registry here serves that library): it
 * crops the source image, to a centred square when the aspect ratio is fixed, writes it as a JPEG
 * file and returns that file's Uri with the caller's json.
 */
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        try {
            // The crop happens at once, with no view for the user to move a crop window, unlike
            // the library's activity, which shows one and crops only when the user confirms.
            Bitmap source = decode((Uri) request.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE));
            Bitmap cropped = source;
            if (request.getBooleanExtra(CropImage.CROP_IMAGE_EXTRA_FIX_ASPECT_RATIO, false)) {
                int side = Math.min(source.getWidth(), source.getHeight());
                cropped = Bitmap.createBitmap(source, (source.getWidth() - side) / 2,
                        (source.getHeight() - side) / 2, side, side);
            }
            File output = File.createTempFile("cropped", ".jpg", getCacheDir());
            OutputStream out = new FileOutputStream(output);
            try {
                cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            Intent result = new Intent()
                    .putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, Uri.fromFile(output))
                    .putExtra(CropImage.CROP_IMAGE_EXTRA_JSON, request.getStringExtra(CropImage.CROP_IMAGE_EXTRA_JSON));
            setResult(RESULT_OK, result);
        } catch (IOException e) {
            Log.e("CropImage", "crop failed", e);
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    private Bitmap decode(Uri source) throws IOException {
        InputStream in = getContentResolver().openInputStream(source);
        try {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            if (bitmap == null) {
                throw new IOException("not an image: " + source);
            }
            return bitmap;
        } finally {
            in.close();
        }
    }
}
