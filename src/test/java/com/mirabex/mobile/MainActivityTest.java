/*
 * Tests the main activity end to end: what its first start loads and sets on the WebView, the
 * splash and permission screens it opens, and deep links. It also covers the TALK_POP broadcast
 * and the page bridge's calls for outside links, push tokens, session cookies, back handling and
 * two WebView helpers. Most results are read from the WebView's last loaded URL, which for page
 * calls is a script wrapped as AppHarness.js wraps it, and from the intents the app started.
 */
package com.mirabex.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.gun0912.tedpermission.TedPermissionActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class MainActivityTest extends AppHarness {

    @Test
    public void startLoadsMainUrlWithBridgeCookiesAndAgentAndAsksPermissions() {
        // Stored before start so that the activity can turn them into cookies when it is created.
        PlayoneApp.getInstance().setSpStringValue("go_session", "s1");
        PlayoneApp.getInstance().setSpStringValue("mobileKey", "k1");
        WebView main = webView(startMain(), R.id.main_web_view);

        assertEquals(MAIN_URL, lastUrl(main));
        assertNotNull(bridge(main));
        // The app appends its marker and version 1.0.2 to the default agent string.
        assertTrue(main.getSettings().getUserAgentString().endsWith(" ||playone_a||1.0.2||"));
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, main.getSettings().getMixedContentMode());
        // Both stored values come back as cookies for the portal domain, session first.
        assertEquals("go_session=s1; mobileKey=k1", CookieManager.getInstance().getCookie(".portal.example"));

        // The main activity queued this intent; the splash is rebuilt from it, and the permission
        // screen below is handled the same way.
        GameoneSplashActivity splash = start(GameoneSplashActivity.class, started(GameoneSplashActivity.class));
        // Two seconds is past the splash's 1500 ms delay.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(splash.isFinishing());

        TedPermissionActivity ask = start(TedPermissionActivity.class, started(TedPermissionActivity.class));
        String[] asked = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, asked);
        // Zero is PERMISSION_GRANTED, so all four are granted; the grant path is seen through the
        // Info log tag.
        ask.onRequestPermissionsResult(10, asked, new int[]{0, 0, 0, 0});
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowLog.getLogsForTag("Info").toString().contains("Permission Granted"));
    }

    private String deepLink(String url) {
        // The target URL goes unencoded into the deep link's query.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("playoneapp://link?" + url));
        // Resolving through the manifest proves the deep-link activity is the one registered for
        // this scheme.
        String handler = app.getPackageManager().resolveActivity(view, 0).activityInfo.name;
        assertEquals(GameoneDeepLinkActivity.class.getName(), handler);
        start(GameoneDeepLinkActivity.class, view);
        // The deep-link activity must start the main activity; that activity's WebView shows which
        // URL was let through.
        return lastUrl(webView(start(GameoneMainActivity.class, started(GameoneMainActivity.class)), R.id.main_web_view));
    }

    @Test
    public void deepLinkOpensItsUrlOnTheMainHostOnly() {
        assertEquals("http://www.mirabex.com/event?id=3", deepLink("http://www.mirabex.com/event?id=3"));
        // A foreign host and a javascript: URL both fall back to the main URL.
        assertEquals(MAIN_URL, deepLink("http://evil.example/event?id=3"));
        assertEquals(MAIN_URL, deepLink("javascript:alert(1)"));
    }

    @Test
    public void talkPopupReachesMainAndEmptyView() {
        WebView main = webView(startMain(), R.id.main_web_view);
        WebView empty = webView(start(GameoneEmptyViewActivity.class,
                new Intent(app, GameoneEmptyViewActivity.class).putExtra("url", MAIN_URL + "club")), R.id.empty_web_view);

        // The one broadcast reaches both screens. Each makes a showTalkPopup call with chatType,
        // symbol, name and clubIdx in that order, and linkUrl is left out.
        app.sendBroadcast(new Intent("TALK_POP").putExtra("param", "{\"chatType\":\"club\",\"symbol\":\"S\","
                + "\"name\":\"Kim\",\"clubIdx\":\"7\",\"linkUrl\":\"http://www.mirabex.com/talk?clubIdx=7\"}"));

        String expected = js("oLibMobileApp.showTalkPopup('club','S','Kim','7')");
        assertEquals(expected, lastUrl(main));
        assertEquals(expected, lastUrl(empty));
    }

    @Test
    public void outsideBrowserViewsTheUrl() {
        bridge(webView(startMain(), R.id.main_web_view)).doOutsideBrowser("{\"url\":\"https://shop.example/item\"}");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://shop.example/item", view.getDataString());
    }

    @Test
    public void pushTokenGoesToThePageTheSameEachTime() {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev42");
        WebView main = webView(startMain(), R.id.main_web_view);

        bridge(main).getToken();
        String script = lastUrl(main);
        // The token differs per install, so it is cut out of the script and put back in to compare
        // the rest exactly.
        String token = script.replaceAll(".*\"token\":\"(\\w+)\".*", "$1");
        assertEquals(js("oLibMobileApp.setToken('{\"deviceid\":\"dev42\", \"token\":\"" + token
                + "\", \"version\":\"1.0.2\", \"pushserver\":\"fcm\"}')"), script);
        // Loading a blank page first proves the second call loads the script again, with the same
        // token.
        main.loadUrl("about:blank");
        bridge(main).getToken();
        assertEquals(script, lastUrl(main));
    }

    @Test
    public void sessionIsKeptAndGivenToLaterWebViewsAsCookies() {
        bridge(webView(startMain(), R.id.main_web_view)).getSession("{\"go_session\":\"g9\",\"mobileKey\":\"m9\"}");
        assertEquals("g9", PlayoneApp.getInstance().getSpStringValue("go_session"));
        assertEquals("m9", PlayoneApp.getInstance().getSpStringValue("mobileKey"));

        // Cookies are cleared so that the detail activity has to set them again from the stored
        // values.
        CookieManager.getInstance().removeAllCookies(null);
        start(GameoneDetailActivity.class, new Intent(app, GameoneDetailActivity.class).putExtra("url", MAIN_URL));
        assertEquals("go_session=g9; mobileKey=m9", CookieManager.getInstance().getCookie(".portal.example"));
    }

    @Test
    public void backKeyAsksThePage() {
        GameoneMainActivity activity = startMain();
        activity.onBackPressed();
        assertEquals(js("oLibMobileApp.androidBackButton()"), lastUrl(webView(activity, R.id.main_web_view)));
        // The key is passed to the page's handler instead of closing the activity.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bridgeBackButtonClosesAtHomeElseGoesBackElseAsksThePage() {
        GameoneMainActivity activity = startMain();
        WebView main = webView(activity, R.id.main_web_view);

        main.loadUrl("http://www.mirabex.com/news");
        shadowOf(main).setCanGoBack(false);
        // A non-home page that can't go back asks the page to open or close.
        bridge(main).backButton();
        assertEquals(js("oLibMobileApp.openCloseBackButton();"), lastUrl(main));

        shadowOf(main).setCanGoBack(true);
        // One that can go back goes back instead.
        bridge(main).backButton();
        // goBack runs through the main thread, so the looper is idled before counting.
        ShadowLooper.idleMainLooper();
        assertEquals(1, shadowOf(main).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // canGoBack is still true here, yet a page at the #/home path finishes the activity.
        main.loadUrl("http://www.playsite.example/#/home");
        bridge(main).backButton();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void webViewHelpersClearHistoryAndHideKeyboard() {
        GameoneMainActivity activity = startMain();
        WebView main = webView(activity, R.id.main_web_view);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is shown first so that hiding it can be seen.
        keyboard.showSoftInput(main, 0);

        bridge(main).clearHistory();
        bridge(main).hideKeyboard();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(main).wasClearHistoryCalled());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());
    }
}
