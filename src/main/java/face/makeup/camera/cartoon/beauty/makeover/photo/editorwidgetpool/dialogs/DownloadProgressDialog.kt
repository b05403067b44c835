/*
 * Modal progress dialog whose back key is swallowed, so it closes only through code. When
 * autoDismiss is set, updateProgress hides it once progress reaches the bar's maximum.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs

import android.app.Activity
import android.view.KeyEvent
import android.widget.ProgressBar
import android.widget.TextView
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import w.dialogs.BaseDialog

class DownloadProgressDialog constructor(activity: Activity, private val autoDismiss: Boolean, progressBarLayoutId: Int) : BaseDialog(activity, progressBarLayoutId) {
    private val messageView: TextView = this.findViewById(R.id.download_text)
    private val progressBar: ProgressBar = this.findViewById(R.id.progress_bar)

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun setMessage(message: Int) {
        messageView.setText(message)
    }

    fun updateProgress(progress: Int) {
        progressBar.progress = progress
        // Compares the passed value, not the bar's stored value: with max 100, a call with 100
        // hides the dialog but a call with 120 does not. Call setMax before the first update.
        if (autoDismiss && progress == progressBar.max) {
            hide()
        }
    }

    fun setMax(max: Int) {
        progressBar.max = max
    }
}
