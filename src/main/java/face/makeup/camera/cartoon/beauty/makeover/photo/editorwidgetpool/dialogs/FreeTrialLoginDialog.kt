/*
 * Free-trial sign-in dialog that builds its content in onCreate. It styles two point lines,
 * attaches the stored login-option listeners, wires the back and start-trial buttons to the
 * TaskCallback, and fills the terms and privacy lines from HTML. The back key and the back button
 * both report onFinish instead of closing the dialog. dismiss clears the callback and releases the
 * helper.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs

import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.text.SpannableString
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cyberlink.beautycircle.controller.clflurry.TutorialTracker
import com.cyberlink.beautycircle.view.widgetpool.common.PostContentTextView
import com.pf.common.android.ActivityTask
import com.pf.common.utility.ResourceUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.TaskCallback
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.DimensionSpan
import w.AutoResizeTextView
import w.dialogs.BaseDialog
import java.util.Locale

/**
 * Built with no activity and layout 0 through a protected constructor. The view tree is read from
 * contentView in onCreate.
 */
class FreeTrialLoginDialog protected constructor() : BaseDialog(null, 0) {

    private lateinit var root: View
    /**
     * Only this class can assign the callback. Every use checks it for null, so with none set the
     * buttons do nothing and the back key is still consumed.
     */
    var listener: TaskCallback? = null
        private set

    private var haveAccountClick: View.OnClickListener? = null
    private var emailLoginClick: View.OnClickListener? = null
    private var fbLoginClick: View.OnClickListener? = null
    private var moreClick: View.OnClickListener? = null
    private var helper: ActivityTask? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        root = contentView
        val pointAuto = root.findViewById<View>(R.id.free_login_point_backup) as TextView
        applySpan(pointAuto, R.string.free_trial_login_point_auto)
        val pointBackup = root.findViewById<View>(R.id.free_login_point_auto) as TextView
        applySpan(pointBackup, R.string.free_trial_login_point_backup)
        bindLoginOptions()
        bindButtons()
        setupTerms()

        // Returns true for the back key, so the dialog stays open and closing is left to whoever
        // handles onFinish.
        setOnKeyListener(DialogInterface.OnKeyListener { dlg, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                listener?.onFinish()
                return@OnKeyListener true
            }
            false
        })
        // Sets the tracker's source each time the dialog is created.
        TutorialTracker.source = "free_trial"
    }

    private fun bindButtons() {
        root.findViewById<View>(R.id.free_login_back).setOnClickListener {
            if (listener != null) {
                listener!!.onFinish()
            }
        }

        root.findViewById<AutoResizeTextView>(R.id.free_login_start_trial).setOnClickListener {
            if (listener != null) {
                listener!!.onStart()
            }
        }
    }

    private fun setupTerms() {
        root.findViewById<PostContentTextView>(R.id.free_login_term_use).setText(Html.fromHtml(buildTermsText(R.string.free_trial_user_profile_terms, R.string.bc_url_terms_of_service)))
        root.findViewById<PostContentTextView>(R.id.free_login_term_use).setLinkBcSession(false)
        root.findViewById<PostContentTextView>(R.id.free_login_privacy_policy).setText(Html.fromHtml(buildTermsText(R.string.free_trial_user_profile_privacy, R.string.bc_url_privacy_policy)))
        root.findViewById<PostContentTextView>(R.id.free_login_privacy_policy).setLinkBcSession(false)
    }

    private fun buildTermsText(prefix: Int, url: Int): String {
        // Formats the URL string first, then inserts it into the prefix string. setupTerms parses
        // the result as HTML.
        return String.format(Locale.US, ResourceUtils.getString(prefix), String.format(ResourceUtils.getString(url), Locale.US))
    }

    private fun applySpan(text: TextView, resId: Int) {
        val formatSpan = SpannableString(getActivity().getText(resId))
        // Covers the whole text, from 0 to its length, with one DimensionSpan built from the t2dp
        // and t5dp dimensions.
        formatSpan.setSpan(DimensionSpan(ResourceUtils.getDimension(R.dimen.t2dp), ResourceUtils.getDimension(R.dimen.t5dp)), 0, formatSpan.length, 0)
        text.setText(formatSpan)
    }

    private fun bindLoginOptions() {
        // Attaches the listener fields as they are when onCreate runs; later changes to those
        // fields do not reach the views.
        findViewById<ImageView>(R.id.free_trial_login_more).setOnClickListener(this.moreClick)
        findViewById<ImageView>(R.id.free_trial_fb_login).setOnClickListener(this.fbLoginClick)
        findViewById<ImageView>(R.id.free_trial_email_login).setOnClickListener(this.emailLoginClick)
        findViewById<TextView>(R.id.free_trial_have_an_account).setOnClickListener(this.haveAccountClick)
    }

    override fun dismiss() {
        listener = null
        helper!!.release()
        super.dismiss()
    }
}
