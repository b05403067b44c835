/*
 * Runs the shared camera screen under the live-preview control key, which is set before the base
 * onCreate and cleared after the base onDestroy, and intercepts one activity result.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.content.Intent
import android.os.Bundle
import com.pf.makeupcam.camera.MakeupSpecManager
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo

class LivePreviewActivity : CameraActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        MakeupSpecManager.setControlKey("LIVE_PREVIEW_LIVE_SETTING_CONTROL_KEY")
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        MakeupSpecManager.clearControlKey()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Returning from the purchase flow: refresh with the current entitlement
        if (requestCode == 1205) {
            // Request 1205 never reaches the base handler whatever its resultCode; the makeup is
            // refreshed with the entitlement IAPInfo reports at that moment.
            val info = IAPInfo.getInstance()
            refreshLiveMakeup(true, info.isEntitled)
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    companion object
}
