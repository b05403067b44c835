/*
 * Hosts an in-app-purchase web store in a WebView and keeps the page in sync with the app. Page
 * scripts reach the activity two ways: through WebBridge, exposed as the "ymk" object, and through
 * "ymk:" URLs caught in shouldOverrideUrlLoading. Both routes hand the work to IAPWebStoreHelper,
 * which reports back through onWebEvent. State goes to the page as JS events over jsBridge:
 * purchase state, item download status and connectivity changes. The lifecycle drives loading:
 * onResume registers the listener and receiver and calls openUrl with the current URL, onPause
 * cancels the pending store request and unregisters the receiver, and onDestroy detaches
 * everything.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cyberlink.beautycircle.controller.activity.WebViewerActivity;
import com.cyberlink.beautycircle.utility.js.JsEventHelper;
import com.perfectcorp.model.Model;
import com.pf.common.AppContext;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ConnectivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.WebViewBroadcastReceiver;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.NetworkTaskManagerProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.Value;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview.ActivityStateHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPStruct;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPWebStoreHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IapUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.TermsLinkOpener;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

import w.dialogs.AlertDialog;

public class IAPWebViewActivity extends WebViewerExActivity implements WebViewBroadcastReceiver.ConnectivityListener, IAPWebStoreHelper.WebEventListener {
    /**
     * Placeholder URL treated like an empty one: openUrl fetches the store base URL for it, and
     * isUrlBlank compares the WebView's current URL against it.
     */
    public static String blankUrl = "about:blank";
    /**
     * Created and wired in registerReceiver during onCreate, registered with the system only in
     * onResume and unregistered in onPause; onDestroy clears its listener.
     */
    private WebViewBroadcastReceiver broadcastReceiver;
    /**
     * True if web page finish load its web store.
     */
    protected boolean webReady;
    /**
     * True if activity paused. False once activity resumed.
     */
    protected boolean paused;
    /**
     * Handle for the callback that openUrl attaches to the network task manager's init future;
     * onPause cancels it when not yet done.
     */
    protected FutureHelper.CallbackHandle pendingRequest;

    /**
     * Passed to IAPWebStoreHelper.handleAction; onResume calls retryPending on it, and
     * onActivityResult forwards request code 48144 results to it.
     */
    protected TermsLinkOpener webStoreSession;

    /**
     * Meta-data of the item whose info is sent to the web page.
     */
    volatile IAPWebStoreHelper.ItemMetaData itemMetaData;

    /**
     * Registered with Globals.addFinishTask so a global finish can close this activity; onDestroy
     * removes it before tearing down.
     */
    private Runnable finishRunnable;

    /**
     * IAP callback handler, also given the activity results.
     */
    private IapUtils iapCallbackHandler;

    /**
     * Methods called by page scripts through the "ymk" object, on a WebView background thread
     * rather than the UI thread. Each one parses the JSON string into a response model and
     * silently ignores input for which parsing returns null.
     */
    public class WebBridge extends WebViewerActivity.JsInterface {
        @JavascriptInterface
        public void downloadItem(String cmd) {
            IAPStruct.DownloadItemResponse response = Model.fromJson(IAPStruct.DownloadItemResponse.class, cmd);
            if (response != null) {
                IAPWebStoreHelper.downloadItem(response.item, response.eid, response.type);
            }
        }

        @JavascriptInterface
        public void useItem(String cmd) {
            IAPStruct.UseItemResponse response = Model.fromJson(IAPStruct.UseItemResponse.class, cmd);
            if (response != null) {
                IAPWebStoreHelper.handleUseItem(IAPWebViewActivity.this, response);
            }
        }

        @JavascriptInterface
        public void freeTry(String cmd) {
            IAPStruct.FreeTryResponse response = Model.fromJson(IAPStruct.FreeTryResponse.class, cmd);
            if (response != null) {
                IAPWebStoreHelper.handleFreeTry(IAPWebViewActivity.this, response);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        IAPWebViewActivity self = this;
        finishRunnable = () -> {
            self.finishSafely();
        };

        Globals.addFinishTask(finishRunnable);

        StatusManager.getInstance().setImagePath("IAPProWebViewActivity");
        if (webView != null) {
            // Registered before any page is loaded, since a JavaScript interface only becomes
            // visible to pages loaded after it is added.
            webView.addJavascriptInterface(new WebBridge(), "ymk");
        }
        iapCallbackHandler = new IapUtils();

        initWebView();
        webStoreSession = new TermsLinkOpener();
        // Only builds the receiver here; the system registration waits for onResume.
        registerReceiver();
    }

    private void finishSafely() {
        if (!isFinishing()) {
            finish();
        }
    }

    /**
     * Starts with the top bar, spinner and footer hidden and pull-to-refresh off; the page can
     * reveal the top bar and spinner later with a "layout" event. Text zoom is pinned at 100% and
     * zoom controls are removed so the store layout is not rescaled.
     */
    private void initWebView() {
        setTopBarHidden(true);
        setSpinnerHidden(true);
        refreshLayout.setEnabled(false);
        setFooterVisible(false);
        scheduler = false;
        webViewConfigured = true;
        if (webView != null) {
            webView.getSettings().setTextZoom(100);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setBuiltInZoomControls(false);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // A new intent re-sends both the item info and the purchase state to the already loaded
        // page.
        refreshState();
    }

    @Override
    protected boolean handleBack() {
        // Nothing happens unless the guard passes, yet true is always returned, so back is always
        // reported as consumed. WebView history is used first unless the activity is paused;
        // otherwise the activity finishes, starting LauncherActivity first when Globals asks for
        // it.
        if (ActivityGuard.of(this).pass()) {
            if (!paused && webView != null && webView.canGoBack()) {
                webView.goBack();
            } else {
                if (Globals.shouldOpenLauncher(this)) {
                    Intent intent = new Intent(getApplicationContext(), LauncherActivity.class);
                    startActivity(intent);

                    finish();
                } else {
                    finish();
                }
            }
        }
        return true;
    }

    public void showNetworkError() {
        // Returns silently when online with a real page loaded; a dialog appears if the device is
        // offline, or if the WebView URL is null or about:blank. For example, online but still on
        // about:blank shows the dialog.
        if (ConnectivityUtils.isConnected(this) && !isUrlBlank())
            return;
        new AlertDialog.Builder(this)
                .noTitle()
                .setMessage(R.string.network_not_available)
                .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton(R.string.more_retry, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry reruns openUrl(pageUrl) and loads pageUrl again if the store never
                        // sent web_ready or the page is still blank. When still offline, it
                        // reopens this same dialog.
                        if (ConnectivityUtils.isConnected(getApplicationContext())) {
                            openUrl(pageUrl);
                            // refresh page
                            if (!webReady || isUrlBlank()) {
                                loadTargetUrl();
                            }
                        } else {
                            showNetworkError();
                        }
                    }
                })
                .show();
    }

    /**
     * An empty or blank URL takes the slow path: show progress, wait for the network task manager
     * to initialise, then load the store base URL, with a server-error dialog if that URL is
     * empty. Any other URL is only checked for its lang parameter. If lang is present and differs,
     * ignoring case, from the app locale, the page is reloaded with the locale swapped in:
     * "...?lang=en" with locale "fr" reloads with lang=fr. A missing or matching lang loads
     * nothing.
     */
    public void openUrl(String targetUrl) {
        if (TextUtils.isEmpty(targetUrl) || targetUrl.equals(blankUrl)) {
            ActivityStateHelper.showProgress(Globals.ActivityType.WebViewer, R.id.dialogExContainer);
            pendingRequest = FutureHelper.addCallback(NetworkTaskManagerProvider.getNetworkTaskManager().getInitFuture(), new FileDownloadCallback<String>() {
                @Override
                public void onSuccess(String loadedFilePath) {
                    ActivityStateHelper.hideProgress(Globals.ActivityType.WebViewer);
                    pageUrl = IAPWebStoreHelper.getStoreBaseUrl(false);
                    if (TextUtils.isEmpty(pageUrl)) {
                        AppContext.runOnMainThread(() -> showServerErrorDialog());
                    } else {
                        loadTargetUrl();
                    }
                }

                private void showServerErrorDialog() {
                    new AlertDialog.Builder(IAPWebViewActivity.this)
                            .noTitle()
                            .setNegativeButton(R.string.dialog_Ok,
                                    (dialog, which) -> onOkClicked(dialog, which))
                            .setPositiveButton(R.string.more_retry, (dialog, which) -> onRetryClicked(dialog, which))
                            .setMessage(R.string.network_server_not_available)
                            .show();
                }

                // Goes through handleBack, so it may step back in WebView history instead of
                // finishing.
                private void onOkClicked(DialogInterface dialog, int which) {
                    // button "OK"
                    handleBack();
                }

                // A null URL sends openUrl down the fetch path again, with new progress and a new
                // pending request.
                private void onRetryClicked(DialogInterface dialog, int which) {
                    // button "Retry"
                    IAPWebViewActivity.this.openUrl(null);
                }

                @Override
                public void onFailure(Throwable t) {
                    // Failure only hides the progress indicator; no dialog appears and pageUrl
                    // stays unchanged.
                    ActivityStateHelper.hideProgress(Globals.ActivityType.WebViewer);
                }
            });
        } else {
            Uri uri = Uri.parse(targetUrl);
            String lang = uri.getQueryParameter("lang");
            if (!TextUtils.isEmpty(lang) && !Value.getLocaleCode().equalsIgnoreCase(lang)) {
                pageUrl = replaceLanguage(targetUrl, Value.getLocaleCode());
                loadTargetUrl();
            }
        }
    }

    /**
     * Rebuilds the query from scratch, adding each distinct key once. A key matching "lang" in any
     * case gets targetLang, and every other key keeps only its first value. "?lang=en&a=1&a=2"
     * with "de" becomes "?lang=de&a=1".
     */
    private static String replaceLanguage(String urlStr, String targetLang) {
        Uri uri = Uri.parse(urlStr);
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String key : uri.getQueryParameterNames()) {
            if ("lang".equalsIgnoreCase(key)) {
                builder.appendQueryParameter(key, targetLang);
            } else {
                builder.appendQueryParameter(key, uri.getQueryParameter(key));
            }
        }
        return builder.build().toString();
    }

    private void loadTargetUrl() {
        if (webView == null) {
            return;
        }
        webView.loadUrl(pageUrl);
        pageLoaded = true;
    }

    /**
     * False when there is no WebView, so showNetworkError then depends on connectivity alone.
     */
    private boolean isUrlBlank() {
        return webView != null && (webView.getUrl() == null || webView.getUrl().equals(blankUrl));
    }

    /**
     * Every navigation first runs showNetworkError. A null URL makes Uri.parse throw, and the load
     * is then blocked. The "ymk" scheme match is case-sensitive, while http and https match in any
     * case. The result is true, meaning the WebView does not load the URL, for a missing scheme or
     * any scheme other than http or https.
     */
    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        showNetworkError();
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (NullPointerException e) {
            return true;
        }
        String schema = uri.getScheme();
        String host = uri.getHost();
        if (!TextUtils.isEmpty(schema) && schema.equals("ymk")) {
            if (host != null) {
                IAPWebStoreHelper.handleAction(this, host, uri, iapCallbackHandler, webStoreSession);
            } else {
                // No host specified, try open all links with other apps.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (Exception e) {
                    com.pf.common.utility.Log.e("IAPWebViewActivity", "Not support deeplink : " + uri.toString());
                    // Returning false here lets the WebView try the hostless ymk URL itself.
                    return false;
                }
            }
        }
        return TextUtils.isEmpty(schema) || (!schema.equalsIgnoreCase("http") && !schema.equalsIgnoreCase("https"));
    }

    @Override
    protected void onResume() {
        // Paired with removeListener in onDestroy rather than onPause, so helper events keep
        // arriving while paused.
        IAPWebStoreHelper.addListener(this);

        // Cleared before anything else so back events raised during resume can use WebView
        // history.
        paused = false;

        super.onResume();

        if (webView != null) {
            // A WebView with no URL or on about:blank fetches the store; otherwise this reloads
            // only when the page's lang differs from the app locale.
            openUrl(webView.getUrl());
        }

        ConnectivityUtils.registerReceiver(this, broadcastReceiver);
        webStoreSession.retryPending();
    }

    @Override
    protected void onPause() {
        paused = true;
        super.onPause();

        Globals.getInstance().setCurrentPage("editView");

        try {
            if (broadcastReceiver != null) {
                ConnectivityUtils.unregisterReceiver(this, broadcastReceiver);
            }
        } catch (Exception e) {
            // Ignore failures while unregistering.
        }

        if (pendingRequest != null && !pendingRequest.isDone()) {
            pendingRequest.cancel();
        }
    }

    @Override
    public void onDestroy() {
        // Removed before super.onDestroy so a global finish no longer targets this instance.
        if (finishRunnable != null) {
            Globals.removeFinishTask(finishRunnable);
        }

        super.onDestroy();

        IAPWebStoreHelper.removeListener(this);
        // Detaches the activity from the receiver, which was already unregistered in onPause.
        broadcastReceiver.setListener(null);
        iapCallbackHandler.dispose();
    }

    /**
     * For "layout", a payload of "true" in any case shows the top bar and spinner, and any other
     * value hides them. "web_ready" sets the flag that the retry dialog checks. "iap_error" shows
     * a restored toast when the user is entitled, otherwise logs the payload and shows an error
     * toast, and goes back in both cases. Unknown ids mark the event handled and echo the original
     * model to the page.
     */
    @Override
    public void onWebEvent(String payload, String eventId, Model original) {
        switch (eventId) {
            case "action_back":
                handleBack();
                break;
            case "layout":
                setTopBarHidden(!Boolean.valueOf(payload));
                setSpinnerHidden(!Boolean.valueOf(payload));
                break;
            case "web_ready":
                webReady = true;
                if (jsBridge != null) {
                    jsBridge.onWebReady();
                }
                break;
            case "iap_error":
                if (IAPInfo.getInstance().isEntitled()) {
                    ToastUtils.show(R.string.restored_successfully);
                } else {
                    Log.log("IAPWebViewActivity", payload);
                    ToastUtils.show(R.string.more_error);
                }
                handleBack();
                break;
            default:
                webEventHandled = true;
                if (jsBridge != null) {
                    JsEventHelper.send(jsBridge, original);
                }
        }
    }

    /**
     * Despite its name, the parameter means hidden: true makes the spinner INVISIBLE, keeping its
     * space in the layout, and false makes it VISIBLE.
     */
    public void setSpinnerHidden(boolean visibility) {
        if (loadingSpinner != null) {
            loadingSpinner.setVisibility(visibility ? View.INVISIBLE : View.VISIBLE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        // Code 1205 refreshes the page state only on RESULT_OK, while 48144 forwards any result
        // code. Every result then goes to the IAP handler as well, and super is skipped when that
        // handler consumes it.
        switch (requestCode) {
            case 1205:
                if (resultCode == RESULT_OK) {
                    refreshState();
                }
                break;
            case 48144:
                webStoreSession.onAccountResult(resultCode);
                break;
            default:
                // do nothing
        }

        if (iapCallbackHandler.handleActivityResult(requestCode, resultCode, intent)) {
            return;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onConnected() {
        IAPStruct.BCEventAppRequest obj = new IAPStruct.BCEventAppRequest();
        obj.eid = "nf.gb.net.connect";
        if (webView != null) {
            // Undoes the cache-first mode set on disconnect before telling the page the network is
            // back.
            webView.getSettings().setCacheMode(-1);
        }
        if (jsBridge != null) {
            JsEventHelper.send(jsBridge, obj);
        }
    }

    @Override
    public void onDisconnected() {
        IAPStruct.BCEventAppRequest obj = new IAPStruct.BCEventAppRequest();
        obj.eid = "nf.gb.net.disconnect";
        if (webView != null) {
            // Cached content is preferred while offline; the page is told, and then the network
            // dialog is offered.
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        if (jsBridge != null) {
            JsEventHelper.send(jsBridge, obj);
        }
        showNetworkError();
    }

    /**
     * Only stores the metadata; the page sees it on the next refreshState or sendItemInfo call.
     */
    public void setItemMetaData(IAPWebStoreHelper.ItemMetaData itemMetaData) {
        this.itemMetaData = itemMetaData;
    }

    public void refreshState() {
        sendItemInfo();
        sendIapState();
    }

    public void sendIapState() {
        if (jsBridge != null) {
            IAPStruct.BCEventAppRequest request = new IAPStruct.BCEventAppRequest();
            request.eid = "nf.iap.state.update";
            // Carries two flags from IAPInfo, entitled and purchased; nothing is sent before
            // jsBridge exists.
            request.payload = new IAPStruct.PayloadIapState(IAPInfo.getInstance().isEntitled(), IAPInfo.getInstance().isPurchased());
            JsEventHelper.send(jsBridge, request);
        }
    }

    public void sendItemInfo() {
        if (jsBridge != null && itemMetaData != null) {
            // Download status is fetched asynchronously and handled on the main thread. The
            // subscription is tracked with addDisposable and errors go to the shared handler;
            // nothing is sent without jsBridge or metadata.
            addDisposable(IAPWebStoreHelper.getDownloadStatus(itemMetaData)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(value -> sendItemUpdate(value), RxSchedulers.ERROR_HANDLER));
        }
    }

    /**
     * Reads itemMetaData again when the status arrives, so the guid comes from whatever metadata
     * is current at that moment. The payload is a one-element list.
     */
    private void sendItemUpdate(String extraJson) throws Exception {
        IAPStruct.BCEventItemInfoRequest res = new IAPStruct.BCEventItemInfoRequest();
        IAPStruct.PayloadItemInfo info = new IAPStruct.PayloadItemInfo(itemMetaData.guid, extraJson, true);
        res.eid = "nf.ts.item.update";
        res.payload = new ArrayList<>();
        res.payload.add(info);
        JsEventHelper.send(jsBridge, res);
    }

    private void registerReceiver() {
        broadcastReceiver = new WebViewBroadcastReceiver();
        broadcastReceiver.setListener(this);
    }
}
