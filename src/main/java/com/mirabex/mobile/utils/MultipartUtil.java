/*
 * AsyncTask that posts a multipart form to a URL and hands the response body to a Handler.
 * doInBackground turns each map entry into form parts. A File becomes a file part with a MIME type
 * guessed from its extension. An ArrayList gives one part per element under the same key. Any
 * other value becomes its toString text. The request goes out with the stored session cookie
 * through a new OkHttpClient. onPostExecute runs on the UI thread and sends the body string as
 * msg.obj with what 0, or "" after any failure.
 */
package com.mirabex.mobile.utils;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.mirabex.mobile.PlayoneApp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class MultipartUtil extends AsyncTask {
    private Map<String, Object> paramMap;
    private Handler handler;
    private String resString;
    private String go_session;
    private String url;

    public MultipartUtil(String url, String go_session, Map<String, Object> params, Handler handler) {
        this.handler = handler;
        this.go_session = go_session;
        this.url = url;
        this.paramMap = params;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        try {
            MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
            Iterator<String> entries = paramMap.keySet().iterator();
            while (entries.hasNext()) {
                String key = entries.next();
                Object data = paramMap.get(key);
                // A null map value throws here. The catch below then fails the whole upload with
                // "".
                Log.d("TTT", "Multipart Class = " + data.getClass().getName());
                // Classes are compared exactly, so other List types such as LinkedList fall
                // through to the toString branch.
                if (data.getClass().equals(File.class)) {
                    File file = (File) data;
                    Log.d(Global.TAG, "" + file.getName());

                    // When getMediaType returns null, the part is sent without a Content-Type.
                    body.addFormDataPart(key, file.getName(), RequestBody.create(getMediaType(file), file));
                }
                else if (data.getClass().equals(ArrayList.class)) {
                    List<Object> val = (List<Object>) data;
                    for (int k = 0; k < val.size(); k++) {
                        Object v = val.get(k);
                        if (v.getClass().equals(File.class)) {
                            File file = (File) v;
                            Log.d(Global.TAG, "" + file.getPath());
                            body.addFormDataPart(key, file.getName(), RequestBody.create(getMediaType(file), file));
                        }
                        else {
                            body.addFormDataPart(key, v.toString());
                        }
                    }
                }
                else {
                    body.addFormDataPart(key, data.toString());
                }
            }

            MultipartBody requestBody = body.build();
            // The cookie value is read from preferences when the request is built.
            Request request = new Request.Builder().url(this.url).addHeader("Cookie", "go_session" + "=" + PlayoneApp.getInstance().getSpStringValue("go_session")).post(requestBody).build();

            OkHttpClient client = new OkHttpClient();
            Response response = client.newCall(request).execute();

            // A non-2xx response is closed and turned into an exception, so the handler receives
            // "".
            if (!response.isSuccessful()) {
                response.close();
                throw new IOException("Unexpected code " + response);
            }

            // string() reads the whole body into memory and closes it.
            resString = response.body().string();
            return resString;

        } catch (Exception e) {
            e.printStackTrace();
        }
        resString = "";
        return resString;
    }

    private MediaType getMediaType(File file) {
        // Takes the text after the last '.', lowercased: "IMG.JPG" gives "jpg" and then
        // image/jpeg. A name without a dot gives -1 + 1 = 0, so the whole name is looked up.
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        String type = null;
        if (extension != null)
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? null : MediaType.parse(type);
    }

    @Override
    protected void onPostExecute(Object o) {
        // The message is taken from the handler's pool. what is always 0, and success and failure
        // differ only in obj.
        Message msg = handler.obtainMessage();
        msg.what = 0;
        msg.obj = o;
        handler.sendMessage(msg);
    }
}
