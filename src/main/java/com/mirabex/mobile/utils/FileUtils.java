/*
 * Static image-file helpers. One makes a name from the current time. One creates an empty
 * temporary .jpg in the public DCIM/Camera folder. One downloads a URL and decodes it into a
 * Bitmap, blocking until done.
 */
package com.mirabex.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class FileUtils {

    /**
     * The name depends only on the current time in milliseconds: 123 gives "123.jpg". Two calls
     * within the same millisecond return the same name.
     */
    public static String getFileName(String url){
        return String.valueOf(System.currentTimeMillis()+".jpg");
    }

    /**
     * 이미지 파일 객체를 만든다.
     * @throws IOException
     */
    public static File createImageFile() throws IOException {
        String imageFileName = "IP";
        imageFileName += String.valueOf(System.currentTimeMillis());
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        // The folder is created when it is missing, so createTempFile has a directory to write
        // into.
        if(!storageDir.exists()){
            storageDir.mkdirs();
        }

        // createTempFile inserts a generated part between prefix and suffix, so two files with the
        // same millisecond prefix still get distinct names. It also creates the empty file.
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        return image;
    }

    /*
     * URL로 이미지를 Bitmap으로 변환한다.
     */
    public static Bitmap getBitmapFromURL(String src) {
        // Blocks on the network, so it must not run on the main thread. It returns null on an
        // IOException or on undecodable bytes. finally disconnects the connection even after the
        // return.
        HttpURLConnection connection = null;

        try {
            URL url = new URL(src);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();

            InputStream in = connection.getInputStream();
            Bitmap image = BitmapFactory.decodeStream(in);

            return image;
        } catch (IOException e) {
            e.printStackTrace();
            return null;

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
