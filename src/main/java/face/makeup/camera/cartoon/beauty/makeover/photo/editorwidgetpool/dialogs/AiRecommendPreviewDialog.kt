/*
 * Shows a bitmap preview with OK and cancel buttons and reports the choice through a
 * PreviewCallback. setPreviewImage both sets the image and wires the buttons, so it must run
 * before the buttons respond. Dismissing the dialog then drops the callback and clears the image.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs

import android.app.Activity
import android.graphics.Bitmap
import android.view.View
import android.widget.ImageView
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import w.dialogs.BaseDialog

class AiRecommendPreviewDialog(activity: Activity) : BaseDialog(activity, R.layout.ai_recommend_preview_dialog) {

    interface PreviewCallback {
        fun onConfirm()
        fun onCancel()
    }

    private var callback: PreviewCallback? = null

    fun setPreviewImage(bitmap: Bitmap?) {
        val previewView = findViewById<View>(R.id.previewOriginal) as ImageView
        previewView.setImageBitmap(bitmap)

        // The callback is invoked before dismiss, because dismiss sets it to null.
        findViewById<View>(R.id.okButton).setOnClickListener {
            callback?.onConfirm()
            dismiss()
        }
        findViewById<View>(R.id.cancelButton).setOnClickListener {
            callback?.onCancel()
            dismiss()
        }
    }

    fun setCallback(callback: PreviewCallback) {
        this.callback = callback
    }

    override fun dismiss() {
        callback = null
        (findViewById<View>(R.id.previewOriginal) as ImageView).setImageBitmap(null)
        super.dismiss()
    }
}
