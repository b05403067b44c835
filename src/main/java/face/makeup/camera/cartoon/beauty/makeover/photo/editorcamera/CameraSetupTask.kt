/*
 * Sets up camera parameters for the given size and, once the camera is ready and the view is laid
 * out or five seconds pass, applies default live makeup settings on the controller's handler. run
 * marks the parameters ready, subscribes to readiness, toggles the setup-pending flag and notifies
 * the setup listener; an exception at any step is logged and the later steps are skipped. The
 * subscription is stored on the controller, and its finally step closes the setup condition.
 * PostLayoutConsumer and PostLayoutRunnable carry the trigger back to runSetup.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera

import com.pf.common.utility.Log
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.abtest.ABTestController
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.internal.functions.Functions
import java.util.concurrent.TimeUnit

class CameraSetupTask(
    private val ctrl: AiBaCameraCtrl,
    private val width: Int,
    private val height: Int) : Runnable
{
    override fun run()
    {
        try
        {
            ctrl.setupCameraParameters(width, height)
            ctrl.setParametersReady(true)
            subscribeReady()
            resetFlags()
            ctrl.setupListener().onSetupFinished()
        }
        catch (e: Exception)
        {
            Log.e("AiBaCameraCtrl", "setupCameraParameters error: ", e)
        }
    }

    internal fun runSetup()
    {
        applyFilterDefaults()
    }

    private fun resetFlags()
    {
        ctrl.setSetupPending(true)
        ctrl.setSetupPending(false)
    }

    /**
     * Apply the default live makeup settings
     */
    private fun applyFilterDefaults()
    {
        ctrl.liveMakeup().settings().setFeatures(true, true, true, true)
        ctrl.liveMakeup().settings().setIntensity(50)

        // Skin care is turned on here only when the intro will not run, for example when the
        // stored preference is false or the A/B test disables the intro.
        val isSkinCareEnableIntro = PreferenceHelper.getPreferences().getBoolean("FIRST_ENTER_SKIN_CARE", true) && ABTestController.isSkinCareIntroEnabled()
        if (!isSkinCareEnableIntro)
        {
            ctrl.liveMakeup().settings().setSkinCareEnabled(true)
        }
    }

    /**
     * Emits when the camera view has been laid out or after 5 seconds.
     */
    private fun createLayoutTrigger(): ObservableSource<Any>
    {
        val timeoutFilter = Observable.timer(5, TimeUnit.SECONDS)
        return Observable.merge<Any>(timeoutFilter, ctrl.onCameraViewLaidOut)
    }

    /**
     * Applies the makeup defaults once the camera is ready and the layout trigger has fired.
     */
    private fun subscribeReady()
    {
        // take(1) applies the defaults at most once, and doFinally runs on completion, error or
        // disposal.
        val disposable = Observable.combineLatest(ctrl.cameraReadySignal(), createLayoutTrigger(), FirstValueCombiner())
            .take(1L)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally(CompleteCloseAction(ctrl))
            .subscribe(PostLayoutConsumer(ctrl, this),
               Functions.emptyConsumer())

        ctrl.setSetupDisposable(disposable)
    }
}
