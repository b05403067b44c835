/*
 * A web viewer that reads a QR code URL and a consultant name from its intent and exposes a
 * "control" JavaScript object to the page. The page calls action with a name and JSON parameters.
 * showQRCode and setConsultant parse a target id and pass it with the stored value to
 * ConsultationJsBridge, each only when that stored value is non-empty. backToPreviousPage closes
 * the screen on the main thread. An empty inherited page URL shows an error dialog whose button
 * finishes the activity.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.cyberlink.beautycircle.utility.js.result.JsResult;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationJsBridge;

import w.dialogs.AlertDialog;

public class QRCodeWebViewActivity extends WebViewerExActivity {

    private String qrCodeUrl;
    private String consultantName;

    /**
     * Parses the page's JSON parameters into the request classes below.
     */
    private final Gson gson = new GsonBuilder().serializeNulls().create();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        if (intent != null) {
            qrCodeUrl = intent.getStringExtra("QR_CODE_URL");
            consultantName = intent.getStringExtra("CONSULTANT_NAME");
        }

        // pageUrl is inherited and is read after super.onCreate has run.
        if (TextUtils.isEmpty(pageUrl)) {
            new AlertDialog.Builder(this)
                    .withDefaultStyle()
                    .setMessage(R.string.bc_dialog_title_error)
                    .setPositiveButton(R.string.dialog_Ok, (di, x) -> closeOnError(di, x))
                    .show();
        }
    }

    // Protected

    @Override
    protected void addJsBridge(final WebView webView) {
        super.addJsBridge(webView);
        // Added next to the parent's bridges, so page script calls control.action(name, params).
        webView.addJavascriptInterface(new JsBridge(), "control");
    }

    @Override
    protected boolean handleBackPress() {
        // Finishes first, then lets the parent do its own back handling; returning true marks the
        // back press as handled.
        finish();
        super.handleBackPress();
        return true;
    }

    // JS Bridge

    private class JsBridge {
        @SuppressWarnings("unused")
        @JavascriptInterface
        public void action(final String actionName, final String params) {
            // JavascriptInterface methods are called off the main thread, which is why the back
            // action is posted to the main thread below.
            Log.debug("QRCodeWebViewActivity", "action command " + actionName + " params " + params);
            // Action names match regardless of case; unknown names, or a known name whose stored
            // value is empty, are ignored.
            if ("showQRCode".equalsIgnoreCase(actionName) && !TextUtils.isEmpty(qrCodeUrl)) {
                runJsAction(() -> buildResponse(params));
            } else if ("setConsultant".equalsIgnoreCase(actionName) && !TextUtils.isEmpty(consultantName)) {
                runJsAction(() -> {
                     ConsultantRequest request = gson.fromJson(params, ConsultantRequest.class);
                     return ConsultationJsBridge.setConsultant(request.targetId, consultantName);
                 });
            } else if ("backToPreviousPage".equalsIgnoreCase(actionName)) {
                AppContext.runOnMainThread(ActivityGuard.wrap(ActivityGuard.of(QRCodeWebViewActivity.this), () -> {
                    handleBackPress();
                }));
            }
        }

        private JsResult buildResponse(final String params) throws Exception {
            final QrCodeRequest request = gson.fromJson(params, QrCodeRequest.class);
            return ConsultationJsBridge.showQRCode(qrCodeUrl, request.targetId);
        }
    }

    // Helper
    @com.pf.common.annotation.Keep
    private static final class QrCodeRequest {
        /**
         * The page's "targetid" and "photonumber" keys fill these fields; keys missing from the
         * JSON leave the initial values.
         */
        @SerializedName("targetid")
        private String targetId = "";
        @SerializedName("photonumber")
        private int photoNumber = 0;
    }

    /**
     * Marked Keep because Gson fills these fields by reflection through their serialized names.
     */
    @com.pf.common.annotation.Keep
    private static final class ConsultantRequest {
        @SerializedName("targetid")
        private String targetId = "";
    }

    // Private

    private void closeOnError(final DialogInterface di, final int x) {
        // The dialog and button index are not used; any press closes the screen.
        finish();
    }
}
