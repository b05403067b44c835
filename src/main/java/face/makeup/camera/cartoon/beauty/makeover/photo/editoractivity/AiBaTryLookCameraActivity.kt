/*
 * Runs the shared camera screen under its own live-setting control key, set before the base
 * onCreate and cleared only after the base onDestroy finishes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.os.Bundle
import com.pf.makeupcam.camera.MakeupSpecManager

class AiBaTryLookCameraActivity : CameraActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        MakeupSpecManager.setControlKey("AI_BA_TRY_LOOK_LIVE_SETTING_CONTROL_KEY")
        super.onCreate(savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
        MakeupSpecManager.clearControlKey()
    }

    companion object
}
