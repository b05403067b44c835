/*
 * Promotion dialog that puts the collection name into the subscribe message and shows sign-up and
 * later buttons. Each button first runs its optional listener and then dismisses the dialog. The
 * fields are read at click time, so listeners set after onCreate still take effect.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.pf.common.utility.ResourceUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import w.dialogs.BaseDialog
import java.util.Locale

class FreeTrialPromotionDialog(activity: Activity, private val collectionName: String) : BaseDialog(activity, R.layout.dialog_free_trial_promotion) {
    private var laterClick: View.OnClickListener? = null
    private var signUpClick: View.OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        updateMessage(collectionName)
        bindButtons()
    }

    private fun updateMessage(collectionName: String) {
        val content = contentView
        val message = content.findViewById<View>(R.id.free_trial_promotion_message) as TextView
        // Uses Locale.US, so the name fills the string's placeholder the same way whatever the
        // device locale.
        message.text = String.format(Locale.US, ResourceUtils.getString(R.string.free_trial_subscribe_to_unlock), collectionName)
    }

    private fun bindButtons() {
        val content = contentView
        val signUp = content.findViewById<View>(R.id.free_trial_promotion_sign_up) as TextView
        signUp.setOnClickListener { v ->
            if (signUpClick != null) {
                signUpClick!!.onClick(v)
            }
            dismiss()
        }

        val later = content.findViewById<View>(R.id.free_trial_promotion_later) as TextView
        later.setOnClickListener { v ->
            if (laterClick != null) {
                laterClick!!.onClick(v)
            }
            dismiss()
        }
    }

    /**
     * Stores the argument as the sign-up listener, despite the parameter's name.
     */
    fun setSignUpClickListener(laterClick: View.OnClickListener) {
        signUpClick = laterClick
    }

    fun setLaterClickListener(laterClick: View.OnClickListener) {
        this.laterClick = laterClick
    }
}
