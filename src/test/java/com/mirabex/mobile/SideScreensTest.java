/*
 * Tests, under Robolectric, the screens the main page's JavaScript bridge opens beside itself: the
 * empty view started for result, the in-app browser, and fullscreen video in the main WebView. No
 * page really loads, so the tests fire WebViewClient callbacks by hand, click views, and hand a
 * finished screen's result back to its opener the way Android would. The opener's WebView's last
 * loaded URL is then the evidence of what the opener ran.
 */
package com.mirabex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class SideScreensTest extends AppHarness {
    /**
     * Set by openEmptyView and read by openerAfterClose, so a test must open the empty view before
     * it closes it.
     */
    private GameoneMainActivity opener;
    private ShadowActivity.IntentForResult request;

    /**
     * Starts the main screen, asks its bridge for an empty view, checks that it was started for
     * result with request code 9001, and starts that screen from the very intent, so it sees the
     * extras the bridge wrote.
     */
    private GameoneEmptyViewActivity openEmptyView(String json) {
        opener = startMain();
        bridge(webView(opener, R.id.main_web_view)).openEmptyView(json);
        request = shadowOf(opener).getNextStartedActivityForResult();
        assertEquals(9001, request.requestCode);
        return start(GameoneEmptyViewActivity.class, request.intent);
    }

    /**
     * Hands the closed screen's result code and intent to the opener, which Android would do on
     * finish, and returns the URL the opener loaded last; with no result handling it stays
     * MAIN_URL.
     */
    private String openerAfterClose(Activity closed) {
        assertTrue(closed.isFinishing());
        shadowOf(opener).receiveResult(request.intent, shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        return lastUrl(webView(opener, R.id.main_web_view));
    }

    @Test
    public void emptyViewRunsOnLoadFuncThenCloseRunsFuncInTheOpener() {
        String url = "http://www.mirabex.com/teamtalk/home";
        // The func's inner double quotes, fnLoaded("7"), come back as single quotes in the call
        // the page is expected to load.
        GameoneEmptyViewActivity empty = openEmptyView("{\"url\":\"" + url + "\",\"onLoadFunc\":\"fnLoaded(\\\"7\\\")\"}");
        WebView view = webView(empty, R.id.empty_web_view);
        assertEquals(url, lastUrl(view));

        // Back is pressed before onPageFinished has been fired, and the screen must stay open.
        empty.onBackPressed();
        assertFalse(empty.isFinishing());

        // onLoadFunc runs only once the page has finished, so nothing is loaded for it before this
        // callback.
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        assertEquals(js("fnLoaded('7')"), lastUrl(view));

        bridge(view).closeEmptyView("{\"func\":\"fnClosed()\"}");
        assertEquals(js("fnClosed()"), openerAfterClose(empty));
    }

    @Test
    public void closeWithoutJsonRunsNothingInTheOpener() {
        GameoneEmptyViewActivity empty = openEmptyView("{\"url\":\"" + MAIN_URL + "\"}");
        // An empty string instead of JSON must not fail and must leave the opener with its first
        // URL only.
        bridge(webView(empty, R.id.empty_web_view)).closeEmptyView("");
        assertEquals(MAIN_URL, openerAfterClose(empty));
    }

    @Test
    public void emptyViewBackGoesBackInHistoryElseCloses() {
        GameoneEmptyViewActivity empty = openEmptyView("{\"url\":\"http://www.mirabex.com/club/7\"}");
        WebView view = webView(empty, R.id.empty_web_view);
        // Robolectric has no real history, so canGoBack is set by hand: with it back steps once
        // through history, without it back finishes the screen.
        shadowOf(view).setCanGoBack(true);
        empty.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        shadowOf(view).setCanGoBack(false);
        empty.onBackPressed();
        assertTrue(empty.isFinishing());
    }

    @Test
    public void inAppBrowserShowsTitleAndHostAndFollowsHistory() {
        // The browser is started with plain startActivity, not for result, so its intent is
        // fetched with started.
        bridge(webView(startMain(), R.id.main_web_view)).doNewBrowser("{\"url\":\"https://news.example/a/1\"}");
        GameoneDetailActivity detail = start(GameoneDetailActivity.class, started(GameoneDetailActivity.class));
        WebView view = webView(detail, R.id.webView);
        assertEquals("https://news.example/a/1", lastUrl(view));

        // Two entries leave the view on the second, so it can go back but not forward; the checks
        // on back_trans and forward_trans below rest on that state.
        shadowOf(view).pushEntryToHistory("https://news.example/");
        shadowOf(view).pushEntryToHistory("https://news.example/a/1");
        shadowOf(view).getWebViewClient().onPageStarted(view, "https://news.example/a/1", null);
        // The loading view shows between onPageStarted and onPageFinished and is hidden after.
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_loading).getVisibility());
        shadowOf(view).getWebViewClient().onPageFinished(view, "https://news.example/a/1");

        assertEquals(View.GONE, detail.findViewById(R.id.ll_loading).getVisibility());
        assertEquals(view.getTitle(), ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        assertEquals("news.example", ((TextView) detail.findViewById(R.id.tv_url)).getText().toString());
        assertEquals(View.GONE, detail.findViewById(R.id.back_trans).getVisibility());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.forward_trans).getVisibility());

        detail.findViewById(R.id.iv_back).performClick();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        // Refresh both reloads the page and clears the WebView's cache.
        detail.findViewById(R.id.iv_refresh).performClick();
        assertEquals(1, shadowOf(view).getReloadInvocations());
        assertTrue(shadowOf(view).wasClearCacheCalled());
        detail.findViewById(R.id.iv_close).performClick();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void fullscreenVideoCoversTheWindowUntilItIsLeft() {
        GameoneMainActivity main = startMain();
        WebChromeClient chrome = shadowOf(webView(main, R.id.main_web_view)).getWebChromeClient();
        View video = new View(main);
        // A one-element array lets the lambda record that the custom view callback was called.
        final boolean[] hidden = {false};

        // The video is wrapped in a container that is added to the window's decor view, hence
        // parent of parent, and the window goes fullscreen.
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        assertSame(main.getWindow().getDecorView(), video.getParent().getParent());
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // Leaving removes the container from the decor view, clears FLAG_FULLSCREEN and calls back
        // the callback given with the view.
        chrome.onHideCustomView();
        assertNull(((View) video.getParent()).getParent());
        assertEquals(0, main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        assertTrue(hidden[0]);
    }
}
