/*
 * Shows a virtual try-on web page and hands the page's result back to the app. onCreate reads the
 * virtual type from the arguments, and that value feeds both the JS handler provider set in
 * onActivityCreated and the "control" bridge. When the page calls control.action,
 * "virtualTryOnResult" is passed to handleJsCommand and then onTryOnResult runs on the UI thread;
 * "backToAPP" runs onBackToApp there. The refresh indicator stops when a page finishes loading.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.cyberlink.beautycircle.utility.js.JsCommands;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.Keep;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationUtils;

import java.util.Collections;
import java.util.List;

public class VirtualTryOnFragment extends WebViewFragment {

    /**
     * Stays null when there are no arguments or the key is missing.
     */
    private String virtualType;

    /**
     * Optional; both notify methods do nothing while it is null.
     */
    private VirtualTryOnFragment.ResultListener listener;

    public interface ResultListener {
        void onTryOnResult();

        void onBackToApp();
    }

    public void setListener(VirtualTryOnFragment.ResultListener listener) {
        this.listener = listener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // A method reference, so the handler is built when it is requested, using the virtual type
        // already read in onCreate.
        setJsHandlerProvider(this::createJsBridge);
    }

    private JsCommands.Handler createJsBridge() throws Exception {
        return ConsultationUtils.getTryOnHandler(virtualType);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            virtualType = getArguments().getString("WebViewFragmentWEB_VIRTUAL_TYPE");
        }
    }

    @Override
    protected WebViewFragment.JsInterface createJsInterface(WebView view) {
        return new VirtualTryOnFragment.ControlBridge(view, this, virtualType);
    }

    @Override
    protected void attachClient(WebView webView) {
        // Uses pageClient in place of any other client so page completion can stop the refresh
        // indicator.
        webView.setWebViewClient(pageClient);
    }


    private final WebViewClient pageClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            if (refreshLayout != null) refreshLayout.setRefreshing(false);
        }
    };

    static class ControlBridge implements WebViewFragment.JsInterface {
        protected final Gson gson =
                new GsonBuilder().create();
        private final WebView webView;
        private final VirtualTryOnFragment fragment;
        private final String virtualType;

        ControlBridge(WebView webView, VirtualTryOnFragment fragment, String virtualType) {
            this.webView = webView;
            this.fragment = fragment;
            this.virtualType = virtualType;
        }

        @Override
        public String getName() {
            return "control";
        }

        @JavascriptInterface
        @Override
        public void action(String method, String param) {
            // Method names are matched without regard to case, and any other name is ignored.
            // Malformed JSON in param makes Gson throw before anything is forwarded.
            if ("virtualTryOnResult".equalsIgnoreCase(method)) {
                TryOnResult result = gson.fromJson(param, TryOnResult.class);
                fragment.handleJsCommand(method, param);
                // Calls from the JS bridge arrive on a thread other than the UI thread, so
                // listener callbacks are posted to it.
                Globals.runOnUiThread(fragment::notifyTryOnResult);
            } else if ("backToAPP".equalsIgnoreCase(method)) {
                Globals.runOnUiThread(fragment::notifyBackToApp);
            }
        }

    }

    @Keep
    private static final class TryOnResult {
        @SerializedName("skuItemGUIDs")
        private final List<String> skuItemGUIDs = Collections.emptyList();
    }


    public void notifyBackToApp() {
        if (listener != null) {
            listener.onBackToApp();
        }
    }

    public void notifyTryOnResult() {
        if (listener != null) {
            listener.onTryOnResult();
        }
    }
}
