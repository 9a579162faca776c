/*
 * Checks how the main WebView's client routes a followed link. Web links load in the WebView and
 * store links open as VIEW intents. intent: links start the named app by its scheme when something
 * handles that scheme, or else open its store page. Also checks Global's parsing of intent URLs
 * and two JsUtils helpers that build scripts and turn query strings into JSON.
 */
package com.mirabex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mirabex.mobile.utils.Global;
import com.mirabex.mobile.utils.JsUtils;

import org.junit.Test;

public class LinkRoutingTest extends AppHarness {
    private static final String INTENT_URL = "intent://open/room?id=5#Intent;scheme=talkapp;package=com.talk.app;end";

    private WebView main;

    private void install(String pkg, String scheme) {
        // Registers a fake activity with a VIEW filter for the scheme, so intents with that scheme
        // resolve to it.
        ComponentName activity = new ComponentName(pkg, pkg + ".Open");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, filter);
    }

    private boolean follow(String url) {
        // The store is installed in every case, so the missing-app path has an activity to reach.
        install("com.store", "market");
        main = webView(startMain(), R.id.main_web_view);
        WebViewClient client = shadowOf(main).getWebViewClient();
        // With checking on, starting an intent that no installed activity handles throws, as on a
        // device.
        shadowOf(app).checkActivities(true);
        // true means the client handled the link itself; false lets the WebView load it.
        return client.shouldOverrideUrlLoading(main, url);
    }

    private String viewed() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getDataString();
    }

    @Test
    public void webLinksStayInTheWebViewAndStoreLinksOpenTheStore() {
        assertFalse(follow("https://www.mirabex.com/shop"));
        assertEquals("https://www.mirabex.com/shop", lastUrl(main));

        assertTrue(follow("market://details?id=com.talk.app"));
        assertEquals("market://details?id=com.talk.app", viewed());
    }

    @Test
    public void intentLinkStartsTheAppByItsSchemeWhenInstalled() {
        install("com.talk.app", "talkapp");
        assertTrue(follow(INTENT_URL));
        assertEquals("talkapp://open/room?id=5", viewed());
    }

    @Test
    public void intentLinkOpensTheStorePageWhenTheAppIsMissing() {
        assertTrue(follow(INTENT_URL));
        assertEquals("market://details?id=com.talk.app", viewed());
    }

    @Test
    public void intentUrlPartsAreReadFromTheFragment() {
        assertEquals("talkapp://open/room?id=5", Global.getIntentBody(INTENT_URL));
        assertEquals("com.talk.app", Global.getIntentPkg(INTENT_URL));
        // With no scheme part, the body is the text after intent: up to the fragment.
        assertEquals("//open", Global.getIntentBody("intent://open#Intent;package=com.talk.app;end"));
        assertEquals("", Global.getIntentPkg("intent://open#Intent;scheme=talkapp;end"));
    }

    @Test
    public void scriptsQuoteStringsAndNotNumbers() {
        // f with "a", 2 and true becomes f('a',2,true); a single argument is taken as the whole
        // call. Both come wrapped as js() wraps them.
        assertEquals(js("f('a',2,true)"), JsUtils.getJavaScript("f", "a", 2, true));
        assertEquals(js("g()"), JsUtils.getJavaScript("g()"));
    }

    @Test
    public void queryStringKeepsPairsWithValues() throws Exception {
        // The bare flag has no '=' and is dropped; values stay strings, as the "7" shows.
        assertEquals("{\"chatType\":\"club\",\"clubIdx\":\"7\"}",
                JsUtils.queryStringToJSON("chatType=club&clubIdx=7&flag").toString());
    }
}
