/*
 * Hosts a WebView in a fragment, set up from its arguments: a URL, an optional Setting serialized
 * as a string, a utm source and a browser-mode flag. onCreate reads the arguments, onCreateView
 * inflates the layout, and onActivityCreated then configures the WebView, the pull-to-refresh
 * layout and a JsEventBridge on that WebView, in that order, because setup needs the view to
 * exist. loadUrl adds the tracking parameters to a URL; if no WebView exists yet it stores the
 * URL, and setupWebView loads it later. A static cache directory is shared by all instances, and
 * the WebView is destroyed in onDestroyView.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyberlink.beautycircle.BcLib;
import com.cyberlink.beautycircle.utility.js.JsBridge;
import com.cyberlink.beautycircle.utility.js.JsCommands;
import com.cyberlink.beautycircle.utility.js.JsEventBridge;
import com.cyberlink.beautycircle.utility.js.YouCamEvent;
import com.cyberlink.beautycircle.view.widgetpool.common.BiDirectionSwipeRefreshLayout;
import com.cyberlink.uma.UMAUniqueID;
import com.perfectcorp.model.Model;
import com.perfectcorp.referral.InstallReferral;
import com.pf.common.AppContext;
import com.pf.common.utility.ConnectivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;
import com.pf.common.utility.UrlBuilder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.io.File;
import java.util.concurrent.Callable;

public class WebViewFragment extends Fragment {

    /**
     * Static, so the first directory that is created is reused by every instance and by later
     * calls, whatever context they pass.
     */
    private static File cacheDir;

    /**
     * Parsed from the WEB_SETTING argument with Model.parse; when the argument is absent or empty,
     * these defaults apply: JavaScript and wide viewport on, zoom and refresh off.
     */
    public static class Setting extends Model {
        boolean javaScriptEnabled = true;
        boolean zoomEnabled;
        boolean refreshEnabled;
        boolean wideViewPort = true;

        /**
         * Same value as WebSettings.LOAD_DEFAULT, and passed to the WebView unchanged.
         */
        public static final int CACHE_MODE_DEFAULT = -1;

        /**
         * Translated by setCacheMode into a mode that depends on connectivity; any other value is
         * passed through as a WebSettings cache mode.
         */
        public static final int CACHE_MODE_DONT_CACHE_OFFLINE = 1;

        int cacheMode = CACHE_MODE_DEFAULT;
    }

    /**
     * getName is the name of the JavaScript object that exposes action to the page; only methods
     * marked JavascriptInterface can be called from the page on recent Android versions.
     */
    public interface JsInterface {
        String getName();

        @JavascriptInterface
        void action(String method, String parameter);
    }

    /**
     * Exposes an object named "control" whose action does nothing, so page calls to it are
     * accepted and ignored.
     */
    public static class DefaultJsInterface implements JsInterface {
        @Override
        public String getName() {
            return "control";
        }

        @Override
        @JavascriptInterface
        public void action(String method, String parameter) {
        }
    }

    // parameters
    protected String url = "";

    /**
     * Added as the utm_source parameter to every URL passed to loadUrl.
     */
    private String urlSource;
    /**
     * When true, loadUrl also adds the install-referral source and id to the URL.
     */
    private boolean browserMode;
    /**
     * Set after the first load through a WebView; only then can a reload request go through the JS
     * bridge.
     */
    private boolean urlLoaded = false;
    private Setting webSetting;
    protected WebView webView;
    private WebSettings webSettings;
    protected boolean resumed;
    protected JsEventBridge jsBridge;
    protected BiDirectionSwipeRefreshLayout refreshLayout;
    private Callable<JsCommands.Handler> jsHandlerProvider;

    public WebViewFragment() {
    }

    /**
     * A plain client, so links open inside this WebView instead of an external browser.
     */
    private final WebViewClient webViewClient = new WebViewClient();

    /**
     * Only stops the spinner; a pull does not reload the page.
     */
    private final SwipeRefreshLayout.OnRefreshListener refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        }
    };

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.webview_fragment_layout, container, false);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before the arguments are read, so a fragment without arguments still has default
        // settings.
        webSetting = new Setting();
        if (getArguments() != null) {
            // Init URL
            url = getArguments().getString("WebViewFragment_PARAM_WEB_URL");
            String webSettingStr = getArguments().getString("WebViewFragment_WEB_SETTING");
            urlSource = getArguments().getString("WebViewFragment_WEB_URL_SOURCE");
            browserMode = getArguments().getBoolean("WebViewFragment_WEB_BROWSER_MODE");
            // A null or empty settings string keeps the defaults instead of being parsed.
            if (!TextUtils.isEmpty(webSettingStr))
                webSetting = Model.parse(Setting.class, webSettingStr);
        }
    }

    @Override
    public void onResume() {
        if (webView != null)
            webView.onResume();
        // Set even when there is no WebView, so subclasses can tell that the fragment reached
        // onResume.
        resumed = true;
        super.onResume();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set up web settings
        setupWebView();
        // Needs webSetting from onCreate and the inflated view; if the refresh layout is missing,
        // this does nothing.
        setupRefresh();
        // Built after setupWebView, so the first page load happens before the bridge exists; the
        // WebView here can be null if setup returned early.
        jsBridge = new JsEventBridge(webView);
    }

    private void setupWebView() {
        // A WebView from an earlier setup is destroyed before the field is replaced, so it does
        // not keep loading in the background.
        if (webView != null) {
            webView.destroy();
        }
        View rootView = getView();
        // With no view or no web_view child, the field stays null and later loadUrl calls store
        // the URL instead of loading it.
        if (rootView == null) {
            return;
        }
        webView = (WebView) rootView.findViewById(R.id.web_view);
        if (webView == null) {
            return;
        }
        webSettings = webView.getSettings();

        // Remote debugging of page contents is turned on only in debug builds on KitKat or later,
        // the first level with this API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && AppContext.isDebug()) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Keep page navigation inside the web view
        attachClient(webView);

        // Interface between JavaScript code and the Android application.
        if (webSetting.javaScriptEnabled) {
            webSettings.setJavaScriptEnabled(true);
            addJsInterface(webView);
        }
        // Make the WebView respect the 'viewport' meta tag.
        if (webSetting.wideViewPort) {
            webSettings.setUseWideViewPort(true);
        }
        // Zoom out to fit the content width.
        webSettings.setLoadWithOverviewMode(true);

        if (webSetting.zoomEnabled) {
            webSettings.setBuiltInZoomControls(true);
            webSettings.setSupportZoom(true);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        // Pages loaded from file URLs cannot read other files or other origins, even though file
        // access in general is turned on below.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);

        // Append app info to the user agent.
        String customizeUserAgent = webSettings.getUserAgentString() + " (" + AppContext.get().getPackageName() + " " + BcLib.getVersionName() + " " + UMAUniqueID.getId(AppContext.get()) + ")";
        // Appends " (package versionName uniqueId)" to the default user agent, so servers can
        // identify the app, its version and the device id.
        webSettings.setUserAgentString(customizeUserAgent);

        webSettings.setDefaultTextEncodingName("utf-8");

        // Local cache
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        String databasePath = AppContext.get().getDir("database", Context.MODE_PRIVATE).getPath();
        webSettings.setDatabasePath(databasePath);

        // Can be null if the directory cannot be created; the app cache path is then left unset.
        cacheDir = ensureWebViewCacheDir(AppContext.get());
        if (cacheDir != null) {
            //noinspection deprecation
            webSettings.setAppCachePath(cacheDir.getPath());
        }

        // Runs after webSettings is assigned; otherwise setCacheMode would do nothing.
        setCacheMode(webSetting.cacheMode);

        // Cookie sync
        CookieSyncManager.createInstance(getActivity());

        try {
            // A cookie-manager failure is only logged, so the page still loads without cookie
            // support.
            CookieManager.getInstance().setAcceptCookie(true);
            CookieManager.getInstance().acceptCookie();
        } catch (Exception e) {
            Log.warn("WebViewFragment", e.toString());
        }

        // Relies on createInstance above, because CookieSyncManager.getInstance throws if no
        // instance was created.
        CookieSyncManager.getInstance().startSync();

        // Load web page
        loadUrl(url);
    }

    public void loadUrl(String url) {
        loadUrl(url, false);
    }

    /**
     * With reload true and a page already loaded, the new URL is sent to the page through the JS
     * bridge instead of a new WebView load.
     */
    public void loadUrl(String url, boolean reload) {
        if (!TextUtils.isEmpty(url)) {
            String strUrl = appendUtmSource(url);
            Uri uriUrl = Uri.parse(strUrl);
            String scheme = uriUrl.getScheme();
            if (scheme == null) {
                strUrl = "http://" + strUrl;
            }

            // The referral parameters are added after the scheme is fixed, so UrlBuilder always
            // works on a full URL here.
            if (browserMode) {
                // Append source info
                UrlBuilder builder = new UrlBuilder(strUrl);
                builder.addParameter("initial_source", InstallReferral.getInitialSource());
                builder.addParameter("initial_id", InstallReferral.getInitialId());
                strUrl = builder.build();
            }

            if (webView != null) {
                Log.debug("WebView Load Url:" + strUrl);
                // Cancels any load still in progress so that it cannot finish over the new page.
                webView.stopLoading();
                // A reload requested before the bridge exists does nothing, but urlLoaded is still
                // set.
                if (urlLoaded && reload) {
                    if (jsBridge != null) {
                        YouCamEvent.loadUrl(jsBridge, strUrl);
                    }
                } else {
                    webView.loadUrl(strUrl);
                }
                urlLoaded = true;
            } else {
                // Stores the URL with its parameters already added, so setupWebView can load it
                // once the WebView exists.
                this.url = strUrl;
            }
        } else {
            // A null or empty URL, including a missing argument, only shows a toast.
            ToastUtils.show("[DiscoverFragment] Url is empty");
        }
    }

    /**
     * The urlSource argument goes through UrlBuilder as it is, even when it is null.
     */
    private String appendUtmSource(String url) {
        UrlBuilder builder = new UrlBuilder(url);
        builder.addParameter("utm_source", urlSource);
        return builder.build();
    }

    /**
     * Returns null for a null context or when the directory cannot be created; otherwise it reuses
     * the static path.
     */
    public static File ensureWebViewCacheDir(Context context) {
        if (context == null) {
            return null;
        }
        if (cacheDir == null) {
            cacheDir = new File(context.getCacheDir(), "org.chromium.android_webview");
        }
        if (!cacheDir.exists()) {
            boolean built = cacheDir.mkdirs();
            if (!built) {
                // Clearing the field makes the next call build the path and try mkdirs again.
                cacheDir = null;
            }
        }
        return cacheDir;
    }

    @Override
    public void onDestroyView() {
        releaseWebView();
        super.onDestroyView();
    }

    /**
     * Stops and destroys the WebView, then clears the field so onResume and loadUrl skip it.
     */
    private void releaseWebView() {
        if (webView != null) {
            // Release WebView
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
    }

    /**
     * Example: mode 1 becomes LOAD_DEFAULT when a network is available and LOAD_CACHE_ELSE_NETWORK
     * when offline, so an offline page can still come from cache.
     */
    private void setCacheMode(int mode) {
        if (webSettings != null) {
            if (mode == Setting.CACHE_MODE_DONT_CACHE_OFFLINE) {
                // Use the default cache mode while connected
                mode = ConnectivityUtils.isNetworkAvailable() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK;
            }
            Log.debug("WebView updateCacheMode:" + mode);
            webSettings.setCacheMode(mode);
        }
    }

    /**
     * Registers the interface under its own name; setupWebView calls this only when JavaScript is
     * enabled.
     */
    protected void addJsInterface(WebView webView) {
        JsInterface jsInterface = createJsInterface(webView);
        webView.addJavascriptInterface(jsInterface, jsInterface.getName());
    }

    /**
     * Subclasses override this to answer page calls; the default ignores them.
     */
    protected JsInterface createJsInterface(WebView webView) {
        return new DefaultJsInterface();
    }

    /** The page's commands go to the handler that the provider builds. */
    protected void setJsHandlerProvider(Callable<JsCommands.Handler> provider) {
        jsHandlerProvider = provider;
    }

    /** Hands a command of the page to the provided handler; false when none handles it. */
    protected boolean handleJsCommand(String command, String params) {
        try {
            // The provider is called again for each command; a null provider, a failing provider
            // or a failing handler all give false.
            return jsHandlerProvider != null && jsHandlerProvider.call().handle(command, params);
        } catch (Exception e) {
            Log.e("WebViewFragment", "page command " + command + " failed", e);
            return false;
        }
    }

    /**
     * Subclasses can override this to install their own client.
     */
    protected void attachClient(WebView webView) {
        webView.setWebViewClient(webViewClient);
    }

    /**
     * Executes the js event built by the given callable through the jsBridge.
     *
     * @param caller a callable object that builds the js action message.
     */
    protected void executeJsEvent(Callable<JsBridge.JsAction> caller) {
        JsBridge.JsAction action;
        try {
            // Errors from building the action or from the bridge, including a missing bridge
            // before onActivityCreated, are logged and not rethrown.
            action = caller.call();
            jsBridge.executeEvent(action);
        } catch (Exception e) {
            Log.e("WebViewFragment", "executeJSEvent exception", e);
        }
    }

    /**
     * Disables the swipe gesture unless the settings enable refresh.
     */
    private void setupRefresh() {
        View rootView = getView();
        if (rootView == null) {
            return;
        }
        refreshLayout = (BiDirectionSwipeRefreshLayout) rootView.findViewById(R.id.pull_to_refresh_layout);
        if (refreshLayout == null) {
            return;
        }
        if (webSetting.refreshEnabled) {
            // All four spinner colors are the same, so the spinner stays one color.
            refreshLayout.setColorSchemeResources(
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style,
                    R.color.bc_color_main_style);
            refreshLayout.setOnRefreshListener(refreshListener);
        } else {
            // Disabling the layout prevents the pull gesture, so the refresh listener is never
            // triggered.
            refreshLayout.setEnabled(false);
        }
    }
}
