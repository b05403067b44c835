/*
 * Plain camera controller variant built on CameraCtrl. Its view setup stretches the GPU camera
 * buffer to fill the view and registers only the reset-effect icon with the lipstick panel view
 * group. Padding is zeroed regardless of clientRect, and enabling always passes false as the first
 * argument to updateCameraEnabled. The busy state comes from cameraController, each call to
 * createShotTimer installs a new ShotAndCountdownTimer, and every range is accepted.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

import android.graphics.Rect
import android.support.v4.app.FragmentActivity
import android.view.View

import com.cyberlink.clgpuimage.GPUImage
import com.google.common.collect.Range
import com.pf.common.utility.ViewGroupHelper
import com.pf.makeupcam.camera.GPUImageCameraView

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R

class SimpleCameraCtrl(activity: FragmentActivity,
                       baseSupport: EditorHost,
                       accountHoldSupport: BaseFragmentActivity.ActivityDialogHelper,
                       rootView: View,
                       cameraGLSurfaceView: GPUImageCameraView,
                       cameraCtrlListener: CameraCtrl.CameraBackListener)
    :
    CameraCtrl(activity, baseSupport, accountHoldSupport, rootView, cameraGLSurfaceView, cameraCtrlListener)
{
    override fun setupCameraView()
    {
        super.setupCameraView()
        cameraGLSurfaceView.gpuImage.setScaleType(GPUImage.ScaleType.FIT_XY_CAMERA_YUV_BUFFER)
        // Unlike the media variant, no media-button id is passed here.
        ViewGroupHelper.create(lipstickPanel2, viewState, gson, R.id.cameraResetEffectIcon).commit()
    }

    override fun resetPadding(viewGroup: View?, clientRect: Rect)
    {
        viewGroup?.setPadding(0, 0, 0, 0)
    }

    override fun setCameraEnabled(enabled: Boolean)
    {
        updateCameraEnabled(false, enabled)
    }

    override fun isCameraBusy(): Boolean
    {
        return cameraController.isBusy()
    }

    override fun createShotTimer()
    {
        // Replaces any existing timer with a new instance on each call.
        shotTimer = CameraCtrl.ShotAndCountdownTimer()
    }

    override fun acceptsRange(range: Range<Float>, value1: Int, value2: Int): Boolean
    {
        return true
    }
}
