/*
 * Hosts the shade finder camera screen and hands the camera work to a ShadeFinderCameraCtrl.
 * onCreate sets useFallback when either SplashActivity check fails; nearly every override then
 * only calls the superclass, as do the lifecycle overrides when no controller exists. Otherwise
 * onCreate builds the controller, registers it as the surface holder callback and requests camera
 * permission. onResume may start GpuBenchmarkActivity with request code 999, and a non-OK result
 * closes the screen through the listener the controller also uses. onDestroy unregisters the
 * controller and sets it to null.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import com.cyberlink.beautycircle.BcInitializer
import com.pf.common.permission.PermissionRequest
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.ActivityGuard
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.GPUImageCameraView
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.PermissionHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ShadeFinderUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.ShadeFinderCameraCtrl

class ShadeFinderCameraActivity : ExceptionHandlerActivity() {
    //--------------------------------------------------------------------------------------------
    //  Member variables
    //--------------------------------------------------------------------------------------------
    private lateinit var cameraView : GPUImageCameraView
    /**
     * Set once in onCreate. When true, cameraView is never assigned, so any access to the lateinit
     * cameraView must stay behind this flag.
     */
    private var useFallback: Boolean = false

    /**
     * Passed to the controller and also called from onActivityResult. It disarms the guard armed
     * in onCreate, then resets ShadeFinderUtils and finishes only if ActivityGuard passes for this
     * activity.
     */
    private val cameraCtrlListener = object : ShadeFinderCameraCtrl.CameraCloseListener{
        override fun onClose() {
            disarmGuard()
            if (ActivityGuard.of(this@ShadeFinderCameraActivity).pass()){
                ShadeFinderUtils.reset()
                finish()
            }
        }
    }

    /**
     * Null before setup in onCreate, in fallback mode and after onDestroy. Methods copy it into a
     * local before checking it.
     */
    private var cameraCtrl: ShadeFinderCameraCtrl? = null

    /**
     * Ignored while paused. Otherwise the controller decides first: the superclass handles back
     * only when there is no controller or onBackPressed returns true.
     */
    override fun handleBackPress() {
        if (isPaused){
            return
        }
        if (useFallback){
            super.handleBackPress()
            return
        }
        val cameraControl = cameraCtrl
        if (cameraControl == null){
            super.handleBackPress()
        }else if (cameraControl.onBackPressed()){
            super.handleBackPress()
        }
    }

    override fun finish() {
        super.finish()
        // Passing zero for both animations closes the screen without a transition.
        overridePendingTransition(0,0)
    }

    override fun onNewIntent(intent: Intent) {
        if (useFallback){
            super.onNewIntent(intent)
            return
        }
        Log.info("ShadeFinderCameraActivity", "NewIntent")
        super.onNewIntent(intent)
        // The permission request runs on every new intent, and the intent is applied only once the
        // permission is granted.
        runWithCameraPermission(object : Runnable {
            override fun run() {
                handleNewIntent(intent)
            }
        })
    }

    /**
     * Does nothing when IGNORE_ON_NEW_INTENT is true or the controller has already been destroyed.
     * Otherwise it replaces the activity's intent, so later getIntent calls see the new extras.
     */
    private fun handleNewIntent(intent: Intent){
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return
        }

        if (cameraCtrl == null) {
            return
        }

        setIntent(intent)
    }

    //--------------------------------------------------------------------------------------------
    //  Lifecycles
    //--------------------------------------------------------------------------------------------
    override fun onCreate(bundle: Bundle?) {
        // Both checks must pass to leave fallback mode. Either way super.onCreate receives null,
        // so saved state is not restored.
        useFallback = !SplashActivity.isInitialized(this) || !SplashActivity.isLaunchReady(this)
        if(useFallback){
            super.onCreate(null)
            return
        }
        BcInitializer.initialize()
        super.onCreate(null)

        Log.info("ShadeFinderCameraActivity","Create")
        setContentView(R.layout.activity_shade_finder_camera)
        ViewEngine.getInstance().clearImageCache(-7L)

        // The status is cleared and the current view is set before the controller is created.
        StatusManager.getInstance().clear()
        StatusManager.getInstance().setCurrentView("cameraView")

        // The camera is stopped from this guard until cameraCtrlListener.onClose disarms it.
        armGuard(Runnable{
            cameraCtrl?.stopCamera()
        })
        cameraView = findViewById(R.id.cameraGLSurfaceView) as GPUImageCameraView

        val decorView: View = this.window.decorView
        // The activity is passed twice, along with the decor view, the GL camera view and the
        // close listener. setUp runs before the controller is added as the surface holder
        // callback.
        cameraCtrl = ShadeFinderCameraCtrl(this, this, decorView, cameraView ,cameraCtrlListener)
        cameraCtrl?.setUp()

        cameraView.holder.addCallback(cameraCtrl)

        // With a null action, a grant only forwards the result to
        // CameraCtrl.handlePermissionResult.
        runWithCameraPermission(null)
    }

    override fun onStart() {
        if (useFallback){
            super.onStart()
            return
        }
        val controller = cameraCtrl
        if (controller == null) {
            super.onStart()
            return
        }

        super.onStart()
        Log.info("ShadeFinderCameraActivity", "Start")
        controller.onStart()
    }

    override fun onResume() {
        if (useFallback){
            super.onResume()
            return
        }
        val cameraControl = cameraCtrl
        if (cameraControl == null){
            super.onResume()
            return
        }
        super.onResume()
        Log.info("ShadeFinderCameraActivity", "Resume")
        Globals.getInstance().setCurrentPage(null)

        // This block runs only while permissions are held. If launchGpuBenchmarkIfNeeded starts
        // the benchmark activity, the controller's onResume is skipped for this resume. The status
        // is cleared in both cases.
        if (cameraControl.hasPermissions()) {
            cameraControl.runGpuBenchmark()
            if (!launchGpuBenchmarkIfNeeded()) {
                cameraControl?.onResume()
            }
            StatusManager.getInstance().clear()
        }

    }

    override fun onPause() {
        if (useFallback){
            super.onPause()
            return
        }

        val controller = cameraCtrl
        if (controller == null){
            super.onPause()
            return
        }

        Log.info("ShadeFinderCameraActivity", "Pause")
        // The controller pauses before the superclass, the reverse of onStart and onResume, where
        // the superclass runs first.
        cameraCtrl?.onPause()
        super.onPause()

    }

    override fun onStop() {
        if (useFallback){
            super.onStop()
            return
        }
        val controller = cameraCtrl
        if (controller == null){
            super.onStop()
            return
        }
        Log.info("ShadeFinderCameraActivity", "Stop")
        cameraCtrl?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        if (useFallback){
            super.onDestroy()
            return
        }

        val controller = cameraCtrl
        if (controller == null){
            super.onDestroy()
            return
        }
        Log.info("ShadeFinderCameraActivity", "Destroy")
        // The surface callback is removed before onDestroy runs, so surface events cannot reach a
        // destroyed controller. Setting the field to null then makes handleNewIntent and later
        // callbacks treat the camera as gone.
        cameraView.holder.removeCallback(cameraCtrl)
        cameraCtrl?.onDestroy()
        cameraCtrl = null
        super.onDestroy()
    }
    //--------------------------------------------------------------------------------------------
    //  Inheritance
    //--------------------------------------------------------------------------------------------

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (useFallback){
            super.onActivityResult(requestCode, resultCode, data)
            return
        }
        Log.verbose("ShadeFinderCameraActivity", "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data)
        super.onActivityResult(requestCode, resultCode, data)
        // The GPU benchmark did not end with RESULT_OK, so close the camera
        if (requestCode == 999 && resultCode != Activity.RESULT_OK){
            cameraCtrlListener.onClose()
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (useFallback){
            return super.onKeyUp(keyCode, event)
        }
        val controller = cameraCtrl
        if (controller == null){
            return super.onKeyUp(keyCode, event)
        }

        return super.onKeyUp(keyCode, event)
    }

    //--------------------------------------------------------------------------------------------
    //  Functions
    //--------------------------------------------------------------------------------------------
    private fun createPermissionBuilder(): PermissionRequest.Builder {
        // Asks for CameraCtrl's required and extra permissions, with
        // R.string.permission_camera_fail as the failure dialog text.
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
                .permissions(CameraCtrl.getPermissions())
                .extraPermissions(CameraCtrl.getExtraPermissions())
                .activityClass(PromotionWebViewerActivity::class.java)
    }


    /**
     * A new request is built on each call. The action runs only inside onGranted, after
     * CameraCtrl.handlePermissionResult, and errors go to RxSchedulers.ERROR_CONSUMER.
     */
    private fun runWithCameraPermission(action: Runnable?) {
        val permissionBuilder = createPermissionBuilder().build()
        permissionBuilder.request().subscribe(object : PermissionRequest.OnGranted(permissionBuilder) {
            override fun onGranted() {
                CameraCtrl.handlePermissionResult(this@ShadeFinderCameraActivity, permissionBuilder)
                if (action != null) {
                    action.run()
                }
            }
        }, RxSchedulers.ERROR_CONSUMER)
    }

    /**
     * Returns false once the GPU benchmark preference is set. Otherwise it starts
     * GpuBenchmarkActivity with the CAMERA source ordinal and returns true; the result comes back
     * in onActivityResult under request code 999.
     */
    private fun launchGpuBenchmarkIfNeeded(): Boolean {
        if (QuickLaunchPreferenceHelper.isGpuBenchmarked()) {
            return false
        }
        startActivityForResult(Intent(applicationContext, GpuBenchmarkActivity::class.java).putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal), 999)
        return true
    }

    //--------------------------------------------------------------------------------------------
    //  Companion
    //--------------------------------------------------------------------------------------------
    companion object {
    }



}
