/*
 * Opens legal web pages and relays task callbacks. openTermsLink sends an http or https URL to the
 * in-app web viewer, with a privacy or terms title picked from the URL. onAccountResult and
 * retryPending share a pending flag: a qualifying account result arms it, and the next
 * retryPending call turns it into one onError. Each TaskCallback event first dismisses the dialog,
 * re-registers the subscription account listener, then forwards to the listener once and drops it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility

import android.app.Activity
import android.text.TextUtils
import com.cyberlink.beautycircle.Intents
import com.cyberlink.beautycircle.utility.AccountManager
import com.pf.common.utility.Log
import com.pf.common.utility.ResourceUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.IapSubscriptionSync
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.FreeTrialLoginDialog

class TermsLinkOpener : TaskCallback {
    /**
     * Armed by onAccountResult and consumed by retryPending.
     */
    private var pendingDialog = false
    private var listener: TaskCallback? = null
    private var dialog: FreeTrialLoginDialog? = null

    var autoDismiss = true

    fun onAccountResult(requestCode: Int) {
        // True only for request code 48256 with a non-empty account token; any other result
        // disarms it, so an unrelated later result cancels a pending retry.
        if (requestCode == 48256 &&
                !TextUtils.isEmpty(AccountManager.getAccountToken())) {
            pendingDialog = true
        } else {
            pendingDialog = false
        }
    }

    fun retryPending() {
        if (pendingDialog) {
            // Clearing before onError makes sure repeated retryPending calls fire at most once per
            // armed result.
            pendingDialog = false
            onError()
        }
    }

    private fun dismissDialog(){
        dialog?.dismiss()
        dialog = null
        // Runs on every callback event, whether or not a dialog was showing.
        IapSubscriptionSync.registerAccountListener()
    }

    override fun onStart() {
        dismissDialog()
        listener?.onStart()
        // Nulling after forwarding means a listener receives at most one of start, finish or
        // error.
        listener = null
    }

    override fun onFinish() {
        dismissDialog()
        listener?.onFinish()
        listener = null
    }

    override fun onError() {
        dismissDialog()
        listener?.onError()
        listener = null
    }

    fun openTermsLink(activity: Activity, url: String) {
        // Any URL beginning with http, which covers https, is opened; anything else is only
        // logged.
        if (url.startsWith("http") || url.startsWith("https")) {
            // The match is a plain substring test anywhere in the URL, including path or query;
            // every other URL gets the terms title.
            val title = if (url.contains("privacy")) {
                ResourceUtils.getString(R.string.bc_user_profile_privacy)
            } else {
                ResourceUtils.getString(R.string.bc_user_profile_terms)
            }
            Intents.startWebViewerActivity(activity, url, 0, 0, title, false)
        } else {
            Log.error("Redirect url error: $url")
        }
    }

}
