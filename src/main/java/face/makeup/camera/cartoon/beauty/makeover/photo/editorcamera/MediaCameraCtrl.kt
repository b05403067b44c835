/*
 * Camera controller variant for the media camera screen. It builds on CameraCtrl's view setup,
 * stretches the GPU camera buffer to fill the view, and wires the lipstick panel view group with
 * the media buttons and the reset-effect icon. When the launching intent marks the panel hidden,
 * it also opens a LivePreviewFragment over the content area. That fragment shows the store page
 * for the collection named in the intent extras and is linked back to this controller. It zeroes
 * padding, always passes false as the first argument of updateCameraEnabled, accepts every range,
 * and releases media controls after the base release.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

import android.graphics.Rect
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View

import com.cyberlink.clgpuimage.GPUImage
import com.google.common.collect.Range
import com.pf.common.utility.ViewGroupHelper
import com.pf.makeupcam.camera.GPUImageCameraView

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.EditorHost
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPWebStoreHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.LivePreviewFragment

class MediaCameraCtrl(activity: FragmentActivity,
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
        ViewGroupHelper.create(
            lipstickPanel2,
            viewState,
            gson,
            R.id.cameraMediaButtons,
            R.id.cameraResetEffectIcon).commit()
        // A store item's preview hides the looks panel: its page over the camera applies the item.
        if (!isPanelHidden(activity.intent)) return
        // Copies the intent extras so the fragment gets them plus the added web URL without
        // changing the intent's own extras.
        val args = Bundle(activity.intent.extras)
        // The collection id comes from the same copied extras, so the URL and the fragment's other
        // arguments describe one collection.
        args.putString("WebViewFragment_PARAM_WEB_URL", IAPWebStoreHelper.buildMakeupCollectionUrl(args.getString("LIVE_PREVIEW_COLLECTION_GUID")))
        val livePreview = LivePreviewFragment()
        livePreview.arguments = args
        livePreview.setLivePreviewCameraCtrl(this)
        // Adding to android.R.id.content places the fragment over the activity's whole content
        // area.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, livePreview).commit()
    }

    override fun release()
    {
        super.release()
        mediaControls.release()
    }

    override fun resetPadding(viewGroup: View?, clientRect: Rect)
    {
        // clientRect is ignored; the padding is cleared to zero whenever a view is given.
        viewGroup?.setPadding(0, 0, 0, 0)
    }

    override fun setCameraEnabled(enabled: Boolean)
    {
        updateCameraEnabled(false, enabled)
    }

    fun setMediaControlsEnabled(controlsEnabled: Boolean, fromInitialize: Boolean)
    {
        mediaControls.setEnabled(controlsEnabled, fromInitialize)
    }

    override fun acceptsRange(range: Range<Float>, value1: Int, value2: Int): Boolean
    {
        // The range and both values are ignored, so every request passes.
        return true
    }
}
