/*
 * Lets a panel of premium look collections react to a "try this collection" intent by selecting,
 * downloading or preparing the requested look, then refreshing the pager and marking it as the
 * target look. processIntent hands the intent to handleApplyLookIntent, which builds one of two
 * RxJava chains from URI query parameters: one keyed by a collection guid, one by a direct
 * download URL. Both chains end on the main thread, where a ready look becomes targetLook and the
 * pager is refreshed. A failure in either chain, or in the synchronous parsing, leads to
 * showNetworkErrorDialog. The download session kept in downloadTask is shared with onBackPressed,
 * which cancels it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View

import com.pf.common.network.DownloadStatus
import com.pf.common.network.DownloadTask
import com.pf.common.restart.RestartService
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.ErrorConsumers
import com.pf.common.utility.ActivityGuard
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.MakeupSpecManager
import com.pf.ymk.model.YMKPrimitiveData

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.CollectionDownloader
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPWebStoreHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.PayloadListResponse
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.MakeupDownloadHelper

import io.reactivex.Single
import io.reactivex.SingleSource
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.functions.Predicate
import io.reactivex.internal.functions.Functions

import w.dialogs.AlertDialog

class PremiumLookEffectPanel : LookEffectPanel() {

    private val TAG = "PremiumLookEffectPanel"
    private var viewCache: HashMap<Any, Any>? = null
    private var downloadTask: MakeupDownloadHelper.DownloadSession? = null

    override fun isMakeupCollection(): Boolean {
        return true
    }

    /**
     * When a non-default look mode is active, the look in use becomes the target only if
     * findCollectionGuid resolves a collection for its guid; otherwise any previous target is
     * cleared to null.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        if (MakeupSpecManager.getInstance().getLookMode() != "default_original_looks") {
            val look = MakeupSpecManager.getInstance().getUsingLook()
            val intent = look.getGuid()
            val collectionGuid = findCollectionGuid(intent)
            if (collectionGuid != null) {
                targetLook = TargetLook(intent, collectionGuid, false)
            } else {
                targetLook = null
            }
        }
    }

    override fun getMoreClickListener(): View.OnClickListener {
        return View.OnClickListener {
            // camera is force-unwrapped here, so a click while camera is null throws before the
            // store opens.
            YMKLiveCamEvent(
                YMKLiveCamEvent.Operation.MORE_PREMIUM,
                camera!!.getLiveCamMode(),
                camera!!.getLiveCamType()
            ).send()
            if (activity != null) {
                ActivityNavigator.openWebStore(
                    activity,
                    IAPWebStoreHelper.getStoreBaseUrl(true),
                    "Live"
                )
            }
        }
    }

    override fun processIntent() {
        // The intent handler gets the first chance; the superclass handling runs only when it
        // reports the intent as not consumed.
        val intent = activity!!.getIntent()
        if (!handleApplyLookIntent(intent)) {
            super.processIntent()
        }
    }

    override fun onBackPressed(): Boolean {
        // Cancels any download started by the download-URL branch of handleApplyLookIntent before
        // normal back handling runs.
        if (downloadTask != null) {
            downloadTask!!.cancelAll()
        }
        return super.onBackPressed()
    }

    /**
     * Returns true once a look has been applied or an async chain has been started, and false for
     * a missing or empty extra or any synchronous failure.
     */
    private fun handleApplyLookIntent(intent: Intent?): Boolean {
        Log.debug(TAG, "[handleDownloadLooksAndUseTemplate]")
        if (intent == null || intent.getExtras() == null) {
            return false
        }
        val bundle = intent.getExtras()!!
        val string = bundle.getString("TRY_MAKEUP_COLLECTION", "")
        // The extra is removed before parsing, so a later processIntent call on the same intent
        // reads an empty string and returns false.
        intent.removeExtra("TRY_MAKEUP_COLLECTION")
        return if (TextUtils.isEmpty(string)) {
            false
        } else try {
            val parse = Uri.parse(string)
            val queryParameter = parse.getQueryParameter("guid")
            val queryParameter2 = parse.getQueryParameter("LkGuid")
            if (!TextUtils.isEmpty(queryParameter)) {
                // The guid branch looks up "guid" in the pager; when it is found, the target is
                // applied at once and the third TargetLook argument is false because the index is
                // not -1.
                val indexOfLook = lookPager!!.indexOfLook(queryParameter)
                if (-1 != indexOfLook) {
                    targetLook = TargetLook(queryParameter2, queryParameter, indexOfLook == -1)
                    targetLookRunnable!!.run()
                } else {
                    // getUnitSet supplies the BusySession that CloseEditorAction closes in
                    // doFinally, whether the chain succeeds, fails or finds no local look.
                    val ref = getUnitSet()
                    // If LocalCollectionFilter rejects the look, the Maybe completes empty, so
                    // neither targetLook nor the pager refresh is touched.
                    addDisposable(CollectionDownloader.checkPanelReady(queryParameter!!)
                        .flatMap(CollectionGuidResolver(queryParameter))
                        .filter(LocalCollectionFilter(queryParameter2))
                        .flatMapSingle(CollectionReadyMapper(queryParameter2))
                        .observeOn(AndroidSchedulers.mainThread()).doFinally(CloseEditorAction(ref))
                        .subscribe(Consumer<Boolean> { isReady ->
                            if (isReady!!) {
                                val index = lookPager!!.indexOfLook(queryParameter2)
                                // The third argument is true when the pager does not yet list the
                                // look, for example before the refresh below has loaded a newly
                                // downloaded collection.
                                targetLook = TargetLook(queryParameter2, queryParameter, index == -1)
                            }
                            if (lookPager != null) {
                                addDisposable(lookPager!!.refresh().subscribe(Functions.EMPTY_ACTION, ErrorConsumers.DEFAULT))
                            }
                        }, Consumer<Throwable> { showNetworkErrorDialog() })
                    )
                }
            } else {
                // Without a "guid", both "DlUrl" and "LkGuid" are required; a missing one throws
                // IllegalArgumentException, which the catch below turns into an error dialog and a
                // false result.
                val queryParameter3 = parse.getQueryParameter("DlUrl")
                if (queryParameter3 == null || queryParameter2 == null) {
                    throw IllegalArgumentException()
                }
                this.downloadTask = MakeupDownloadHelper.DownloadSessionBuilder.forUrl(
                    queryParameter3,
                    queryParameter2
                )
                    .setPriority(NetworkTaskManager.TaskPriority.HIGH)
                    .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_PREMIUM)
                    .build()
                if (downloadTask != null) {
                    addDisposable(PanelDataCenter.getLookAsync(queryParameter2)
                        .flatMap(Function<YMKPrimitiveData.PrimitiveKind, Single<String>> {
                            // When the stored look is neither premium nor an original look, it is
                            // removed and its guid is passed on without downloading; otherwise the
                            // download session runs and emits the guid.
                            if (!PanelDataCenter.getPremiumGuid(it) && !PanelDataCenter.isOriginalLookId(
                                    it.getGuid()
                                )
                            ) {
                                PanelDataCenter.removeLooks(listOf(queryParameter2))
                                Single.just(queryParameter2)
                            } else {
                                downloadTask!!.download(true)
                            }
                        })
                        .flatMap(CollectionLoader(queryParameter2)).filter(
                            LocalCollectionFilterTwo(queryParameter2)).flatMapSingle(
                            CollectionReadyChecker(queryParameter2))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(Consumer<Boolean> { isReady ->
                            if (isReady!!) {
                                val index = lookPager!!.indexOfLook(queryParameter2)
                                // queryParameter is empty or null in this branch, so the target
                                // carries only the look guid as a usable identifier.
                                targetLook = TargetLook(queryParameter2, queryParameter, index == -1)
                            }
                            if (lookPager != null) {
                                addDisposable(lookPager!!.refresh().subscribe(Functions.EMPTY_ACTION, ErrorConsumers.DEFAULT))
                            }
                        }, Consumer<Throwable> { showNetworkErrorDialog() })
                    )
                }
            }
            true
        } catch (th: Throwable) {
            Log.e(TAG, "handleDownloadMakeupCollectionAndUse error", th)
            showNetworkErrorDialog()
            false
        }

    }

    fun clearViewCache() {
        if (this.viewCache != null) {
            viewCache!!.clear()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    /**
     * Maps the result of checkPanelReady to the collection guid: a true result passes the guid
     * straight on, and a false one first fetches the payload list and waits for its download.
     */
    internal class CollectionGuidResolver(private val collectionGuid: String) : Function<Boolean, SingleSource<String>> {

        override fun apply(isOnline: Boolean): SingleSource<String> {
            return if (isOnline) {
                Single.just(collectionGuid)
            } else {
                NetworkCache.PayloadListTask(listOf(collectionGuid)).build()
                    .flatMap(PayloadItemsMapper.instance)
                    .map(
                        Function { collectionGuid })
            }
        }

        internal class PayloadItemsMapper : Function<PayloadListResponse, Single<DownloadStatus.Result>> {

            override fun apply(payloadItems: PayloadListResponse): Single<DownloadStatus.Result> {
                // Only the first payload of the response is downloaded; an empty result list
                // throws here and reaches the subscriber's error dialog.
                return CollectionDownloader.createDownload(payloadItems.getResult().get(0).payload).observeResults()
            }

            companion object {
                val instance = PayloadItemsMapper()
            }
        }
    }

    /**
     * The tested value is ignored; the check is whether PanelDataCenter holds the look guid
     * captured at construction.
     */
    internal class LocalCollectionFilter(private val collectionGuid: String?) : Predicate<String> {

        @Throws(Exception::class)
        override fun test(guid: String): Boolean {
            return PanelDataCenter.hasLook(collectionGuid)
        }
    }

    /**
     * Emits whether the captured look guid is live-supported, which the subscriber reads as
     * isReady.
     */
    internal class CollectionReadyMapper(private val collectionGuid: String?) : Function<String, Single<Boolean>> {

        @Throws(Exception::class)
        override fun apply(guid: String): Single<Boolean> {
            return PanelDataCenter.isLiveSupportedAsync(collectionGuid)
        }
    }

    /**
     * Completes the support-mode update for the captured look, then passes the incoming guid on
     * unchanged.
     */
    internal class CollectionLoader(private val collectionGuid: String) : Function<String, Single<String>> {

        @Throws(Exception::class)
        override fun apply(guid: String): Single<String> {
            return PanelDataCenter.updateLookSupportMode(collectionGuid, "").toSingleDefault(guid)
        }
    }

    /**
     * Same check as LocalCollectionFilter, used in the download-URL chain with a non-null guid.
     */
    internal class LocalCollectionFilterTwo(private val collectionGuid: String) : Predicate<String> {

        @Throws(Exception::class)
        override fun test(guid: String): Boolean {
            return PanelDataCenter.hasLook(collectionGuid)
        }
    }

    internal class CollectionReadyChecker(private val collectionGuid: String) : Function<String, Single<Boolean>> {

        @Throws(Exception::class)
        override fun apply(guid: String): Single<Boolean> {
            return PanelDataCenter.isLiveSupportedAsync(collectionGuid)
        }
    }

    /**
     * Used from doFinally so the busy session is closed on success, error, empty completion and
     * disposal alike.
     */
    internal class CloseEditorAction(private val session: BusySession) : Action {

        @Throws(Exception::class)
        override fun run() {
            session.close()
        }
    }

    private fun showNetworkErrorDialog() {
        val activity = getActivity()
        // The dialog is shown only while the activity is alive, and aliveness is checked again
        // when OK is tapped, because the activity may have finished while the dialog was open.
        if (ActivityGuard.isAlive(activity)) {
            AlertDialog.Builder(activity!!).applyDefaultStyle()
                .setMessage(R.string.network_not_available)
                .setPositiveButton(
                    R.string.dialog_Ok
                ) { dialogInterface, i ->
                    if (ActivityGuard.isAlive(getActivity())) {
                        // Confirming restarts through RestartService with the same network message
                        // rather than just dismissing the dialog.
                        RestartService.restartWithMessage(getActivity()!!, R.string.network_not_available)
                    }
                }
                .show()
        }
    }
}
