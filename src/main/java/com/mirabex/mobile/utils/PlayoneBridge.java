/*
 * Exposes methods to JavaScript in a WebView so the page can hide the keyboard, open other app
 * screens, go back, store session values, pick and upload images, and start downloads.
 * Screen-opening calls use request code Global.ACTIVITY_RESULT_JS; when a child screen closes
 * through closeEmptyView, the host activity must pass the result on to activityCallback, which
 * runs the returned "func" script in this WebView. Picked images pass through MultiImageSelector,
 * and optionally the crop screen, then MultipartUtil uploads them with the stored "go_session".
 * Replies to the page are posted to the WebView as JsUtils runnables.
 */
package com.mirabex.mobile.utils;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.mirabex.mobile.BuildConfig;
import com.mirabex.mobile.GameoneDetailActivity;
import com.mirabex.mobile.GameoneEmptyViewActivity;
import com.mirabex.mobile.GameoneScreenActivity;
import com.mirabex.mobile.PlayoneApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.nereo.multi_image_selector.MultiImageSelector;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PlayoneBridge {
    private Activity activity;
    private WebView webView;
    /**
     * Both references are kept for the bridge's lifetime: activity supplies system services and
     * starts screens, webView receives every script reply.
     */
    public PlayoneBridge(Activity activity, WebView webView){
        this.activity = activity;
        this.webView = webView;
    }

    @JavascriptInterface
    public void hideKeyboard(){
        // The WebView's window token is used, so whatever field in the page holds focus loses the
        // soft keyboard.
        InputMethodManager inputMethodManager = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(webView.getWindowToken(), 0);
    }

    @JavascriptInterface
    public void openEmptyView(String jsonData){
        // Malformed JSON or a missing "url" key throws JSONException, which is caught below, so no
        // screen opens.
        try{
            Intent intent = new Intent(activity, GameoneEmptyViewActivity.class);

            JSONObject json = new JSONObject(jsonData);

            intent.putExtra("url", json.getString("url"));
            // Both extras default to empty strings so the child screen always receives values; the
            // has() checks below override them only when the page sends those keys.
            intent.putExtra("go_session", "");
            intent.putExtra("onLoadFunc", "");

            if(json.has("go_session")){
                intent.putExtra("go_session", json.getString("go_session"));
            }
            if(json.has("onLoadFunc")){
                intent.putExtra("onLoadFunc", json.getString("onLoadFunc"));
            }
            // The result comes back with this request code, so a "func" set by the child's
            // closeEmptyView reaches activityCallback.
            activity.startActivityForResult(intent, Global.ACTIVITY_RESULT_JS);

        }catch(Exception e){
            e.printStackTrace();
        }
    }


    @JavascriptInterface
    public void clearHistory(){
        // JavascriptInterface methods are called off the UI thread, while WebView methods must run
        // on its own thread, so the work is posted.
        webView.post(new Runnable() {
            @Override
            public void run() {
                try{
                    Log.d("Info", "webView.clearHistory()");
                    webView.clearHistory();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    @JavascriptInterface
    public void openScreenView(String jsonData){
        try{
            Intent intent = new Intent(activity, GameoneScreenActivity.class);

            JSONObject json = new JSONObject(jsonData);

            intent.putExtra("url", json.getString("url"));

            activity.startActivityForResult(intent, Global.ACTIVITY_RESULT_JS);

        }catch(Exception e){
            e.printStackTrace();
        }

    }


    @JavascriptInterface
    public void backButton(){
        // Posted for the same reason as clearHistory: getUrl, canGoBack and goBack must run on the
        // WebView's thread.
        webView.post(new Runnable() {
            @Override
            public void run() {
                boolean isClose = false;
                try{
                    String currUrl = webView.getUrl();
                    Log.d("Info", currUrl);

                    // The site root, with or without a trailing slash, or any hash route on it,
                    // counts as the top page, so back closes the activity instead of navigating.
                    if("http://www.playsite.example".equals(currUrl)
                        || "http://www.playsite.example/".equals(currUrl)
                        || currUrl.startsWith("http://www.playsite.example/#")){
                        isClose = true;
                    }
                }catch(Exception e){}

                if(isClose){
                    activity.finish();
                }else{
                    if(webView.canGoBack()){
                        webView.goBack();
                    }else{
                        // With no WebView history left, the page itself decides what back does
                        // through openCloseBackButton.
                        String jsStr = JsUtils.getJavaScript("oLibMobileApp.openCloseBackButton();");
                        webView.post(new JsUtils(webView, jsStr));
                    }
                }
            }});

    }

    @JavascriptInterface
    public void closeEmptyView(String jsonData){
        try{
            // For null or empty input no result is set, and the activity still finishes below. A
            // parent then gets the default cancelled result, which activityCallback ignores.
            if(StringUtils.isNotEmpty(jsonData)){
                Intent intent = new Intent();

                JSONObject json = new JSONObject(jsonData);

                Log.d("Info", json.getString("func"));

                intent.putExtra("func", json.getString("func"));

                // ACTIVITY_RESULT_JS is used as the result code, which is the value
                // activityCallback checks before running "func".
                activity.setResult(Global.ACTIVITY_RESULT_JS, intent);
            }
        }catch(Exception e) {}
        activity.finish();


    }

    @JavascriptInterface
    public void doNewBrowser(String jsonData){
        Log.d("Info", jsonData);
        try{
            Intent intent = new Intent(activity, GameoneDetailActivity.class);

            JSONObject json = new JSONObject(jsonData);

            intent.putExtra("url", json.getString("url"));

            // Started without a request code, so nothing from this screen returns to
            // activityCallback.
            activity.startActivity(intent);

        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void doOutsideBrowser(String jsonData){
        Log.d("Info", jsonData);
        try{
            JSONObject json = new JSONObject(jsonData);
            // ACTION_VIEW lets the system choose an app for the URL; if none can handle it, the
            // thrown exception is caught below.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(json.getString("url")));
            activity.startActivity(intent);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void getToken(){
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        String deviceId = android.provider.Settings.Secure.getString(activity.getApplicationContext().getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);

        Log.d("Info", "Token : " + refreshedToken);

        // Builds a four-field JSON object by hand and passes it as the argument of
        // oLibMobileApp.setToken. A token that is not yet available appends as the text null
        // inside the quotes.
        StringBuilder sb = new StringBuilder();
        sb.append("{\"deviceid\":\"");
        sb.append(deviceId);
        sb.append("\", \"token\":\"");
        sb.append(refreshedToken);
        sb.append("\", \"version\":\"");
        sb.append(BuildConfig.VERSION_NAME);
        sb.append("\", \"pushserver\":\"fcm\"}");

        String js = JsUtils.getJavaScript("oLibMobileApp.setToken", sb.toString());
        webView.post(new JsUtils(webView, js));
    }
    @JavascriptInterface
    public void getSession(String jsonData) {
        try {
            JSONObject json = new JSONObject(jsonData);
            Log.d("Info", "Session, mobileKey received");
            // The stored "go_session" is read later by every image upload. If "mobileKey" is
            // missing, "go_session" has already been saved before the exception.
            PlayoneApp.getInstance().setSpStringValue("go_session", json.getString("go_session"));
            PlayoneApp.getInstance().setSpStringValue("mobileKey", json.getString("mobileKey"));
        }catch(Exception e){}
    }

    @JavascriptInterface
    public void singleUploadImage(boolean cropYn, String json) {
        // The request code decides the route in activityCallback: the crop code opens the crop
        // screen first, the non-crop code uploads at once. The json passed to addParams returns as
        // MultiImageSelector.EXTRA_JSON.
        if(cropYn){
            MultiImageSelector.create()
                .single()
                .addParams(json)
                .start(activity, Global.CODE_FRAG_SINGLE_IMAGE_CROP);

        }else{
            MultiImageSelector.create()
                .single()
                .addParams(json)
                .start(activity, Global.CODE_FRAG_SINGLE_IMAGE_NONCROP);
        }
    }

    @JavascriptInterface
    public void multiUploadImage(String json) {
        // Allows up to 10 images in one pick, all uploaded together by callbackMultiImageUpload.
        MultiImageSelector.create()
            .multi()
            .count(10)
            .addParams(json)
            .start(activity, Global.CODE_FRAG_MULTI_IMAGE);
    }

    /**
     * The host activity must call this from its onActivityResult; nothing else routes picker, crop
     * or child-screen results here.
     */
    public void activityCallback(int requestCode, int resultCode, Intent data) {
        try{
            Log.d("Info", "activityCallback(" + requestCode + "," + resultCode + "," + data+");");

            // Only RESULT_OK results are dispatched, so a cancelled pick or crop uploads nothing.
            if (resultCode == Activity.RESULT_OK) {
                switch (requestCode) {
                case Global.CODE_FRAG_SINGLE_IMAGE_NONCROP:
                    callbackSingleImage(requestCode, resultCode, data);
                    break;
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    // result of the crop screen
                    uploadSingleImage(requestCode, resultCode, data);
                    break;

                case Global.CODE_FRAG_SINGLE_IMAGE_CROP:
                    callbackSingleImageCrop(requestCode, resultCode, data);
                    break;

                case Global.CODE_FRAG_MULTI_IMAGE:
                    callbackMultiImageUpload(requestCode, resultCode, data);
                    break;
                }
            }
            // Checked separately from RESULT_OK. A null data intent throws here and is swallowed
            // by the outer catch.
            if (resultCode == Global.ACTIVITY_RESULT_JS) {
                String func = data.getStringExtra("func");

                // func is the script string set by a child screen's closeEmptyView.
                String jsStr = JsUtils.getJavaScript(func);

                Log.d("Info", jsStr);

                webView.post(new JsUtils(webView, jsStr));
            }
        }catch(Exception e){}

    }

    private void callbackSingleImage(int requestCode, int resultCode, Intent data){
        try{
            // Only the first selected path is used; an empty list throws and is caught below.
            List<String> cropSinglePathList = data.getStringArrayListExtra(MultiImageSelector.EXTRA_RESULT);
            String jsonData = data.getStringExtra(MultiImageSelector.EXTRA_JSON);
            Map<String, Object> options = new HashMap<String, Object>();
            Log.d("Info", "cropSinglePathList.get(0) : " + cropSinglePathList.get(0));
            options.put("attach_file[]", new File(cropSinglePathList.get(0)));
            options.put("json", jsonData);

            // MultipartUtil receives the upload URL, session and form fields; its reply arrives in
            // msg.obj and is passed to oLibMobileApp.uploadComplete.
            new MultipartUtil(
                Global.getGameoneImageUploadUrl(),
                PlayoneApp.getInstance().getSpStringValue("go_session"),
                options,
                new Handler(){
                    public void handleMessage(Message msg){
                        try{
                            String jsStr = JsUtils.getJavaScript("oLibMobileApp.uploadComplete", msg.obj.toString());

                            Log.d("Info", jsStr);

                            webView.post(new JsUtils(webView, jsStr));
                        }catch(Exception e){}
                    }
                }
            ).execute();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    private void uploadSingleImage(int requestCode, int resultCode, Intent data) {
        CropImage.ActivityResult result = CropImage.getActivityResult(data);

        // The crop result's Uri path is used directly as the local file path to upload.
        File uploadFile = new File(result.getUri().getEncodedPath());

        // The page's JSON travels through the crop screen via setJson in callbackSingleImageCrop
        // and comes back under this key. Exceptions here reach activityCallback's catch.
        String jsonData = data.getStringExtra(CropImage.CROP_IMAGE_EXTRA_JSON);

        Map<String, Object> options = new HashMap<String, Object>();
        options.put("attach_file[]", uploadFile);
        options.put("json", jsonData);

        new MultipartUtil(
                Global.getGameoneImageUploadUrl(),
                PlayoneApp.getInstance().getSpStringValue("go_session"),
                options,
                new Handler(){
                    public void handleMessage(Message msg){
                        try{
                            String jsStr = JsUtils.getJavaScript("oLibMobileApp.uploadComplete", msg.obj.toString());
                            webView.post(new JsUtils(webView, jsStr));
                        }catch(Exception e){}
                    }
                }
        ).execute();



    }

    /* 싱글 이미지 크롭 */
    public void callbackSingleImageCrop(int requestCode, int resultCode, Intent data){
        Log.d("Info", "이미지 크롭");

        List<String> cropSinglePathList = data.getStringArrayListExtra(MultiImageSelector.EXTRA_RESULT);
        String jsonData = data.getStringExtra(MultiImageSelector.EXTRA_JSON);


        CropImage.activity(Uri.parse("file://" + cropSinglePathList.get(0)))
                .setGuidelines(CropImageView.Guidelines.ON)
                .setJson(jsonData)
                .setFixAspectRatio(true)
                .start(activity);


    }

    private void callbackMultiImageUpload(int requestCode, int resultCode, Intent data){
        List<String> multiSelectPathList = data.getStringArrayListExtra(MultiImageSelector.EXTRA_RESULT);
        String jsonData = data.getStringExtra(MultiImageSelector.EXTRA_JSON);



        // All files go under one "attach_file[]" key as a list, whereas the single-image paths put
        // one File there.
        List<File> fileList = new ArrayList<File>();
        for(String path:multiSelectPathList) {
            fileList.add(new File(path));
        }
        Map<String, Object> options = new HashMap<String, Object>();
        options.put("attach_file[]", fileList);
        options.put("json", jsonData);

        new MultipartUtil(
                Global.getGameoneImageUploadUrl(),
                PlayoneApp.getInstance().getSpStringValue("go_session"),
                options,
                new Handler(){
                    public void handleMessage(Message msg){
                        try{
                            String jsStr = JsUtils.getJavaScript("oLibMobileApp.uploadComplete", msg.obj.toString());
                            webView.post(new JsUtils(webView, jsStr));
                        }catch(Exception e){}
                    }
                }
        ).execute();
    }

    @JavascriptInterface
    public void downloadTeamtalkImage(String jsonData) {

        Log.d("Info", "downloadTeamtalkImage == " + jsonData);

        try{
            JSONObject json = new JSONObject(jsonData);
            // The "filedown" value becomes the saved file name, which download checks before
            // anything is fetched.
            download(Uri.parse(json.getString("url")).toString(), Uri.parse(json.getString("filedown")).toString());
        }catch(Exception e){
            Log.e("Info", "", e);
        }


    }

    @JavascriptInterface
    public void downloadTeamtalkVideo(String jsonData) {
        Log.d("Info", "downloadTeamtalkVideo == " + jsonData);

        try{
            JSONObject json = new JSONObject(jsonData);
            download(Uri.parse(json.getString("url")).toString(), Uri.parse(json.getString("filedown")).toString());
        }catch(Exception e){
            Log.e("Info", "", e);
        }
    }

    private void download(String url, String filename){
        DownloadManager downloadManager = (DownloadManager) activity.getSystemService(Activity.DOWNLOAD_SERVICE);
        DownLoadUtil downLoadUtil = new DownLoadUtil(activity, downloadManager);

        String directory;
        // "/vod/" is tested first, so a URL containing both "/vod/" and "/mobile/" is saved to
        // Movies.
        if(url.contains("/vod/")){
            directory = Environment.DIRECTORY_MOVIES;
        }else if(url.contains("/mobile/")){
            directory = Environment.DIRECTORY_DCIM;
        }else{
            directory = Environment.DIRECTORY_DOWNLOADS;
        }

        // Both the raw and the URI-decoded name must stay inside the folder, so a name like
        // "..%2Fx", which only escapes after decoding to "../x", is also rejected.
        if(!isInsideDirectory(directory, filename) || !isInsideDirectory(directory, Uri.decode(filename))){
            Log.e("Info", "download filename rejected : " + filename);
            return;
        }

        downLoadUtil.download(url, filename, directory);
    }

    private static boolean isInsideDirectory(String directory, String filename){
        if(filename == null){
            return false;
        }
        try{
            // Canonical paths resolve ".." and symbolic links before the comparison.
            File base = Environment.getExternalStoragePublicDirectory(directory).getCanonicalFile();
            File target = new File(base, filename).getCanonicalFile();
            // Appending the separator rejects a sibling folder sharing the prefix, such as
            // "Download2" next to "Download". It also rejects a name like "." that resolves to the
            // folder itself.
            return target.getPath().startsWith(base.getPath() + File.separator);
        }catch(IOException e){
            // If a path cannot be canonicalised, the name is refused.
            return false;
        }
    }
}
