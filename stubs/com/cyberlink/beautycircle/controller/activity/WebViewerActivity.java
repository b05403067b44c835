// Stand-in for the community module's web viewer: shows the URL given in "RedirectUrl" in a WebView.
package com.cyberlink.beautycircle.controller.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.utility.js.JsEventBridge;

import java.io.File;

public class WebViewerActivity extends BaseActivity {
    public static final String EXTRA_URL = "RedirectUrl";

    protected PageWebView webView;
    protected JsEventBridge jsBridge;
    protected TextView titleView;
    protected TextView errorView;
    protected String currentUrl;

    /** The "_WebView" JavaScript object of the page; subclasses add the calls the page makes. */
    public static class JsInterface {
    }

    /** The WebView of the screen; the page's "ready" link calls {@link #onWebReady()}. */
    public static class PageWebView extends WebView {
        private Runnable onReady;

        public PageWebView(Context context) {
            super(context);
        }

        public void setOnWebReady(Runnable onReady) {
            this.onReady = onReady;
        }

        /** The page finished its own setup and can take events. */
        public void onWebReady() {
            if (onReady != null) {
                onReady.run();
            }
        }
    }

    /** The folder that web pages of this module use as their application cache. */
    public static File getAppCacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "webview");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String title = intent != null ? intent.getStringExtra("Title") : null;
        LinearLayout root = buildPlainScreen(title != null ? title : "");
        titleView = (TextView) root.getChildAt(0);
        if ((intent != null && intent.getBooleanExtra("HideTopBar", false)) || TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        }
        errorView = addLine(root, "");
        errorView.setVisibility(View.GONE);
        webView = createWebView();
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(root);
        jsBridge = new JsEventBridge(webView);
        webView.setOnWebReady(jsBridge::onWebReady);
        addJsBridge(webView);
        handleIntent(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected PageWebView createWebView() {
        PageWebView view = new PageWebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        view.getSettings().setDomStorageEnabled(true);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                return handleUrl(request.getUrl());
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                onPageLoaded(url);
            }
        });
        return view;
    }

    /** Adds the JavaScript objects the page may call; subclasses add their own after this. */
    protected void addJsBridge(WebView view) {
        view.addJavascriptInterface(new JsInterface(), "_WebView");
    }

    /** Loads the URL of the intent. */
    protected void handleIntent(Intent intent) {
        String url = intent != null ? intent.getStringExtra(EXTRA_URL) : null;
        if (TextUtils.isEmpty(url) && intent != null && intent.getData() != null) {
            url = intent.getData().toString();
        }
        openUrl(url, intent != null ? intent.getStringExtra("SourceType") : null);
    }

    /** Shows the URL in the WebView; an empty URL shows an error line. */
    protected void openUrl(String url, String sourceType) {
        if (TextUtils.isEmpty(url)) {
            showNetworkError(true);
            return;
        }
        showNetworkError(false);
        currentUrl = url;
        if (webView != null) {
            webView.loadUrl(url);
        }
    }

    /** Links other than http(s) are opened by the activity that handles them; returns true when handled here. */
    protected boolean handleUrl(Uri uri) {
        String scheme = uri != null ? uri.getScheme() : null;
        if (scheme == null || "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            return false;
        }
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (RuntimeException e) {
            android.util.Log.w("WebViewerActivity", "no activity for " + uri, e);
        }
        return true;
    }

    protected void onPageLoaded(String url) {
        if (jsBridge != null) {
            jsBridge.onWebReady();
        }
    }

    /** Shows or hides the line that tells the page could not be loaded. */
    protected void showNetworkError(boolean show) {
        if (errorView != null) {
            errorView.setText(show ? "The page cannot be shown. Check the network connection." : "");
            errorView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected boolean handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.handleBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
