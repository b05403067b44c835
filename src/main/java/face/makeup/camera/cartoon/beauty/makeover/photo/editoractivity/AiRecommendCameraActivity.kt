/*
 * Hosts the AI recommendation camera and hands nearly all work to an AiRecommendCameraCtrl, which
 * is also the preview surface's SurfaceHolder callback. If the splash check reports the app
 * uninitialized or not launch-ready, skipCameraSetup is set and every later lifecycle method just
 * calls the base class. The same base-only path applies whenever cameraCtrl is null. Otherwise
 * each lifecycle step is forwarded to the controller, and camera permissions are requested on
 * create and on each new intent. A resume with no stored GPU benchmark result launches the
 * benchmark instead of the preview.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.cyberlink.beautycircle.BeautyCircleModule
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
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.AiRecommendCameraCtrl
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl

class AiRecommendCameraActivity : ExceptionHandlerActivity() {

    /**
     * Decided once in onCreate and never reset; when true, the activity has no layout and no
     * controller.
     */
    private var skipCameraSetup = false

    private var cameraCtrl: AiRecommendCameraCtrl? = null
    private lateinit var cameraGLSurfaceView: GPUImageCameraView

    private val cameraCtrlListener = object : AiRecommendCameraCtrl.CameraCtrlListener {
        override fun onFinishRequested() {
            // Disarms the guard armed in onCreate before trying to finish, and finishes only if
            // the ActivityGuard check passes.
            disarmGuard()
            if (ActivityGuard.of(this@AiRecommendCameraActivity).pass()) {
                finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        skipCameraSetup = !SplashActivity.isInitialized(this) || !SplashActivity.isLaunchReady(this)
        if (skipCameraSetup) {
            // Saved state is discarded on both paths because super always receives null.
            super.onCreate(null)
            return
        }

        BeautyCircleModule.initialize()
        super.onCreate(null)
        Log.d(TAG, "Create")
        setContentView(R.layout.activity_ai_recommend_camera)

        ViewEngine.getInstance().clearImageCache(-7L)
        StatusManager.getInstance().clearImageStates()
        StatusManager.getInstance().setImagePath("cameraView")
        armGuard(Runnable { cameraCtrl?.onGuardTriggered() })

        cameraGLSurfaceView = findViewById(R.id.cameraGLSurfaceView) as GPUImageCameraView
        cameraCtrl = AiRecommendCameraCtrl(this,
                this,
                window.decorView,
                cameraGLSurfaceView,
                cameraCtrlListener)
        cameraCtrl?.initialize()
        // Registered as the surface callback after initialize(), and removed again in onDestroy
        // before release.
        cameraGLSurfaceView.getHolder().addCallback(cameraCtrl)

        // No follow-up action on create; only CameraCtrl's permission result handling runs.
        requestPermissionsThen(null)
    }

    override fun onNewIntent(intent: Intent) {
        if (skipCameraSetup) {
            super.onNewIntent(intent)
            return
        }

        Log.d(TAG, "NewIntent")
        super.onNewIntent(intent)
        // The new intent replaces getIntent() only after the permission request completes, so
        // until then getIntent() still returns the previous intent.
        requestPermissionsThen(Runnable { setIntentIfReady(intent) })
    }

    private fun setIntentIfReady(intent: Intent) {
        // An intent with IGNORE_ON_NEW_INTENT set to true is dropped, as is one arriving after the
        // controller is gone; the old intent stays.
        if (intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)) {
            return
        }
        if (cameraCtrl == null) {
            return
        }
        setIntent(intent)
    }

    override fun onStart() {
        if (skipCameraSetup) {
            super.onStart()
            return
        }

        if (cameraCtrl == null) {
            super.onStart()
            return
        }

        super.onStart()
        Log.d(TAG, "Start")
        cameraCtrl?.onStart()
    }

    override fun onResume() {
        if (skipCameraSetup) {
            super.onResume()
            return
        }

        if (cameraCtrl == null) {
            super.onResume()
            return
        }

        super.onResume()
        Log.d(TAG, "Resume")

        Globals.getInstance().setCurrentPage(null)
        // If the controller refuses to resume, its onResume does not run, the preview does not
        // start and image states are not cleared.
        if (!cameraCtrl?.canResume()!!) {
            return
        }
        cameraCtrl?.onResume()

        // While no benchmark result is stored, the benchmark is started with request code 999 and
        // the preview is not started here.
        if (!launchBenchmarkIfNeeded()) {
            cameraCtrl?.startPreview()
        }
        StatusManager.getInstance().clearImageStates()
    }

    override fun onPause() {
        if (skipCameraSetup) {
            super.onPause()
            return
        }

        if (cameraCtrl == null) {
            super.onPause()
            return
        }
        Log.d(TAG, "Pause")
        // The controller pauses before the base onPause, as onStop likewise stops it before the
        // base class.
        cameraCtrl?.onPause()
        super.onPause()
    }

    override fun onStop() {
        if (skipCameraSetup) {
            super.onStop()
            return
        }

        if (cameraCtrl == null) {
            super.onStop()
            return
        }
        Log.d(TAG, "Stop")
        cameraCtrl?.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        if (skipCameraSetup) {
            super.onDestroy()
            return
        }

        if (cameraCtrl == null) {
            super.onDestroy()
            return
        }
        Log.d(TAG, "Destroy")
        // The surface callback is removed before release so the holder does not call into a
        // released controller. Nulling the field sends any later lifecycle call down the base-only
        // path.
        cameraGLSurfaceView.getHolder().removeCallback(cameraCtrl)
        cameraCtrl?.release()
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (skipCameraSetup) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        Log.v(TAG, "onActivityResult requestCode:" + requestCode + " resultCode:" + resultCode + " data:" + data)
        super.onActivityResult(requestCode, resultCode, data)
        // The GPU benchmark did not finish successfully, so leave the camera
        if (requestCode == 999 && resultCode != Activity.RESULT_OK) {
            cameraCtrlListener.onFinishRequested()
        }
    }

    override fun finish() {
        super.finish()
        // Zero for both animation resources turns off the exit transition.
        overridePendingTransition(0, 0)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (skipCameraSetup) {
            return super.onKeyUp(keyCode, event)
        }

        if (cameraCtrl == null) {
            return super.onKeyUp(keyCode, event)
        }
        return super.onKeyUp(keyCode, event)
    }

    override fun handleBackPress() {
        // Back presses are ignored while paused.
        if (isPaused()) {
            return
        }

        if (skipCameraSetup) {
            super.handleBackPress()
            return
        }

        if (cameraCtrl == null) {
            super.handleBackPress()
            return
        }
        // With a controller present, base back handling runs only when the controller's
        // onBackPressed returns true.
        if (cameraCtrl?.onBackPressed() == true) {
            super.handleBackPress()
        }
    }

    private fun launchBenchmarkIfNeeded(): Boolean {
        if (QuickLaunchPreferenceHelper.LaunchPreference.hasBenchmarkResult()) {
            return false
        }
        val intent = Intent(getApplicationContext(), GpuBenchmarkActivity::class.java)
                .putExtra("TRIGGER_SOURCE", GpuBenchmarkActivity.Source.CAMERA.ordinal)
        startActivityForResult(intent, 999)
        return true
    }

    private fun requestPermissionsThen(runnable: Runnable?) {
        val request = buildPermissionHelper().build()
        // If the request errors, the error goes to RxSchedulers.ERROR_CONSUMER and neither
        // handlePermissionResult nor runnable runs.
        request.requestPermissions().subscribe(object : PermissionRequest.Callback(request) {
            override fun onResult() {
                CameraCtrl.handlePermissionResult(this@AiRecommendCameraActivity, request)
                if (runnable != null) {
                    runnable.run()
                }
            }
        }, RxSchedulers.ERROR_CONSUMER)
    }

    private fun buildPermissionHelper(): PermissionRequest.Builder {
        // Required and optional permissions come from CameraCtrl's lists, and the dialog uses the
        // permission_camera_fail string.
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
                .requiredPermissions(CameraCtrl.getRequiredPermissions())
                .optionalPermissions(CameraCtrl.getOptionalPermissions())
                .targetActivity(PromotionWebViewerActivity::class.java)
    }

    companion object {
        private val TAG = "AiRecommendCameraActivity"
    }
}
