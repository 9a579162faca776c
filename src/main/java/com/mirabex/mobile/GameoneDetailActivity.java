/*
 * Shows a single page in an in-app browser screen. The URL arrives as the url extra and loads in a
 * WebView, and a top bar shows the page title and host once loading ends. Page-start and
 * page-finish callbacks switch between a loading view and the title bar and enable or disable the
 * back and forward buttons from WebView history. Link navigation is routed through
 * Global.checkWebviewLanding, and back presses step through history before leaving the screen.
 */
package com.mirabex.mobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.mobile.utils.FullscreenableChromeClient;
import com.mirabex.mobile.utils.GameoneWebViewUtil;
import com.mirabex.mobile.utils.Global;

public class GameoneDetailActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView m_webView;
    /**
     * The two trans views are overlays shown over the back and forward buttons while that
     * direction has no history.
     */
    private View m_progress, m_vBackTrans, m_vForwardTrans, m_llLoading, m_llTopTitle;
    private TextView m_tvTitle, m_tvUrl;
    private ImageView m_ivBack, m_ivForward;
    private String TAG = "Info";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gameone_detail);

        m_ivBack = findViewById(R.id.iv_back);
        m_ivForward = findViewById(R.id.iv_forward);
        m_vBackTrans = findViewById(R.id.back_trans);
        m_vForwardTrans = findViewById(R.id.forward_trans);
        m_progress = findViewById(R.id.progress);
        m_tvTitle = findViewById(R.id.tv_title);
        m_tvUrl = findViewById(R.id.tv_url);

        m_llLoading = findViewById(R.id.ll_loading);
        m_llTopTitle = findViewById(R.id.ll_topTitle);

        m_ivBack.setOnClickListener(this);
        m_ivForward.setOnClickListener(this);
        findViewById(R.id.iv_refresh).setOnClickListener(this);
        findViewById(R.id.iv_close).setOnClickListener(this);

        m_webView = findViewById(R.id.webView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Pages served over https may load http sub-resources here, unlike the other WebView
            // screens in this package, which never allow mixed content.
            m_webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        m_webView.setWebChromeClient(new FullscreenableChromeClient(this));
        m_webView.setWebViewClient(new WebViewClient() {

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Log.d("Info", "[DetailView]MOVE URL(new) >>>> " + request.getUrl().toString());
                    // Returning true tells WebView the URL was handled elsewhere and must not
                    // load; false lets it load normally.
                    return Global.checkWebviewLanding(view, request.getUrl().toString());
                } else {
                    return false;
                }
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("Info", "[DetailView]MOVE URL(old) >>>> " + url);
                return Global.checkWebviewLanding(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // While a page loads, the navigation buttons are disabled and the title bar is
                // swapped for the loading view; onPageFinished restores them.
                m_progress.setVisibility(View.VISIBLE);
                m_ivBack.setClickable(false);
                m_ivForward.setClickable(false);
                m_llTopTitle.setVisibility(View.GONE);
                m_llLoading.setVisibility(View.VISIBLE);

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                final String title = m_webView.getTitle();
                Log.d(TAG, "getTitle: " + m_webView.getTitle());
                Log.d(TAG, "getUrl: " + m_webView.getUrl());
                Log.d(TAG, "getOriginalUrl: " + m_webView.getOriginalUrl());

                m_tvTitle.setText(title);

                String host = m_webView.getUrl().replace("http://", "").replace("https://", "").split("/")[0];

                m_tvUrl.setText(host);
                m_llTopTitle.setVisibility(View.VISIBLE);
                m_llLoading.setVisibility(View.GONE);
                m_progress.setVisibility(View.GONE);

                // Recomputed after each load because history changes; with no back history the
                // overlay covers the button and clicks are ignored.
                if (!m_webView.canGoBack()) {
                    m_vBackTrans.setVisibility(View.VISIBLE);
                    m_ivBack.setClickable(false);
                } else {
                    m_vBackTrans.setVisibility(View.GONE);
                    m_ivBack.setClickable(true);
                }

                if (!m_webView.canGoForward()) {
                    m_vForwardTrans.setVisibility(View.VISIBLE);
                    m_ivForward.setClickable(false);
                } else {
                    m_vForwardTrans.setVisibility(View.GONE);
                    m_ivForward.setClickable(true);
                }
            }
        });

        GameoneWebViewUtil.init(m_webView, this);

        Bundle extras = getIntent().getExtras();
        // Callers must supply the url extra; it is loaded only after both clients are installed,
        // so the first page already uses them.
        String url = extras.getString("url");

        m_webView.loadUrl(url);
    }

    @Override
    public void onDestroy() {
        if (m_webView != null) {
            // Loading a blank page stops the current page's scripts and media before the activity
            // is torn down.
            m_webView.loadUrl("about:blank");
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Hardware back walks WebView history first and only leaves the screen when there is none.
        if (m_webView.canGoBack()) {
            m_webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.iv_back:
                // The on-screen back arrow reuses the hardware back path, so with no history it
                // closes the screen.
                onBackPressed();
                break;
            case R.id.iv_refresh:

                // Clearing the cache (true also removes disk files) and the form data before
                // reloading forces the page to be fetched fresh.
                m_webView.clearCache(true);
                m_webView.clearFormData();
                m_webView.reload();

                break;

            case R.id.iv_forward:
                if (m_webView.canGoForward()) {
                    m_webView.goForward();
                }
                break;
            case R.id.iv_close:
                // Close leaves at once, ignoring any history.
                finish();
                break;
        }
    }
}
