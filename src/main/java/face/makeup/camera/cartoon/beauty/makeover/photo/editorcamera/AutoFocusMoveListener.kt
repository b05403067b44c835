/*
 * Receives camera auto-focus movement callbacks, logs each one and mirrors the moving state into
 * LiveMakeupCtrl; the camera argument is ignored.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

import android.hardware.Camera
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.LiveMakeupCtrl

class AutoFocusMoveListener : Camera.AutoFocusMoveCallback
{
    override fun onAutoFocusMoving(b: Boolean, camera: Camera?)
    {
        Log.d("onAutoFocusMoving", b.toString())
        // Each branch passes the same value as b, so the flag always matches the latest callback.
        if (b)
        {
            LiveMakeupCtrl.setAutoFocusMoving(true)
        }
        else
        {
            LiveMakeupCtrl.setAutoFocusMoving(false)
        }
    }
}
