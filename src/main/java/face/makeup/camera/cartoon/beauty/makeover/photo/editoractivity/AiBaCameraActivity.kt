/*
 * Hosts the camera screen and drives an AiBaCameraCtrl through the activity lifecycle. onCreate
 * first decides whether the app must go back through splash. If so, every later callback only
 * calls super. Otherwise it builds the controller over the GL surface view, registers it as the
 * surface callback and requests camera permissions. Resume may first launch a GPU benchmark for
 * result instead of opening the camera; a failed benchmark result or the controller's own finish
 * ends the activity. A new intent replaces the current one only after permissions are granted.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import com.cyberlink.beautycircle.BeautyCircleInitializer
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
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.AiBaCameraCtrl
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl

class AiBaCameraActivity : ExceptionHandlerActivity() {

    private var cameraCtrl: AiBaCameraCtrl? = null
    private lateinit var cameraGLSurfaceView: GPUImageCameraView
    /**
     * Decided once in onCreate. On that path cameraCtrl stays null and the lateinit surface view
     * is never set, so each override checks this flag before touching either.
     */
    private var redirectToSplash = false

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        redirectToSplash = !SplashActivity.isInitialized(this) || !SplashActivity.isLaunchReady(this)
        if (redirectToSplash) {
            // Returns without building the controller or any view.
            super.onCreate(null)
            return
        }

        BeautyCircleInitializer.initialize()
        // Saved state is passed as null, so no earlier instance state is restored.
        super.onCreate(null)
        Log.debug(TAG, "Create")
        setContentView(R.layout.activity_ai_ba_camera)

        ViewEngine.getInstance().setCurrentView(-7L)

        StatusManager.getInstance().clearImageStates()
        StatusManager.getInstance().setImagePath("cameraView")

        armGuard(Runnable { cameraCtrl?.initPreview() })

        cameraGLSurfaceView = findViewById(R.id.cameraGLSurfaceView)

        val rootView = window.decorView
        // ctrlListener is declared further down, but property initializers run during
        // construction, before onCreate, so it is already set here.
        cameraCtrl = AiBaCameraCtrl(this, this, rootView, cameraGLSurfaceView, ctrlListener)
        cameraCtrl?.initialize()
        // Removed again in onDestroy before the controller is released.
        cameraGLSurfaceView.holder.addCallback(cameraCtrl)

        // On first create only the permission result is handled; there is no follow-up action.
        runAfterPermission(null)
    }

    override fun onNewIntent(intent: Intent) {
        if (redirectToSplash) {
            super.onNewIntent(intent)
            return
        }

        Log.debug(TAG, "NewIntent")
        super.onNewIntent(intent)

        // The intent is applied only once permissions are granted.
        runAfterPermission(Runnable { this.applyIntent(intent) })
    }

    private fun applyIntent(intent: Intent) {
        // When true the new intent is dropped and getIntent keeps returning the previous one.
        val exit = intent.getBooleanExtra("IGNORE_ON_NEW_INTENT", false)
        if (exit) return
        if (cameraCtrl == null) return
        setIntent(intent)
    }

    override fun onStart() {
        if (redirectToSplash) {
            super.onStart()
            return
        }

        if (cameraCtrl == null) {
            super.onStart()
            return
        }

        super.onStart()
        Log.debug(TAG, "Start")

        cameraCtrl?.startPreview()
    }

    override fun onResume() {
        if (redirectToSplash) {
            super.onResume()
            return
        }

        if (cameraCtrl == null) {
            super.onResume()
            return
        }

        super.onResume()
        Log.debug(TAG, "Resume")
        Globals.getInstance().setCurrentPage(null)
        // When the controller refuses, resume, camera open and state clearing are all skipped.
        if (!cameraCtrl?.canResume()!!) return

        cameraCtrl?.resume()
        // When the benchmark is launched the camera is not opened now; coming back from it
        // triggers onResume, which runs this check again.
        val launched = launchGpuBenchmarkIfNeeded()
        if (!launched) {
            cameraCtrl?.openCamera()
        }

        StatusManager.getInstance().clearImageStates()
    }

    override fun onPause() {
        if (redirectToSplash) {
            super.onPause()
            return
        }

        if (cameraCtrl == null) {
            super.onPause()
            return
        }
        Log.debug(TAG, "Pause")
        // The controller pauses before super.onPause.
        cameraCtrl?.pause()
        super.onPause()
    }

    override fun onStop() {
        if (redirectToSplash) {
            super.onStop()
            return
        }

        if (cameraCtrl == null) {
            super.onStop()
            return
        }
        Log.debug(TAG, "Stop")
        cameraCtrl?.stop()
        super.onStop()
    }

    override fun onDestroy() {
        if (redirectToSplash) {
            super.onDestroy()
            return
        }

        if (cameraCtrl == null) {
            super.onDestroy()
            return
        }
        Log.debug(TAG, "Destroy")
        // Unhooked before release so surface events stop reaching the controller once it is
        // released.
        cameraGLSurfaceView.holder.removeCallback(cameraCtrl)
        cameraCtrl?.release()
        cameraCtrl = null
        super.onDestroy()
    }

    override fun onKeyUp(keyCode: Int, msg: KeyEvent?): Boolean {
        if (redirectToSplash) {
            return super.onKeyUp(keyCode, msg)
        }

        if (cameraCtrl == null) {
            return super.onKeyUp(keyCode, msg)
        }
        return super.onKeyUp(keyCode, msg)
    }

    override fun handleBackPress() {
        // Back is ignored while paused.
        if (isPaused()) return

        if (redirectToSplash) {
            super.handleBackPress()
            return
        }

        val ctrl = cameraCtrl
        if (ctrl == null) {
            super.handleBackPress()
            return
        }

        // When the controller disallows back, the press is swallowed.
        if (ctrl.isBackAllowed()) {
            super.handleBackPress()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (redirectToSplash) {
            super.onActivityResult(requestCode, resultCode, data)
            return
        }

        Log.verbose(TAG, "onActivityResult requestCode:$requestCode resultCode:$resultCode data:$data")
        super.onActivityResult(requestCode, resultCode, data)
        // 999 is the request code used in launchGpuBenchmarkIfNeeded. Any result other than
        // RESULT_OK, including cancel, ends the activity through the same path as the controller's
        // finish.
        if (requestCode == 999) {
            if (resultCode != RESULT_OK) {
                ctrlListener.onFinish()
            }
        }
    }

    private val ctrlListener = object : AiBaCameraCtrl.Listener {
        override fun onFinish() {
            // Disarms the guard armed in onCreate before deciding whether to finish.
            disarmGuard()
            // finish only runs when ActivityGuard lets it pass.
            if (ActivityGuard.of(this@AiBaCameraActivity).pass()) {
                finish()
            }
        }
    }

    private fun launchGpuBenchmarkIfNeeded(): Boolean {
        if (QuickLaunchPreferenceHelper.isLaunchSuppressed())
            // Returning false tells onResume to open the camera directly.
            return false

        startActivityForResult(
            Intent(applicationContext, GpuBenchmarkActivity::class.java)
                .putExtra(
                    "TRIGGER_SOURCE",
                    GpuBenchmarkActivity.Source.CAMERA.ordinal
                ),
            999
        )

        return true
    }

    private fun runAfterPermission(callback: Runnable?) {
        val request = createPermissionHelper().build()
        request.requestPermissions()
            .subscribe(object : PermissionRequest.GrantCallback(request) {
                @Throws(Exception::class)
                override fun onGranted() {
                    // Runs only on grant, before the optional follow-up action; errors from the
                    // request go to the shared error consumer.
                    CameraCtrl.handlePermissionResult(this@AiBaCameraActivity, request)
                    if (callback != null) {
                        callback.run()
                    }
                }
            }, RxSchedulers.ERROR_CONSUMER)
    }

    private fun createPermissionHelper(): PermissionRequest.Builder {
        // Builds the request from CameraCtrl's required and optional permission lists, with
        // R.string.permission_camera_fail as the dialog message.
        return PermissionHelper.buildPermissionDialog(this, R.string.permission_camera_fail)
            .requiredPermissions(CameraCtrl.getRequiredPermissions())
            .optionalPermissions(CameraCtrl.getOptionalPermissions())
            .activityClass(PromotionWebViewerActivity::class.java)
    }

    companion object {
        private const val TAG = "AiBaCameraActivity"
    }
}
