package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.cyberlink.beautycircle.controller.activity.WebViewerActivity;
import com.cyberlink.beautycircle.utility.js.JsCallback;
import com.cyberlink.beautycircle.utility.js.JsCommands;
import com.cyberlink.beautycircle.utility.js.result.JsResult;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview.ActivityStateHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusyIndicator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * The app's in-app browser, and the base of its web screens. Extras: "RedirectUrl" (the page),
 * "Title", "HideTopBar", "PULL_TO_REFRESH" (default true) and R.string.BACK_TARGET_INTENT (an
 * intent opened when the screen is left). App-scheme links open through the deep link screen.
 */
public class WebViewerExActivity extends WebViewerActivity {

    /** The image session that web pages of the consultation flow register their images under. */
    public static final UUID sessionId = UUID.randomUUID();

    /** The URL the screen shows. */
    protected String pageUrl;
    protected SwipeRefreshLayout refreshLayout;
    protected ProgressBar loadingSpinner;
    /** When false, page loads are not announced through the loading spinner. */
    protected boolean scheduler = true;
    /** Set by a subclass that configured the WebView itself. */
    protected boolean webViewConfigured;
    /** Set once the page URL has been handed to the WebView. */
    protected boolean pageLoaded;
    /** Set when a page event was passed on to the page instead of handled here. */
    protected boolean webEventHandled;

    /** Busy state and subscriptions of this screen; both fields name the same helper. */
    protected final UiHelper uiHelper = new UiHelper();
    protected final UiHelper lifecycleHelper = uiHelper;

    private final ClickGuard clickThrottle = new ClickGuard();
    private boolean footerVisible = true;
    private DialogInterface.OnCancelListener cancelListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final Intent intent = getIntent();
        pageUrl = intent != null ? intent.getStringExtra(EXTRA_URL) : null;
        if (TextUtils.isEmpty(pageUrl) && intent != null && intent.getData() != null) {
            pageUrl = intent.getData().toString();
        }
        if (pageUrl == null) {
            pageUrl = "";
        }
        super.onCreate(savedInstanceState);
        wrapWebView(intent == null || intent.getBooleanExtra("PULL_TO_REFRESH", true));
    }

    /** Puts the WebView into a pull-to-refresh layout and adds the loading spinner below it. */
    private void wrapWebView(boolean pullToRefresh) {
        if (webView == null || !(webView.getParent() instanceof LinearLayout)) {
            return;
        }
        final LinearLayout root = (LinearLayout) webView.getParent();
        final int index = root.indexOfChild(webView);
        root.removeView(webView);
        refreshLayout = new SwipeRefreshLayout(this);
        refreshLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        refreshLayout.setOnRefreshListener(() -> {
            if (webView != null) {
                webView.reload();
            }
        });
        refreshLayout.setEnabled(pullToRefresh);
        root.addView(refreshLayout, index, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        loadingSpinner = new ProgressBar(this);
        loadingSpinner.setVisibility(View.GONE);
        root.addView(loadingSpinner, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected PageWebView createWebView() {
        final PageWebView view = super.createWebView();
        view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest request) {
                return WebViewerExActivity.this.shouldOverrideUrlLoading(v, request.getUrl().toString());
            }

            @Override
            public void onPageStarted(WebView v, String url, Bitmap favicon) {
                if (scheduler && footerVisible && loadingSpinner != null) {
                    loadingSpinner.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                WebViewerExActivity.this.onPageFinished(v, url);
            }

            @Override
            public void onReceivedError(WebView v, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    WebViewerExActivity.this.onError(error.getErrorCode());
                }
            }
        });
        return view;
    }

    @Override
    protected void addJsBridge(WebView view) {
        super.addJsBridge(view);
        final WebBridge bridge = createWebBridge(view);
        if (bridge != null) {
            view.addJavascriptInterface(bridge, "control");
        }
    }

    /** The bridge that the page calls as "control"; none by default. */
    protected WebBridge createWebBridge(WebView webView) {
        return null;
    }

    @Override
    protected void openUrl(String url, String sourceType) {
        pageUrl = url;
        openUrl(url);
    }

    /** Shows the URL; one without a scheme is taken as http. */
    public void openUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            showNetworkFailMessage(true);
            return;
        }
        if (Uri.parse(url).getScheme() == null) {
            url = "http://" + url;
        }
        showNetworkFailMessage(false);
        currentUrl = url;
        if (webView != null) {
            webView.loadUrl(url);
            pageLoaded = true;
        }
    }

    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        return shouldOverrideUrl(view, url);
    }

    /**
     * http(s) links load in place; links this screen handles (the app's own scheme) open through
     * the deep link screen; any other scheme goes to the activity that handles it.
     */
    protected boolean shouldOverrideUrl(WebView view, String url) {
        final Uri uri = Uri.parse(url);
        if (shouldHandleUri(uri)) {
            startActivity(new Intent(getApplicationContext(), DeepLinkActivity.class).setData(uri));
            return true;
        }
        return handleUrl(uri);
    }

    protected boolean shouldHandleUri(Uri uri) {
        return getString(R.string.appscheme).equalsIgnoreCase(uri.getScheme());
    }

    public void onPageFinished(WebView view, String url) {
        Log.d(getPageName(), "page finished: " + url);
        hideProgress();
        onPageLoaded(url);
    }

    public void onError(int errorCode) {
        hideProgress();
        showNetworkFailMessage(true);
    }

    protected void showNetworkFailMessage(boolean show) {
        showNetworkError(show);
    }

    /** Hides the loading spinner, the pull-to-refresh indicator and the busy dialog. */
    protected void hideProgress() {
        if (loadingSpinner != null) {
            loadingSpinner.setVisibility(View.GONE);
        }
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
        ActivityStateHelper.hideProgress(getActivityType());
        hideBusyIndicator();
    }

    /** The listener called when the busy dialog of this screen is cancelled. */
    protected void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        cancelListener = listener;
    }

    public void setTopBarHidden(boolean hidden) {
        if (titleView != null) {
            titleView.setVisibility(hidden ? View.GONE : View.VISIBLE);
        }
    }

    public void setFooterVisible(boolean visible) {
        footerVisible = visible;
        if (!visible && loadingSpinner != null) {
            loadingSpinner.setVisibility(View.GONE);
        }
    }

    /** True when this screen must not run the consultation expiry check itself. */
    protected boolean isExpired() {
        return false;
    }

    protected String getActivityName() {
        return "webViewerExActivity";
    }

    protected Globals.ActivityType getActivityType() {
        return Globals.ActivityType.WebViewer;
    }

    protected String getPageName() {
        return "WebViewerExActivity";
    }

    @Override
    protected void onResume() {
        super.onResume();
        Globals.getInstance().setCurrentPage(getActivityName());
        if (!isExpired()) {
            BaseFragmentActivity.Support.checkConsultationExpiry(this);
        }
    }

    @Override
    public void onDestroy() {
        uiHelper.dispose();
        super.onDestroy();
    }

    /** Back press of the web screens; the default goes back in the page, or closes the screen. */
    protected boolean handleBackPress() {
        return super.handleBackPressed();
    }

    @Override
    protected boolean handleBackPressed() {
        return handleBackPress();
    }

    /** Leaving the screen opens the back target intent when the caller gave one. */
    @Override
    public void finish() {
        final Intent back = getIntent() != null ? getIntent().getParcelableExtra(getString(R.string.BACK_TARGET_INTENT)) : null;
        if (back != null && !isFinishing()) {
            startActivity(back);
        }
        super.finish();
    }

    /** Drops page requests that repeat too fast. */
    public ClickGuard getClickThrottle() {
        return clickThrottle;
    }

    public void addDisposable(Disposable disposable) {
        uiHelper.add(disposable);
    }

    /** Builds the answer off the main thread, then runs it in the page. */
    protected void runJsAction(Callable<JsResult> action) {
        runScript(() -> action.call().getScript());
    }

    protected void callJs(Callable<JsCallback.Script> action) {
        runScript(() -> action.call().getScript());
    }

    protected void executeJs(Callable<JsCommands.Command> action) {
        runScript(() -> action.call().getScript());
    }

    private void runScript(final Callable<String> script) {
        Globals.execute(() -> {
            try {
                final String code = script.call();
                Globals.runOnUiThread(() -> {
                    if (jsBridge != null) {
                        jsBridge.run(code);
                    }
                });
            } catch (Throwable t) {
                Log.e(getPageName(), "script failed", t);
            }
        });
    }

    /** Busy dialog (counted) and the subscriptions that end with the screen. */
    protected final class UiHelper {
        private final CompositeDisposable disposables = new CompositeDisposable();
        private int busyCount;

        public BusySession showBusy() {
            busyCount++;
            WebViewerExActivity.this.showBusyIndicator(cancelListener);
            return new BusySession() {
                private boolean closed;

                @Override
                public void close() {
                    if (!closed) {
                        closed = true;
                        Globals.runOnUiThread(() -> {
                            if (--busyCount == 0) {
                                WebViewerExActivity.this.hideBusyIndicator();
                            }
                        });
                    }
                }
            };
        }

        public BusyIndicator showBusyIndicator() {
            return new BusyIndicator(showBusy());
        }

        public void add(Disposable disposable) {
            disposables.add(disposable);
        }

        public void addDisposable(Disposable disposable) {
            add(disposable);
        }

        void dispose() {
            disposables.dispose();
        }
    }

    /** A bridge object the page calls; it knows the screen and the WebView. */
    public static class WebBridge {
        protected final Activity activity;
        protected final WebView view;

        public WebBridge(Activity activity, WebView view) {
            this.activity = activity;
            this.view = view;
        }
    }

    /** The "control" bridge: the page calls action(command, params), whose params are JSON. */
    public static class JsBridge extends WebBridge {
        protected final com.google.gson.Gson gson = new com.google.gson.GsonBuilder().serializeNulls().create();

        public JsBridge(Activity activity, WebView view) {
            super(activity, view);
        }

        @JavascriptInterface
        public void action(String command, String params) {
            Log.w("WebViewerExActivity", "unknown command " + command);
        }
    }
}
