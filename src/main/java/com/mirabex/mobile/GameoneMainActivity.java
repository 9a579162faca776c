/*
 * Runs the app's main WebView screen: it starts the splash screen on top, loads a stored main
 * address or a same-host deep link, and exposes a PlayoneBridge to the page. Push extras read in
 * onCreate are acted on once, when the first page finishes: a teamtalk push becomes an
 * enterTeamtalk call built from the link's query, and a playone push loads the link itself. A
 * permission-guarded TALK_POP broadcast becomes a showTalkPopup call, and the back key is handed
 * to the page's own JavaScript handler.
 */
package com.mirabex.mobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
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

import java.net.URI;

public class GameoneMainActivity extends AppCompatActivity {

    /**
     * Set on the first finished page so push handling runs once, and the playone landing load does
     * not trigger it again.
     */
    boolean isInitFinished = false;
    private WebView mainWebView;
    private PlayoneBridge bridge;
    private BroadcastReceiver receiver;
    /**
     * Filled from push extras in onCreate; both stay empty when the launch has no extras.
     */
    private String landingUrl = "";
    private String pushType = "";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Started before this screen builds its WebView so the splash covers it while the main
        // page loads.
        startActivity(new Intent(this, GameoneSplashActivity.class));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gameone_main);

        mainWebView = findViewById(R.id.main_web_view);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(Color.BLACK);
            mainWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }

        mainWebView.setWebChromeClient(new FullscreenableChromeClient(this));
        mainWebView.setWebViewClient(new WebViewClient() {

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.d("Info", "[MainView]MOVE URL(new) >>>> " + request.getUrl().toString());
                    return Global.checkWebviewLanding(view, request.getUrl().toString());
                } else {
                    return false;
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Info", "[MainView]MOVE URL(old) >>>> " + url);
                return Global.checkWebviewLanding(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d("Info", "MainView >> " + url);
                if (!isInitFinished) {
                    isInitFinished = true;
                    try {
                        if (StringUtils.isNotEmpty(landingUrl) && "teamtalk".equals(pushType)) {
                            Intent intent = new Intent(view.getContext(), GameoneEmptyViewActivity.class);

                            // Parses the query by hand: ?chatType=1&clubIdx=42&senderId=7 gives
                            // enterTeamtalk("1", "42", "7"); a missing key passes null, and a pair
                            // with no = throws into the catch, so no call is made.
                            String str = landingUrl.substring(landingUrl.indexOf("?") + 1, landingUrl.length());
                            String[] strParam = str.split("&");
                            String chatType = null;
                            String clubIdx = null;
                            String senderId = null;
                            for (String s : strParam) {
                                String[] param = s.split("=");
                                switch (param[0]) {
                                    case "chatType":
                                        chatType = param[1];
                                        break;
                                    case "clubIdx":
                                        clubIdx = param[1];
                                        break;
                                    case "senderId":
                                        senderId = param[1];
                                        break;
                                }
                            }

                            String strCode = JsUtils.getJavaScript("oLibMobileApp.enterTeamtalk", chatType, clubIdx, senderId);
                            mainWebView.post(new JsUtils(mainWebView, strCode));
                        }

                        if (StringUtils.isNotEmpty(landingUrl) && "playone".equals(pushType)) {
                            // Loaded only after the main page has finished, so the landing page
                            // sits on top of it in history.
                            mainWebView.loadUrl(landingUrl);
                        }
                    } catch (Exception ignored) {

                    }
                }
            }
        });

        GameoneWebViewUtil.init(mainWebView, this);

        // web - android 통신
        bridge = new PlayoneBridge(this, mainWebView);
        // Added before the first loadUrl so the initial page can already reach the bridge.
        mainWebView.addJavascriptInterface(bridge, "Playone");

        try {
            // 푸시일때
            landingUrl = getIntent().getExtras().getString("linkUrl");
            pushType = getIntent().getExtras().getString("pushType");
        } catch (Exception e) {
            landingUrl = "";
            pushType = "";
        }
        // The main address is read through PlayoneApp under Global.GAMEONE_MAIN_KEY, with a fixed
        // default.
        String mainUrl = PlayoneApp.getInstance().getSpStringValue(Global.GAMEONE_MAIN_KEY, "http://www.mirabex.com/");
        try {
            // 딥링크일때
            String deepLinkUrl = getIntent().getStringExtra("deepLinkUrl");
            Log.d("Info", "딥링크 >> " + deepLinkUrl);
            // A deep link replaces it only when isSameHost accepts it, so links to other hosts or
            // non-web schemes fall back to the stored address.
            if (StringUtils.isNotEmpty(deepLinkUrl) && isSameHost(deepLinkUrl, mainUrl)) {
                mainUrl = deepLinkUrl;
            }
        } catch (Exception ignored) {
            mainUrl = PlayoneApp.getInstance().getSpStringValue(Global.GAMEONE_MAIN_KEY, "http://www.mirabex.com/");
        }

        mainWebView.loadUrl(mainUrl);

        IntentFilter filterTalkPop = new IntentFilter();
        filterTalkPop.addAction("TALK_POP");
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {

                    // Same handling as in the empty-view screen: the param JSON's chatType,
                    // symbol, name and clubIdx feed showTalkPopup, and bad or incomplete JSON
                    // drops the broadcast.
                    JSONObject dataJson = new JSONObject(intent.getStringExtra("param"));
                    String linkUrl = dataJson.getString("linkUrl");
                    JSONObject linkObj = JsUtils.queryStringToJSON(linkUrl.substring(linkUrl.indexOf("?") + 1, linkUrl.length()));

                    Log.d("Info", "MAIN>>>>>>>>>>>>" + linkObj.toString());

                    String strCode = JsUtils.getJavaScript("oLibMobileApp.showTalkPopup",
                            dataJson.getString("chatType"), dataJson.getString("symbol"), dataJson.getString("name"), dataJson.getString("clubIdx"));
                    mainWebView.post(new JsUtils(mainWebView, strCode));

                } catch (Exception ignored) {

                }
            }
        };
        // Only senders holding the app's TALK_POP permission can deliver this.
        registerReceiver(receiver, filterTalkPop, Manifest.permission.TALK_POP, null);

        PermissionUtil.setPlayonePermission(this);
    }

    @Override
    public void onBackPressed() {
        try {
            // Back is delegated to the page script; the native history fallback runs only if
            // building or posting the script throws, not when the page lacks the handler.
            String strCode = JsUtils.getJavaScript("oLibMobileApp.androidBackButton()");
            mainWebView.post(new JsUtils(mainWebView, strCode));

        } catch (Exception e) {
            if (mainWebView.canGoBack()) {
                mainWebView.goBack();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onDestroy() {

        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    private static boolean isSameHost(String url, String baseUrl) {
        try {
            URI target = new URI(url);
            URI base = new URI(baseUrl);
            String scheme = target.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
                    && target.getHost() != null
                    && target.getHost().equalsIgnoreCase(base.getHost());
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Forwards every result to the bridge without calling super.
        bridge.activityCallback(requestCode, resultCode, intent);
    }
}
