/*
 * Opens the KissAndTryDialog in subtitle or normal mode, but only when ActivityGuard's check on
 * the activity passes; otherwise it returns without showing anything.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit

import android.app.Activity
import com.pf.common.utility.ActivityGuard
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.KissAndTryDialog

class PromptDialogLauncher {

    companion object {

        @JvmStatic
        fun showDialog(activity: Activity, isSubtitleMode: Boolean) {
            if (!ActivityGuard.check(activity).pass()) {
                return
            }

            val dialog = KissAndTryDialog(activity)
            dialog.setSubtitleMode(isSubtitleMode)
            dialog.show()
        }
    }


}
