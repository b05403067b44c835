/*
 * Shows a row of recommended looks built from the stored look response, downloads and applies the
 * one the user picks to the camera, and shows its large image in a panel that slides in and out.
 * onCreateView binds the views, then onActivityCreated gets the support object and calls
 * loadLooks. loadLooks builds the items on an io thread and, back on the main thread, creates the
 * adapter, selects the first look, builds the animators and wires the panel click, in that order.
 * setCameraCtrl must be called before any fetch succeeds, because applying a look reads that
 * camera control. isReady and isCurrentLookSelected compare the adapter's selection with the look
 * id that LookConfigHolder reports as current.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemTrigger
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.pf.common.glide.module.ImageLoader
import com.pf.common.utility.Log
import com.pf.common.utility.ResourceUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LookConfigHolder
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.SimpleCameraCtrl
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import w.dialogs.AlertDialog
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.concurrent.Callable

open class AiBaTryLookFragment2 : Fragment() {
    /**
     * Assigned in onActivityCreated; it holds the disposables of both the list load and every look
     * fetch.
     */
    lateinit var baseSupport: BaseFragmentActivity.Support
    private lateinit var rootView: View
    lateinit var aiBaTryLookRecyclerView: RecyclerView
    lateinit var aiBaTryLookAdapter: AiBaTryLookAdapter
    private lateinit var largeLookContainer: View
    private lateinit var largeLook: View
    lateinit var largeLookImage: ImageView
    private lateinit var openImageBtn: View
    private lateinit var closeImageBtn: View
    /**
     * Both animators exist only after the looks have loaded; the click listener that starts them
     * is set in the same callback, so they are built before it can run.
     */
    private lateinit var openAnimation: ObjectAnimator
    private lateinit var closeAnimation: ObjectAnimator
    /**
     * Lateinit with no default; a fetch that succeeds before setCameraCtrl was called throws when
     * applyLook reads it.
     */
    private lateinit var aiBaTryLookCameraCtrl: SimpleCameraCtrl

    private var viewCache: HashMap<Any, Any>? = null

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // A host that is not a BaseFragmentActivity gets a fresh Support wrapped around it;
        // activity!! throws if the fragment is detached.
        baseSupport = if (activity is BaseFragmentActivity) {
            (activity as BaseFragmentActivity).support
        } else {
            BaseFragmentActivity.Support(activity!!)
        }
        // Started here rather than in onCreateView because it needs baseSupport; the views are
        // already bound, since onCreateView runs first.
        loadLooks()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        rootView = inflater.inflate(R.layout.ai_ba_try_look_fragment_layout, container, false)

        aiBaTryLookRecyclerView = rootView.findViewById(R.id.aiBaTryLookRecyclerView)
        largeLookContainer = rootView.findViewById(R.id.largeLookContainer)
        largeLook = rootView.findViewById(R.id.largeLook)
        largeLookImage = rootView.findViewById(R.id.largeLookImage)
        openImageBtn = rootView.findViewById(R.id.openImageBtn)
        closeImageBtn = rootView.findViewById(R.id.closeImageBtn)

        return rootView
    }

    private fun setupAnimators() {
        // Closing moves the container from 0 to -LARGE_LOOK_WIDTH pixels. The buttons swap at the
        // end of closing but at the start of opening, so the open button shows only once the panel
        // is fully hidden.
        closeAnimation = ObjectAnimator.ofFloat(largeLookContainer, "translationX", 0f, -LARGE_LOOK_WIDTH.toFloat())
        closeAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                openImageBtn.visibility = View.VISIBLE
                closeImageBtn.visibility = View.INVISIBLE
            }
        })
        closeAnimation.duration = 300

        openAnimation = ObjectAnimator.ofFloat(largeLookContainer, "translationX", -LARGE_LOOK_WIDTH.toFloat(), 0f)
        openAnimation.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator?) {
                openImageBtn.visibility = View.INVISIBLE
                closeImageBtn.visibility = View.VISIBLE
            }
        })
        openAnimation.duration = 300
    }

    fun setCameraCtrl(cameraCtrl: SimpleCameraCtrl) {
        aiBaTryLookCameraCtrl = cameraCtrl
    }

    fun isCurrentLookSelected() : Boolean {
        val lookIdKey = LookConfigHolder.instance.currentLookId()
        // Throws if the adapter has not been created yet; isReady checks that first.
        return lookIdKey == aiBaTryLookAdapter.currentItem.lookId
    }

    /**
     * False only while the selected look is still being fetched or applied, so back and save wait
     * for it; with no list or no selection yet there is nothing to wait for.
     */
    fun isReady(): Boolean {
        // The isInitialized test comes first so that short-circuiting keeps the lateinit adapter
        // from being read before setLooks runs.
        return !this::aiBaTryLookAdapter.isInitialized || !aiBaTryLookAdapter.hasSelection() || isCurrentLookSelected()
    }

    private fun loadLooks() {
        // Each item read touches storage, so it runs on io; the result is handled on the main
        // thread because it builds and binds views.
        baseSupport.addDisposable(createLooksSingle()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<List<AiBaTryLookAdapter.LookItem>> { similarLooks: List<AiBaTryLookAdapter.LookItem> ->
                    Log.d("AiBaTryLookFragment", "prepare data success: $similarLooks")
                    setLooks(similarLooks)
                    // Must follow setLooks, which creates the adapter that selectInitialLook
                    // reads.
                    selectInitialLook()
                    setupAnimators()
                    largeLookContainer.setOnClickListener {
                        // A visible open button means the panel is hidden, so each tap toggles it.
                        if (openImageBtn.visibility == View.VISIBLE) {
                            openAnimation.start()
                        } else {
                            closeAnimation.start()
                        }
                    }
                }, Consumer<Throwable> { t: Throwable? ->
                        Log.e("AiBaTryLookFragment", "prepare data error: ", t)
                }))
    }

    open fun setLooks(similarLooks: List<AiBaTryLookAdapter.LookItem>) {
        if (activity != null) {
            // The adapter is built only while attached; with no activity the list stays unbound.
            aiBaTryLookAdapter = AiBaTryLookAdapter(activity!!, similarLooks).apply {
                    setTriggerListener(ItemTrigger.TriggerListener { sender ->
                        val selectedIndex = aiBaTryLookAdapter.selectedPosition
                        // Tapping the item that is already selected starts no new fetch; true is
                        // returned in both cases.
                        if (selectedIndex != sender.position) {
                            selectLook(sender.position)
                        }
                        true
                    })
            }

            aiBaTryLookRecyclerView.adapter = aiBaTryLookAdapter
        }
    }

    private fun selectInitialLook() {
        val lookIdKey = if (arguments != null && arguments!!.containsKey("AI_BA_TRY_LOOK_ID")) {
            arguments!!.getString("AI_BA_TRY_LOOK_ID")
        } else {
            null
        }
        // With no argument the first look is used. Any negative index from the lookup is clamped
        // to 0 below, so an unknown id also falls back to the first look.
        var selectedIndex = if (lookIdKey == null) { 0 } else { aiBaTryLookAdapter.indexOfLook(lookIdKey) }

        if (selectedIndex < 0) {
            selectedIndex = 0
        }
        selectLook(selectedIndex)
    }

    open fun selectLook(selectedIndex: Int) {
        // The selection is set before the fetch, so isReady turns false until the fetched look
        // becomes the current one.
        aiBaTryLookAdapter.selectedPosition = selectedIndex

        val selectedItem = aiBaTryLookAdapter.currentItem
        RecyclerViewUtils.scrollToItem(aiBaTryLookRecyclerView, selectedIndex)
        showLookIdDebug(selectedItem.lookId)

        // The progress listener holds the list only through a weak reference, so a pending
        // download keeps no hold on the view.
        baseSupport.addDisposable(aiBaTryLookAdapter.fetchLook(activity!!, selectedItem.lookId, selectedItem.zipUrl, aiBaTryLookAdapter.RecyclerProgressListener(WeakReference(aiBaTryLookRecyclerView), selectedItem.lookId))
                .subscribe(Consumer { s: String? ->
                    if (!TextUtils.isEmpty(s)) {
                        ImageLoader.with(activity!!)
                                .load(selectedItem.imageUrl)
                                .transition(DrawableTransitionOptions().crossFade())
                                .into(largeLookImage)
                        Log.d("AiBaTryLookFragment", "use look with lookId: $s")
                        aiBaTryLookAdapter.applyLook(activity!!, aiBaTryLookCameraCtrl, s!!)
                    }
                }, Consumer { t: Throwable? ->
                    Log.e("AiBaTryLookFragment", "use look error: ", t)
                    // The selection is moved back only when the network is down; other errors
                    // leave the failed item selected.
                    if (!YMKNetworkAPI.isNetworkAvailable()) {
                        // Fall back to the look that is currently applied
                        val currentIndex = aiBaTryLookAdapter.indexOfLook(LookConfigHolder.instance.currentLookId())
                        aiBaTryLookAdapter.selectedPosition = currentIndex
                        AlertDialog.Builder(activity!!)
                                .applyDefaultStyle()
                                .setMessage(R.string.network_not_available)
                                .setPositiveButton(R.string.dialog_Ok) { dialog, which -> dialog.dismiss() }
                                .show()
                    }
                }))
    }

    fun showLookIdDebug(lookId: String) {
        val config = TestConfigHelper.getInstance()
        // The debug label stays hidden unless the test config turns on SKU debug info.
        if (!config.isShowSkuDebugInfo) return
        val debugMessage = rootView.findViewById<View>(R.id.debugMessage) as TextView
        debugMessage.visibility = View.VISIBLE
        debugMessage.text = "Look id: $lookId"
    }




    // Builds the look items from the stored look response unless it is still the default one
    private fun createLooksSingle(): Single<List<AiBaTryLookAdapter.LookItem>> {
        return Single.fromCallable(Callable<List<AiBaTryLookAdapter.LookItem>> {
            val looks = ArrayList<AiBaTryLookAdapter.LookItem>()
            // With the default response the list comes back empty, and the selection step is still
            // run on it.
            if (LookConfigHolder.instance.lookResponse() != LookConfigHolder.instance.defaultLookResponse()) {
                run {
                    val soLooks = LookConfigHolder.instance.lookResponse()
                    val prefix = soLooks.urlPrefix()
                    for (entry in soLooks.looks()) {
                        val lookEntry = entry
                        val key = lookEntry.id().toString()
                        // The score becomes a whole percentage by truncation, so 0.876 gives 87.6
                        // and then 87.
                        val value = (lookEntry.score().toFloat() * 100).toInt()
                        // Both URLs are the response prefix joined directly to each path, with no
                        // separator added.
                        val imageUri = prefix + lookEntry.imagePath()
                        val fileUrl = prefix + lookEntry.filePath()
                        val item = AiBaTryLookAdapter.LookItem(key, imageUri, value, fileUrl)
                        looks.add(item)
                    }
                }
            }
            looks
        })
    }


    open fun clearViewCache() {
        // A null cache leaves nothing to clear.
        viewCache?.clear()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }

    companion object {
        /**
         * Read once when the companion is first used, in pixels; both animators use its negative
         * as the hidden offset.
         */
        private val LARGE_LOOK_WIDTH = ResourceUtils.getDimensionPixelSize(R.dimen.t95dp)
    }
}
