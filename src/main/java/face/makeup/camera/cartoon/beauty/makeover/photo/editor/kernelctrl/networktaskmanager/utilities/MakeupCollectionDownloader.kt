/*
 * Downloads a collection of makeup and template guids, loads its sku guids, and then records the
 * results in the panel data store, all as one Rx Single. download() zips two downloadGuids
 * streams: makeup guids replace existing items and template guids do not. It then runs the
 * deferred action of each task this instance started and clears any user-made look with a
 * downloaded guid. Next it loads the sku guids, and finally processDownloadResult unmarks the
 * deleted items and sets isComplete. The downloadHandles list, the handles set and the cancelled
 * flag are shared between these stages and cancel(), which stops the tasks and makes the next
 * stage check throw a CancellationException.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities

import android.support.v4.util.Pair

import com.google.common.collect.Lists
import com.pf.common.network.DownloadTask
import com.pf.common.network.DownloadKey
import com.pf.common.network.DownloadReport
import com.pf.common.network.DownloadStatus
import com.pf.common.network.DownloadTasks
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.Singles
import com.pf.common.utility.CollectionUtils
import com.pf.ymk.model.YMKPrimitiveData

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuRequestOptions
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateBuilder
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache

import io.reactivex.Scheduler
import io.reactivex.Single
import io.reactivex.functions.BiFunction
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArraySet

class MakeupCollectionDownloader private constructor(builder: Builder) {
    /**
     * These fields hold the Builder's own list objects rather than copies, so guids added to the
     * Builder after build() are still seen by download().
     */
    private val makeupGuids: List<String> = builder.makeupGuids
    private val templateGuids: List<String> = builder.templateGuids
    private val skuGuids: List<String> = builder.skuGuids
    private val priority: NetworkTaskManager.TaskPriority = builder.priority
    private val allowCache: Boolean = builder.allowCache
    /**
     * Deferred actions for tasks that this instance started itself; they run in the zip step only
     * after both guid lists have downloaded.
     */
    private val downloadHandles: ArrayList<MakeupDownloadHelper.Action> = Lists.newArrayList()
    /**
     * Every task this instance waits on, whether reused or newly started; cancel() walks this set.
     */
    private val handles = CopyOnWriteArraySet<DownloadTask>()

    /**
     * Written by cancel() and read by stages that run on other scheduler threads, hence volatile.
     */
    @Volatile
    private var cancelled: Boolean = false

    /** Set once the whole download, its saving and the sku step have finished. */
    @Volatile
    var isComplete: Boolean = false
        private set

    /**
     * Each with* call appends to the list, so two calls add both batches and duplicate guids are
     * kept.
     */
    class Builder {
        val makeupGuids: MutableList<String> = ArrayList()
        val templateGuids: MutableList<String> = ArrayList()
        val skuGuids: MutableList<String> = ArrayList()
        var priority: NetworkTaskManager.TaskPriority = NetworkTaskManager.TaskPriority.NORMAL
            private set
        private var allowCacheFlag: Boolean = false

        val allowCache: Boolean
            get() = allowCacheFlag

        fun withMakeupGuids(makeupGuids: List<String>): Builder {
            this.makeupGuids.addAll(makeupGuids)
            return this
        }

        fun withTemplateGuids(templateGuids: List<String>): Builder {
            this.templateGuids.addAll(templateGuids)
            return this
        }

        fun withSkuGuids(skuGuids: List<String>): Builder {
            this.skuGuids.addAll(skuGuids)
            return this
        }

        fun build(): MakeupCollectionDownloader {
            return MakeupCollectionDownloader(this)
        }
    }

    /**
     * Fails at once only when all three guid lists are empty; with only sku guids given, both
     * download branches yield empty lists and the sku step still runs.
     */
    fun download(progressCallback: Consumer<in DownloadStatus.Progress>?, downloadScheduler: Scheduler?): Single<DownloadResult> {
        if (CollectionUtils.isEmpty(makeupGuids) && CollectionUtils.isEmpty(templateGuids) && CollectionUtils.isEmpty(skuGuids)) {
            return Single.error<DownloadResult>(IllegalArgumentException("guid is empty"))
        }

        // The zip waits for both lists, and an error in either fails the whole Single; the
        // combined list has the makeup items first, then the template items.
        val singles = Single.zip(
            downloadGuids(makeupGuids, true, progressCallback, downloadScheduler),
            downloadGuids(templateGuids, false, progressCallback, downloadScheduler),
            BiFunction<List<DownloadItemInfo>, List<DownloadItemInfo>, List<DownloadItemInfo>> { itemInfos1, itemInfos2 ->


                if (cancelled) {
                    throw CancellationException()
                }
                // Process all downloaded result
                for (downloadHandle in downloadHandles) {
                    // Tasks are started with insert-on-finish off, so their actions run here,
                    // once, after every download in both batches has finished.
                    downloadHandle.execute()
                }
                val itemInfos: MutableList<DownloadItemInfo> = itemInfos1.toMutableList()
                itemInfos += itemInfos2
                //更新下载数据后删除涉及到的自制滤镜
                for (itemInfo in itemInfos) {
                    val guid = itemInfo.guid
                    // A downloaded guid that currently names a user-made look has that look
                    // cleaned, so the downloaded data takes its place.
                    if (PanelDataCenter.getLookType(guid) == PanelDataCenter.LookType.USERMADE) {
                        TemplateBuilder.cleanUserMadeLook(guid)
                    }
                }
                itemInfos
            }).flatMap{ downloadedItemInfos ->
                if (cancelled) {
                    throw CancellationException()
                }
                // Pairs the downloaded items with the loaded sku guids, so the final step receives
                // both.
                loadSkuGuids().flatMap{ skuIds ->
                    Single.just(Pair.create(downloadedItemInfos, skuIds))
                }

            }.flatMap{ downloadedItemInfosAndSkuGuids ->
                if (cancelled) {
                    throw CancellationException()
                }
                // isComplete is set only after the unmark step finishes, so it stays false on
                // every error or cancellation path.
                processDownloadResult(downloadedItemInfosAndSkuGuids).map{ downloadedItemInfos ->
                    isComplete = true
                    // Failures reach the subscriber as errors, so any result that is emitted
                    // carries true.
                    DownloadResult(downloadedItemInfos, true)//Always true
                }
            }
        return singles
    }

    /**
     * Cancels every registered task and sets the flag if at least one accepted. With three handles
     * returning false, true, false, processing becomes true and cancelled is set. With no handles
     * yet, or none that accept, the flag keeps its old value, which is also what is returned.
     */
    fun cancel() : Boolean {
        var processing = false
        synchronized(this) {
            for (handle in handles) {
                // handle.cancel() is evaluated before "|| processing", so each handle is still
                // cancelled after an earlier one has returned true.
                if (handle.cancel() || processing) {
                    processing = true
                }
            }
            if (processing) {
                cancelled = true
            }
        }
        return cancelled
    }

    /**
     * For each item, its guid goes into the look, palette or pattern list when some process result
     * holds an info with that guid, compared without case. A guid can land in several lists, and
     * more than once when several results match.
     */
    private fun processDownloadResult(pair: Pair<List<DownloadItemInfo>, List<String>>): Single<List<DownloadItemInfo>> {
        val itemInfoList = pair.first
        val sku = pair.second

        val lookGuidList = ArrayList<String>()
        val paletteGuidList = ArrayList<String>()
        val patternGuidList = ArrayList<String>()
        // pair.first is a platform-typed field of the support Pair, hence the null guard.
        if (itemInfoList != null) {
            for (itemInfo in itemInfoList) {
                val guid = itemInfo.guid
                for (result in itemInfo.processResults) {
                    if (result.lookInfos.any { guid.equals(it.guid, ignoreCase = true) }) {
                        lookGuidList.add(guid)
                    }
                    if (result.paletteInfos.any { guid.equals(it.guid, ignoreCase = true) }) {
                        paletteGuidList.add(guid)
                    }
                    if (result.patternInfos.any { guid.equals(it.guid, ignoreCase = true) }) {
                        patternGuidList.add(guid)
                    }
                }
            }
        }
        // Emits the same item list once the asynchronous unmark completes; an unmark error becomes
        // the Single's error.
        return PanelDataCenter.unmarkDeletedItemsAsync(lookGuidList, paletteGuidList, patternGuidList, sku)
            .toSingleDefault(itemInfoList)
    }

    /**
     * replaceExisting is passed only to tasks started here; a reused task keeps the settings it
     * was started with.
     */
    private fun downloadGuids(guids: List<String>,
                              replaceExisting: Boolean,
                              progressCallback: Consumer<in DownloadStatus.Progress>?,
                              downloadScheduler: Scheduler?): Single<List<DownloadItemInfo>> {
        // An empty list still yields an empty result so the zip in download() can complete.
        if (CollectionUtils.isEmpty(guids)) {
            // Return empty
            return Single.just(emptyList())
        }
        // The whole batch fails if the metadata response is empty or if any entry has
        // versionStatus 2, so no task is started for any of its guids.
        return NetworkCache.MetadataFetcher(guids, false, true).setPriority(priority).toSingle().observeOn(Schedulers.computation()).map{ makeupMetadataList ->
                if (makeupMetadataList.size <= 0) {
                    throw YMKNetworkAPI.TemplateNotFoundException("downloadGuids response size is zero")
                }
                for (makeupMetadata in makeupMetadataList) {
                    if (makeupMetadata.versionStatus == 2) {
                        throw YMKNetworkAPI.TemplateVersionTooLowException()
                    }
                }
                makeupMetadataList
            }.map{ makeupMetadataList ->
                val singleList = ArrayList<Single<DownloadItemInfo>>()
                for (makeupMetadata in makeupMetadataList) {
                    lateinit var downloadHandle: DownloadTask
                    // This uses the same lock as cancel(), so once cancel() has set the flag no
                    // further task is started or registered.
                    synchronized(this@MakeupCollectionDownloader) {
                        if (cancelled) {
                            throw CancellationException()
                        }
                        // A running task with the same guid key is shared rather than duplicated;
                        // it gets no deferred action here, so that step is left to whoever started
                        // it.
                        val existingHandle = DownloadTasks.find(DownloadKey.Guid.create(makeupMetadata.guid))
                        if (existingHandle != null) {
                            downloadHandle = existingHandle
                        } else {
                            // Not duplicate task
                            downloadHandle = MakeupDownloadHelper.MakeupDownloadBuilder
                                .fromMetadata(makeupMetadata)
                                .setPriority(priority)
                                .setDownloadKey(DownloadKey.Guid.create(makeupMetadata.guid))
                                .setReplaceExisting(replaceExisting)
                                .setTemplateGuid(makeupMetadata.guid)
                                .setAllowCache(allowCache)
                                .setInsertOnFinish(false)
                                .setSourceType(YMKPrimitiveData.SourceType.MAKEUP_COLLECTION)
                                .start()
                            downloadHandles += MakeupDownloadHelper.DownloadActionStub((downloadHandle as MakeupDownloadHelper.MakeupDownloadTask))
                        }
                        handles.add(downloadHandle)
                    }

                    // The guid is read back from the completion report's key, and each finished
                    // task becomes one DownloadItemInfo.
                    val single = downloadHandle.toSingle(progressCallback, downloadScheduler).observeOn(Schedulers.computation()).map { t ->
                        val guid = (t.key as DownloadKey.Guid).guid
                        // A group task contributes one process result per template it contains; a
                        // single task contributes exactly one.
                        if (downloadHandle is MakeupDownloadHelper.GroupDownloadTask) {
                            DownloadItemInfo(guid,
                                (downloadHandle as MakeupDownloadHelper.GroupDownloadTask).templates.map { it.toProcessResult() },
                                t)
                        } else {
                            DownloadItemInfo(guid, listOf((downloadHandle as MakeupDownloadHelper.MakeupDownloadTask).template.toProcessResult()), t)
                        }
                    }
                    singleList.add(single)
                }
                singleList
            }.flatMap{ singleList ->
                Singles.successfulAsList(singleList)
            }
    }

    /**
     * Starts one sku request per guid and combines their results in order into one Single.
     */
    private fun loadSkuGuids(): Single<List<String>> {
        if (CollectionUtils.isEmpty(skuGuids)) {
            // Return empty
            return Single.just(emptyList())
        }
        val loadSkuSingles = mutableListOf<Single<String>>()
        for (skuGuid in skuGuids) {
            loadSkuSingles += loadSku(skuGuid)
        }
        return Singles.successfulAsList(loadSkuSingles)
    }

    /**
     * Uses HIGH priority whatever the builder's priority is, and asks for a refreshed, cacheable
     * result that includes the secret.
     */
    private fun loadSku(skuGuid: String): Single<String> {
        val requestInfo = SkuRequestOptions.Builder()
            .setPriority(NetworkTaskManager.TaskPriority.HIGH)
            .setRefresh(true)
            .setCacheable(true)
            .setIncludeSecret(true)
            .setType("MAKEUP_COLLECTION")
            .build()

        // Takes only the first emission; if the stream ends without one, firstOrError fails with
        // NoSuchElementException.
        return SkuManager3.getInstance().downloadSkus(requestInfo, skuGuid)
            .map{taskResult -> taskResult.get() }
            .firstOrError()
            .observeOn(Schedulers.computation())
    }

    /**
     * The final output of download(): the item list passed through the unmark step.
     */
    class DownloadResult(val downloadItemInfos: List<DownloadItemInfo>, val isSuccess: Boolean)

    /**
     * Per-guid outcome: the guid from the report key, its process results and the completion
     * report.
     */
    class DownloadItemInfo {
        val guid: String
        val processResults: List<TemplateUtils.ProcessResult>
        val completeReport: DownloadReport.Complete

        constructor(guid: String, processResults: List<TemplateUtils.ProcessResult>, completeReport: DownloadReport.Complete) {
            this.guid = guid
            this.processResults = processResults
            this.completeReport = completeReport
        }
    }
}
