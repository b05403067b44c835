/*
 * Lets the user apply a look chosen in the try-look list to the photo open in the edit screen.
 * applyLook3 maps the id to its downloaded id and loads the look on an IO thread. A session opened
 * first is closed by doFinally once that load ends. The loaded look then goes through a makeup
 * download, preparation of the original look, and a Stylist request. The result is recorded as the
 * applied look and passed to the host EditViewActivity, unless the adapter's current item changed
 * in the meantime.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode

import android.app.Activity
import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.pf.common.concurrent.FutureChain
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.Log
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.MakeupDownloadHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LookApplyHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LookConfigHolder
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.Single

class AiBaTryLookEditAdapter(
    activity: Activity,
    items: List<AiBaTryLookAdapter.LookItem>
) : AiBaTryLookAdapter(activity, items) {

    /**
     * The cast runs on every read and throws ClassCastException if the adapter's activity is not
     * an EditViewActivity.
     */
    val editViewActivity: EditViewActivity
        get() = getActivity() as EditViewActivity

    fun applyLook3(activity: Activity, lookId: String) {
        val downloadedLookId = LookConfigHolder.holder.getDownloadedLookId(lookId)
        Log.logDebug(TAG, "apply look with downloadedLookId: $downloadedLookId")
        // Only BaseFragmentActivity offers createSession and addDisposable, so any other activity
        // makes this call do nothing.
        if (activity !is BaseFragmentActivity) {
            return
        }
        val sessionManager = activity.createSession(0L, 0)
        // The subscription is registered with the activity through addDisposable, and errors from
        // loading the look go to RxSchedulers.ERROR_HANDLER instead of the chain below.
        activity.addDisposable(Single.wrap(PanelDataCenter.getLookAsync(downloadedLookId))
            .subscribeOn(Schedulers.io())
            .doFinally(sessionManager::close)
            .subscribe(Consumer {
                // Each step waits on the previous future: the makeup download finishes, then the
                // original look is prepared from the downloaded look's guid.
                FutureChain.from(MakeupDownloadHelper.downloadMakeup(it))
                    .thenAsync(AsyncFunction { LookApplyHelper.prepareOriginalLook(it?.guid) })
                    .thenAsync(AsyncFunction { dataEditCenter ->
                        // Only apply when the look is still the selected one
                        if (getCurrentItem().lookId == lookId) {
                            // The caller's lookId, not downloadedLookId, is what the task info
                            // records as the look guid.
                            val newSetting = LookApplyHelper.prepareAnalyzedSetting(dataEditCenter)
                            val info = BeautifierTaskInfo.builder().withBeautify().lookGuid(lookId).withHistory().build()
                            val request = Stylist.LookStyle.Builder(newSetting, info).build()
                            Stylist.getInstance().applyRequest(request)
                        } else {
                            // Returning a cancelled future stops the chain without sending any
                            // request to Stylist.
                            Futures.immediateCancelledFuture<BeautifierTaskInfo>()
                        }
                    })
                    .subscribe(object : FutureCallback<BeautifierTaskInfo?> {
                        override fun onSuccess(result: BeautifierTaskInfo?) {
                            // A null result skips both recording the applied id and notifying the
                            // activity.
                            result?.let {
                                LookConfigHolder.holder.setAppliedLookId(lookId)
                                editViewActivity.onLookApplied(it)
                            }
                        }

                        override fun onFailure(t: Throwable) {
                            // Failures, including the cancel above, are only logged, and the
                            // applied look id stays as it was.
                            Log.e(TAG, "apply look failed", t)
                        }
                    })
            }, RxSchedulers.ERROR_HANDLER))
    }

    companion object {
        private const val TAG = "AiBaTryLookEditAdapter"
    }
}
