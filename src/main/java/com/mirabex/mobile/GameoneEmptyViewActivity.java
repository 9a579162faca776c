/*
 * Hosts a full-screen WebView opened with a url extra and an optional onLoadFunc extra naming a
 * page JavaScript call to run once the first page finishes, with a spinner dialog shown until that
 * call is posted. The page can reach native code through a PlayoneBridge exposed to JavaScript,
 * and activity results are forwarded to it. While the screen is alive, a permission-guarded
 * TALK_POP broadcast is turned into a showTalkPopup call on the page, and a download-complete
 * receiver is registered. Back presses are ignored on the team-talk home and open-chat pages.
 */
package com.mirabex.mobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirabex.mobile.utils.FullscreenableChromeClient;
import com.mirabex.mobile.utils.GameoneWebViewUtil;
import com.mirabex.mobile.utils.Global;
import com.mirabex.mobile.utils.JsUtils;
import com.mirabex.mobile.utils.PermissionUtil;
import com.mirabex.mobile.utils.PlayoneBridge;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class GameoneEmptyViewActivity extends AppCompatActivity {

    /**
     * Guards onPageFinished so the onLoadFunc call runs after the first finished page only, not
     * after later navigations.
     */
    boolean isInitFinished = false;
    private WebView emptyWebView;
    private PlayoneBridge bridge;
    private BroadcastReceiver receiver;
    private BroadcastReceiver completeReceiver;
    /**
     * Holds text like fn("a") from the onLoadFunc extra; null or empty means no startup call and
     * no dialog.
     */
    private String onLoadFunction = "";
    ProgressDialog dialog;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gameone_empty_view);

        emptyWebView = findViewById(R.id.empty_web_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
            emptyWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        emptyWebView.setWebChromeClient(new FullscreenableChromeClient(this));
        emptyWebView.setWebViewClient(new WebViewClient() {

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.d("Info", "[EmptyView]MOVE URL(new) >>>> " + request.getUrl().toString());
                    return Global.checkWebviewLanding(view, request.getUrl().toString());
                } else {
                    return false;
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Info", "[EmptyView]MOVE URL(old) >>>> " + url);
                return Global.checkWebviewLanding(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (!isInitFinished) {
                    isInitFinished = true;
                    try {
                        if (StringUtils.isNotEmpty(onLoadFunction)) {
                            // fn("abc") splits into fn and "abc"), then the quotes and closing
                            // brackets are stripped to abc, so the whole argument text reaches
                            // getJavaScript as one argument.
                            String[] splitFunc = onLoadFunction.split("[(]");
                            String strCode = JsUtils.getJavaScript(splitFunc[0], StringUtils.replace(StringUtils.replace(splitFunc[1], "\"", ""), ")", ""));
                            emptyWebView.post(new JsUtils(emptyWebView, strCode));

                            // The dialog is dismissed only on this path, under the same condition
                            // that made onCreate show it.
                            dialog.dismiss();
                        }
                    } catch (Exception ignored) {

                    }
                }
            }
        });

        GameoneWebViewUtil.init(emptyWebView, this);

        Bundle extras = getIntent().getExtras();
        String url = extras.getString("url");
        // Read before loadUrl so onPageFinished sees it on the first load.
        onLoadFunction = getIntent().getExtras().getString("onLoadFunc");

        Log.d("Info", "onLoadFunc >> " + onLoadFunction);

        dialog = new ProgressDialog(GameoneEmptyViewActivity.this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);

        if (StringUtils.isNotEmpty(onLoadFunction)) {
            dialog.show();
        }

        bridge = new PlayoneBridge(this, emptyWebView);
        // Registered before loadUrl so the first page can already call the bridge.
        emptyWebView.addJavascriptInterface(bridge, "Playone");
        Log.d("Info", "EmptyView URL = " + url);

        emptyWebView.loadUrl(url);

        IntentFilter filterTalkPop = new IntentFilter();
        filterTalkPop.addAction("TALK_POP");
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    // The param extra is a JSON object with linkUrl, chatType, symbol, name and
                    // clubIdx; a missing key or bad JSON throws, and the broadcast is dropped.
                    JSONObject dataJson = new JSONObject(intent.getStringExtra("param"));
                    String linkUrl = dataJson.getString("linkUrl");
                    JSONObject linkObj = JsUtils.queryStringToJSON(linkUrl.substring(linkUrl.indexOf("?") + 1, linkUrl.length()));

                    String strCode = JsUtils.getJavaScript("oLibMobileApp.showTalkPopup",
                            dataJson.getString("chatType"), dataJson.getString("symbol"), dataJson.getString("name"), dataJson.getString("clubIdx"));

                    // Posting runs the script through the WebView's message queue on the UI
                    // thread.
                    emptyWebView.post(new JsUtils(emptyWebView, strCode));

                } catch (Exception ignored) {

                }
            }
        };
        // Only senders holding the app's TALK_POP permission can deliver this broadcast.
        registerReceiver(receiver, filterTalkPop, Manifest.permission.TALK_POP, null);

        completeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

            }
        };

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(completeReceiver, filter);

        PermissionUtil.setPlayonePermission(this);
    }

    @Override
    public void onDestroy() {

        if (emptyWebView != null) {
            emptyWebView.loadUrl("about:blank");
        }

        // Both receivers from onCreate are unregistered here; unregistering one that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(receiver);
        unregisterReceiver(completeReceiver);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // On team-talk home or open-chat pages back does nothing; elsewhere it walks history and
        // then finishes.
        if (!emptyWebView.getUrl().contains("/teamtalk/home") && !emptyWebView.getUrl().contains("/teamtalk/openchat")) {
            if (emptyWebView.canGoBack()) {
                emptyWebView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Every result goes to the bridge; super.onActivityResult is not called.
        bridge.activityCallback(requestCode, resultCode, intent);
    }
}
