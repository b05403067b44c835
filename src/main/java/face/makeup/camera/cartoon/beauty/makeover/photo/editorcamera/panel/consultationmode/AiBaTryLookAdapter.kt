/*
 * Shows looks in a RecyclerView list, each row with a thumbnail, a percent label and a download
 * progress bar, and fetches and applies those looks on the camera. fetchLook resolves the stored
 * id for a look and asks PanelDataCenter for it. Only when the look has a premium guid or an
 * original look id does it call downloadLook. downloadLook sends progress to a
 * DownloadProgressListener and records a look-id mapping once the package is parsed. applyLook
 * later reads that mapping, downloads the makeup and applies the look, but only if the look is
 * still the current item. RecyclerProgressListener finds its row by lookId on each update, so
 * progress follows the row if its position changes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemTrigger
import android.annotation.SuppressLint
import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.pf.common.concurrent.FluentFuture
import com.pf.common.network.NetworkTaskManager
import com.pf.common.rx.RxSchedulers
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.MakeupDownloadHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LookConfigHolder
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.SimpleCameraCtrl
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging.LookEffectPanel
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference

/**
 * The ViewType list passed to the superclass supplies the view holder factories; LOOK is its only
 * entry.
 */
open class AiBaTryLookAdapter(
    activity: Activity,
    items: List<LookItem>
) : ItemListAdapter<AiBaTryLookAdapter.LookItem, AiBaTryLookAdapter.LookViewHolder>(
    activity,
    ViewType.values().asList()
) {
    init {
        // Fills the adapter with the given looks during construction, so the list is populated
        // before the first bind.
        replaceItems(items)
    }

    /**
     * Every field defaults to an empty string or 0, so an item built with no arguments still binds
     * without nulls.
     */
    class LookItem(
        val lookId: String = "",
        val imageUrl: String = "",
        val percent: Int = 0,
        val zipUrl: String = "") : ItemListAdapter.ListItem

    /**
     * Every row uses the LOOK ordinal, which indexes the ViewType list given to the superclass.
     */
    override fun getItemViewType(position: Int) = ViewType.LOOK.ordinal

    override fun onBindViewHolder(holder: LookViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // The activated and selected states both follow selectedPosition, so the row layout can
        // style the chosen look from either state.
        holder.itemView.isActivated = (position == selectedPosition)
        holder.itemView.isSelected = (position == selectedPosition)
        holder.bind(getItem2(position))
    }

    enum class ViewType : RecyclerAdapter.ViewTypeFactory<LookViewHolder> {
        LOOK {
            override fun createViewHolder(inflater: LayoutInflater, parent: ViewGroup?): LookViewHolder {
                // Inflates from the parent's context rather than the given inflater
                val itemView = LayoutInflater.from(parent?.context)
                    .inflate(R.layout.item_ai_ba_try_look, parent, false)
                return LookViewHolder(itemView)
            }
        }
    }

    class LookViewHolder(itemView: View) : ItemTrigger.TriggerEvent(itemView) {
        private val thumbnail: ImageView = itemView.findViewById(R.id.similarLookImage)
        private val percentText: TextView = itemView.findViewById(R.id.similarPercentText)
        private val progressContainer: View = itemView.findViewById(R.id.progressBarContainer)
        private val progressBar: ProgressBar = itemView.findViewById(R.id.progressBar)

        fun setupClickListener(position: Int) {
            itemView.setOnClickListener {
                // Clicks are ignored while getBoundPosition() is negative.
                if (getBoundPosition() < 0) {
                    return@setOnClickListener
                }
                itemView.isActivated
            }
        }

        @SuppressLint("SetTextI18n")
        fun bind(item: LookItem) {
            // Holders are recycled, so the progress left from another look's download is cleared
            // before the new item is shown.
            resetProgress()
            Glide.with(thumbnail)
                .load(item.imageUrl)
                .apply(
                    RequestOptions()
                        .placeholder(R.drawable.store_natural_default)
                )
                .into(thumbnail)
            // A percent of 85 is shown as "85%"; the value is not clamped or localized.
            percentText.text = "${item.percent}%"
        }

        fun setProgressVisible(visible: Boolean) {
            progressContainer.visibility = if (visible) View.VISIBLE else View.GONE
        }

        /**
         * Values outside 0..100 are ignored. The first valid value also makes the progress
         * container visible, so no separate show call is needed.
         */
        fun setProgress(progress: Int) {
            if (progress in 0..100) {
                if (progressContainer.visibility != View.VISIBLE) {
                    setProgressVisible(true)
                }
                progressBar.progress = progress
            }
        }

        private fun resetProgress() {
            setProgressVisible(false)
            progressBar.progress = 0
        }

    }

    /**
     * onProgress takes a fraction; RecyclerProgressListener scales it by 100 before passing it to
     * the holder.
     */
    interface DownloadProgressListener {
        fun onProgress(progress: Double)
        fun onFinished()
    }

    /**
     * It is an inner class so it can call indexOfLook. The weak reference means a running download
     * does not keep the RecyclerView alive.
     */
    inner class RecyclerProgressListener(
        private val recyclerViewRef: WeakReference<RecyclerView>,
        private val lookId: String) : DownloadProgressListener {

        override fun onProgress(progress: Double) {
            val holder = findHolder()
            // A fraction of 0.375 becomes 37, because toInt truncates.
            holder?.setProgress((progress * 100).toInt())
        }

        override fun onFinished() {
            val holder = findHolder()
            holder?.setProgressVisible(false)
        }

        private fun findHolder(): LookViewHolder? {
            val recyclerView = recyclerViewRef.get() ?: return null
            // The row is found again on every call from its lookId. If the row is not laid out, no
            // holder is returned and the update is skipped.
            return recyclerView.findViewHolderForAdapterPosition(indexOfLook(lookId)) as LookViewHolder?
        }
    }

    fun fetchLook(
        activity: Activity,
        lookId: String,
        zipUrl: String,
        downloadProgressListener: DownloadProgressListener): Single<String> {
        // Any other activity type gets an error Single at once, and no lookup or download starts.
        return if (activity is BaseFragmentActivity) {
            // Reads the id stored by putLookMapping in downloadLook's parse listener.
            val downloadedLookId = LookConfigHolder.photoSessionState.getDownloadedLookId(lookId)
            // Only the first emitted look is used. The result is delivered on the main thread, and
            // onFinished runs on success, error or disposal, which hides the row's progress.
            PanelDataCenter.getLookObservable(downloadedLookId)
                .flatMapSingle { look ->
                    if (PanelDataCenter.getPremiumGuid(look) || PanelDataCenter.isOriginalLookId(look.id)) {
                        // Premium or original looks are downloaded from zipUrl. Any other look
                        // emits lookId without a download.
                        downloadLook(activity, lookId, zipUrl, downloadProgressListener)
                    } else {
                        Single.just(lookId)
                    }
                }
                .firstOrError()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(Action { downloadProgressListener.onFinished() })
        } else {
            Single.error(Throwable("activity isn't BaseFragmentActivity"))
        }
    }

    fun applyLook(
        activity: Activity,
        aiBaTryLookCameraCtrl: SimpleCameraCtrl,
        lookId: String) {
        val downloadedLookId = LookConfigHolder.photoSessionState.getDownloadedLookId(lookId)
        Log.logDebug("AiBaTryLookAdapter", "apply look with downloadedLookId: $downloadedLookId")

        // A non-BaseFragmentActivity returns quietly, before any busy session is created.
        val baseFragmentActivity = (activity as? BaseFragmentActivity) ?: return
        // The session is closed when the look lookup Single ends, which happens before the
        // download and apply futures started in the consumer finish.
        val busySession = baseFragmentActivity.createSession(0L, 0)

        // The lookup runs on the io scheduler, and the consumer runs on
        // RxSchedulers.mainScheduler. The consumer downloads the makeup, applies it through
        // LookEffectPanel, and only then applies the camera configuration.
        baseFragmentActivity.addDisposable(
            Single.fromObservable(PanelDataCenter.getLookObservable(downloadedLookId))
                .subscribeOn(Schedulers.io())
                .doFinally(busySession::close)
                .subscribe(Consumer { look ->
                    FluentFuture.from(MakeupDownloadHelper.downloadMakeup(look))
                        .transformAsync { LookEffectPanel.applyLook(aiBaTryLookCameraCtrl.cameraFlags.applyEffectCtrl, look, false) }
                        .transformAsync { input ->
                            if (currentItem.lookId == lookId) {
                                // The configuration is applied only if this look is still the
                                // current item when the effect is ready.
                                FluentFuture.from(aiBaTryLookCameraCtrl.cameraFlags.applyConfiguration(input!!))
                            } else {
                                // A cancelled future reaches onFailure with a
                                // CancellationException, so a look whose selection has since
                                // changed is only logged.
                                Futures.immediateCancelledFuture()
                            }
                        }
                        .addCallback(object : FutureCallback<ApplyEffectCtrl.EffectJob?> {
                            override fun onSuccess(effectJob: ApplyEffectCtrl.EffectJob?) {
                                // A null job skips both the applied mark and the look name
                                // display.
                                effectJob?.let {
                                    LookConfigHolder.photoSessionState.markLookApplied(lookId)
                                    aiBaTryLookCameraCtrl.showLookName(PanelDataCenter.getLookName(it.look))
                                }
                            }

                            override fun onFailure(t: Throwable) {
                                Log.e("AiBaTryLookAdapter", "apply look failed", t)
                            }
                        })
                }, RxSchedulers.mainScheduler)
        )
    }

    fun downloadLook(
        activity: Activity,
        lookId: String,
        zipUrl: String,
        downloadProgressListener: DownloadProgressListener): Single<String> {
        // The download is keyed by lookId and runs at HIGH priority. The Single returned by
        // download(true) is passed straight to fetchLook.
        return MakeupDownloadHelper.DownloadSessionBuilder.forUrl(zipUrl, lookId)
            .setListener(Consumer { taskProgress ->
                if (taskProgress == null) {
                    return@Consumer
                }
                val progress = taskProgress.progress
                // Progress is posted to the UI thread because the listener updates row views.
                activity.runOnUiThread { downloadProgressListener.onProgress(progress) }
            })
            .setParseListener(MakeupDownloadHelper.ParseListener { processResult ->
                if (processResult != null && !CollectionUtils.isEmpty(processResult.looks)) {
                    // The first look in the parsed package is stored as the mapped id that
                    // fetchLook and applyLook later read back.
                    val templateLookId = processResult.looks[0].guid
                    LookConfigHolder.photoSessionState.putLookMapping(lookId, templateLookId)
                }
            })
            .setPriority(NetworkTaskManager.TaskPriority.HIGH)
            .build()
            .download(true)
    }

    /**
     * This is a linear scan that returns the first match. It returns -1 when the list is empty or
     * the id is absent.
     */
    fun indexOfLook(lookId: String): Int {
        val lastIndex = itemCount - 1
        if (lastIndex < 0) {
            return -1
        }
        for (i in 0..lastIndex) {
            if (getItem2(i).lookId == lookId) {
                return i
            }
        }
        return -1
    }

    companion object
}
