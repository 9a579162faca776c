/*
 * Configures a WebView for the app's web pages: JavaScript with automatic popups and multiple
 * windows, DOM storage, a wide viewport, fixed text zoom, and pinch zoom only for the detail
 * activity. It also appends an app marker to the user agent, enables remote debugging only in
 * debuggable builds, and sets two session cookies copied from shared preferences. The cookies and
 * user agent are set here, so they apply only to pages loaded after this call.
 */
package com.mirabex.mobile.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.mirabex.mobile.GameoneDetailActivity;
import com.mirabex.mobile.PlayoneApp;

public class GameoneWebViewUtil {

    public static void init(WebView webView, Activity activity) {
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportMultipleWindows(true);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);

        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // A value of 100 keeps page text at its CSS size whatever the system font scale.
            settings.setTextZoom(100);
        }

        // The exact class is compared, so a subclass of GameoneDetailActivity gets no zoom.
        if (activity.getClass().equals(GameoneDetailActivity.class)) {
            settings.setBuiltInZoomControls(true);
            settings.setSupportZoom(true);
        }

        //Agent Setting
        String userAgent = settings.getUserAgentString();
        // Pages see the stock agent string followed by a fixed app marker.
        settings.setUserAgentString(userAgent + " ||playone_a||1.0.2||");

        //Web 디버깅 On/Off
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote debugging follows the FLAG_DEBUGGABLE bit of the installed build.
            WebView.setWebContentsDebuggingEnabled((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }


        // [Cookie 설정]
        //경로에 인코딩되지 않은 공백은 넣으면 안되므로 ; path=/ 만 넣으면 root경로가 잡힌다.
        String go_session = PlayoneApp.getInstance().getSpStringValue("go_session");
        String mobileKey = PlayoneApp.getInstance().getSpStringValue("mobileKey");
        Log.d(Global.TAG, "set go_session, mobileKey");
        // The leading dot on the domain applies the cookie to its subdomains, and path=/ covers
        // every path.
        CookieManager.getInstance().setCookie(".portal.example", "go_session" + "=" + go_session + "; path=/");
        CookieManager.getInstance().setCookie(".portal.example", "mobileKey" + "=" + mobileKey + "; path=/");
    }
}
