/*
 * Information dialog whose OK button only dismisses it. setSubtitleMode picks the subtitle text
 * for a look detail or for a color, and can be called again to switch it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.TextView
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import w.dialogs.BaseDialog

class KissAndTryDialog(activity: Activity) : BaseDialog(activity, R.layout.kiss_and_try_dialog) {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        findViewById<View>(R.id.kissAndTryOkButton).setOnClickListener { dismiss() }
    }

    fun setSubtitleMode(isLookDetail: Boolean) {
        val subTitle: TextView = findViewById(R.id.kissAndTrySubtitle)
        // True selects the new-look string and false the new-color string, both read through
        // Globals.
        if (isLookDetail) {
            subTitle.text = Globals.getInstance().getText(R.string.kiss_n_try_new_look)
        } else {
            subTitle.text = Globals.getInstance().getText(R.string.kiss_n_try_new_color)
        }
    }
}
