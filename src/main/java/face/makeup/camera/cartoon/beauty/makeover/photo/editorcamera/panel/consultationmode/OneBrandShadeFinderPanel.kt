/*
 * Runs a one-brand foundation shade finder inside the live makeup camera. The skin-tone color
 * comes from the activity intent. Recommended products are computed off the main thread and used
 * to split the brand's palettes into a matched list (shadeMenuPaletteAdapter) and a list of the
 * rest (adapter). Two tabs flip between these lists, and the matched tab is index 0. A typical
 * pass is init() followed by setSkuApplied(): that calls setSkuMenu, then bindRecommendedProducts,
 * and once the search ends it fills both adapters, re-attaches the trigger listeners and runs the
 * caller's callback. Choosing an item in either list clears the other list's selection, updates
 * skuController, shows the series image and reruns the filter.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ViewFlipper

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.cyberlink.clgpuimage.CLMakeupLiveFilter
import com.pf.common.CommonGlobals
import com.pf.common.glide.transformation.ScaleTransformation
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.common.utility.ResUtils
import com.pf.makeupcam.camera.LiveMakeupCtrl
import com.pf.ymk.model.SkuBeautyMode
import com.pf.ymk.model.YMKPrimitiveData

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKShadeFinderMatchedEvent
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.shadefinder.ShadeFinderProduct
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.FeatureTabUnit
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ShadeFinderUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.ArrayList
import java.util.Arrays

/**
 * Builds on FoundationPanel, using its adapter, recyclerView, skuController and applyEffectCtrl
 * for the non-matched list and for applying effects.
 */
class OneBrandShadeFinderPanel : FoundationPanel() {

    companion object {
        private const val TAG = "OneBrandShadeFinderPanel"
    }

    private lateinit var skuSeriesImage: ImageView
    private lateinit var userSkinToneContainer: View
    private lateinit var whiteLiner: View
    private lateinit var userSkinToneView: View
    private lateinit var categoryFlipper: ViewFlipper
    private lateinit var shadeFinderTab: ShadeFinderTab
    private lateinit var shadeMenuRecyclerView: RecyclerView
    /**
     * Recreated by each loadSkuFromIntent call, so its trigger listeners are lost until
     * createFilterFuture runs again.
     */
    private lateinit var shadeMenuPaletteAdapter: ColorItemAdapter<*, *>
    private lateinit var itemActionUnit: SkuUnit
    /**
     * Cache for getPantoneHex; an empty value means the hex string has not been built yet.
     */
    private var pantoneHex: String = ""

    /**
     * Reapplies the first color of the current palette to the live filter and returns that filter.
     * Returns null when there is no filter or no selection, when no first item resolves (the
     * effect is reset first), or when applying throws.
     */
    override fun hideCloseButton(): CLMakeupLiveFilter? {
        val mLiveCtrl: LiveMakeupCtrl = applyEffectCtrl.liveCtrl
        val filter = mLiveCtrl.makeupLiveFilter
        if (filter != null && this.hasValidSelection()) {
            val palette = this.skuController.palette
            val paletteId = palette.id
            val paletteAdapter = this.paletteAdapterFor(paletteId)
            val sqColorEntry = LiveBaseFragment.resolveFirstItem(this.skuController, this.beautyMode, paletteAdapter)
            if (sqColorEntry == null) {
                CameraBasePanel.resetEffect(this.camera, this.beautyMode)
                return null
            }
            // Builds an effect with no pattern and exactly one color, taken from the palette that
            // skuController currently holds.
            val applyEffectArgsBuilder = this.applyEffectCtrl
                .newBuilder(this.beautyMode)
                .setPatternGuid("")
                .setPaletteGuid(paletteId)
                .setColors(listOf(sqColorEntry))
            // The setting is saved before the effect is built and applied, so it is stored even
            // when applyEffect later fails.
            PanelDataCenter.saveEffectSetting(beautyMode, applyEffectArgsBuilder.getEffectSetting(0))
            val applyEffectArgs = applyEffectArgsBuilder.build()
            try {
                // get() blocks the calling thread until the effect future completes; any failure
                // is logged and turned into a null result.
                this.applyEffectCtrl.applyEffect(applyEffectArgs).get()
                return filter
            } catch (e: Throwable) {
                Log.e(TAG, "", e)
                return null
            }
        } else {
            return null
        }
    }

    /**
     * Returns the matched-list adapter only when its selected item carries this palette id;
     * otherwise it returns the main adapter. For example, if the matched selection has id "A" and
     * paletteId is "B", the main adapter is returned even if it has no selection.
     */
    private fun paletteAdapterFor(paletteId: String): ColorItemAdapter<*, *> {
        val shadeFinderPaletteAdapter = this.shadeMenuPaletteAdapter
        if (shadeFinderPaletteAdapter.isValidPosition(shadeFinderPaletteAdapter.selectedPosition)) {
            val selectedPalette = shadeFinderPaletteAdapter.selectedItem as ColorItemAdapter.ColorItem
            if (selectedPalette.palette.id == paletteId) {
                return this.shadeMenuPaletteAdapter
            }
        }
        return this.adapter
    }

    /**
     * True when either list has a valid selected position; false only when both lists lack one.
     */
    override fun hasValidSelection(): Boolean {
        val shadeFinderPaletteAdapter = this.shadeMenuPaletteAdapter
        if (!shadeFinderPaletteAdapter.isValidPosition(shadeFinderPaletteAdapter.selectedPosition)) {
            if (!this.adapter.isValidPosition(this.adapter.selectedPosition)) {
                return false
            }
        }
        return true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this.rootView = inflater.inflate(
            R.layout.panel_live_cam_onebrand_shade_finder,
            container,
            false
        )
        return this.rootView
    }

    /**
     * Views are looked up before loadSkuFromIntent runs, because initCategoryTabs needs the
     * flipper and tab views in place to select the matched tab.
     */
    override fun init() {
        this.initSkuSeriesImage()
        this.initSkinToneViews()
        this.initCategoryTabs()
        this.loadSkuFromIntent()
    }

    /**
     * Hides the series image and item info, goes back to the matched tab, then rebuilds both lists
     * asynchronously. The Runnable runs only after the recommendation search finishes.
     */
    override fun setSkuApplied(isApplied: Boolean) {
        this.resetPanelVisuals()
        setTabSelection(shadeFinderTab.matchedColorTab)
        setSkuMenu(Runnable {
            this.updateTabVisibility()
            this.refreshPaletteSelection()
            // Tab index 0 is the matched tab (the first entry in ShadeFinderTab.tabs), so it reads
            // from the matched list; any other index uses the main list.
            val data1 = if (this.shadeFinderTab.selectedTabIndex == 0) this.shadeMenuPaletteAdapter else this.adapter
            if (data1.selectedPosition != -1) {
                // Position 0 is the entry that resetSelectionIndex selects, so only positions
                // above it pick a product and show its image. The filter still runs for position 0
                // when isApplied is true.
                if (data1.selectedPosition > 0) {
                    val selectedPalette = data1.selectedItem as ColorItemAdapter.ColorItem
                    onSkuItemSelected(selectedPalette.palette)
                    showProductImage()
                }

                if (isApplied) {
                    this.runFilterTask()
                }
            }
        })
    }

    /**
     * Creates a new matched-list adapter on every call, replacing the previous one; this happens
     * once from init and again from each setSkuMenu.
     */
    override fun loadSkuFromIntent() {
        super.loadSkuFromIntent()
        this.shadeMenuRecyclerView = findChildView<RecyclerView>(R.id.shadeMenuRecyclerView)
        this.shadeMenuPaletteAdapter = OneBrandPaletteAdapter.ShadeFinderPaletteAdapter(getActivity())
    }

    /**
     * Clearing must come before loadSkuFromIntent: it empties the adapter still attached to
     * shadeMenuRecyclerView before that adapter is replaced. Both adapters are then bound to a
     * fresh SkuUnit ahead of the async product search.
     */
    private fun setSkuMenu(doBeforeNofifyChanged: Runnable) {
        this.clearPanelLists()
        this.loadSkuFromIntent()
        val panel: SkuPanel = this.skuController.skuPanel
        this.itemActionUnit = SkuUnit(panel)
        itemActionUnit.bindItem(this.adapter)
        itemActionUnit.bindItem(this.shadeMenuPaletteAdapter)
        this.bindRecommendedProducts(doBeforeNofifyChanged)
    }

    private fun clearPanelLists() {
        getPrimaryController().setItems(emptyList())
        shadeMenuPaletteAdapter.setItems(emptyList())
    }

    /**
     * Attaches listeners per view type on the current matched adapter. COLOR items go through
     * onMatchedColorTriggered; a NONE item is selected and then the whole panel is reset.
     */
    override fun createFilterFuture() {
        super.createFilterFuture()
        this.shadeMenuPaletteAdapter.setOnTriggerListener(
            OneBrandPaletteAdapter.ShadeFinderPaletteAdapter.ViewType.COLOR.ordinal,
            object : RecyclerAdapter.OnTriggerListener {
                override fun onTrigger(holder: RecyclerAdapter.ItemHolder): Boolean {
                    LiveBaseFragment.logTryoutStart()
                    if (holder != null) this@OneBrandShadeFinderPanel.onMatchedColorTriggered(holder.itemPosition)
                    return true
                }
            })
        this.shadeMenuPaletteAdapter.setOnTriggerListener(
            OneBrandPaletteAdapter.ShadeFinderPaletteAdapter.ViewType.NONE.ordinal,
            object : RecyclerAdapter.OnTriggerListener {
                override fun onTrigger(holder: RecyclerAdapter.ItemHolder): Boolean {
                    LiveBaseFragment.logTryoutStart()
                    if (holder != null) shadeMenuPaletteAdapter.selectPosition(holder.itemPosition)
                    resetSkuPanel()
                    return true
                }
            })
    }

    /**
     * After the base reset, both lists are left at position 0 and the series image is hidden.
     */
    override fun resetSkuPanel() {
        super.resetSkuPanel()
        this.resetSelectionIndex()
        this.hidePanelVisuals()
    }

    /**
     * Calls selectPosition only when a list is not already at position 0.
     */
    private fun resetSelectionIndex() {
        if (this.shadeMenuPaletteAdapter.selectedPosition != 0) {
            this.shadeMenuPaletteAdapter.selectPosition(0)
        }
        if (getPrimaryController().selectedPosition != 0) {
            getPrimaryController().selectPosition(0)
        }
    }

    private fun initSkuSeriesImage() {
        skuSeriesImage = findChildView<ImageView>(R.id.skuSeriesImage)
    }

    private fun initSkinToneViews() {
        userSkinToneContainer = findChildView(R.id.userSkinToneContainer)
        whiteLiner = findChildView(R.id.whiteLiner)
        userSkinToneView = findChildView(R.id.userSkinToneView)
        val consultationModeUnit = ConsultationModeUnit.getBrandSetting()
        if (consultationModeUnit.shadeFinderSetting.isEnableDetectSkinToneInLiveCam) {
            userSkinToneContainer.setVisibility(View.VISIBLE)
            whiteLiner.setVisibility(View.VISIBLE)
            userSkinToneView.setBackgroundColor(this.pantoneColor)
        }
    }

    /**
     * Reads the skin tone from the intent extra SHADE_FINDER_PANTONE_COLOR. It falls back to -1
     * when there is no activity, no intent or no such extra.
     */
    private val pantoneColor: Int
        get() {
            val activity = this.getActivity()
            var color = -1
            if (activity != null) {
                val intent = activity.intent
                if (intent != null) color = intent.getIntExtra("SHADE_FINDER_PANTONE_COLOR", -1)
            }
            return color
        }

    /**
     * Keeps the low 24 bits (the RGB part, dropping alpha) and caches the result. For example, a
     * pantoneColor of -1 masks to 0xFFFFFF and gives "#ffffff". Integer.toHexString adds no
     * leading zeros.
     */
    private fun getPantoneHex(): String {
        if (TextUtils.isEmpty(pantoneHex)) {
            pantoneHex = "#" + Integer.toHexString(pantoneColor and 16777215)
        }

        return pantoneHex
    }

    /**
     * Both tab callbacks show the ViewFlipper child at the tab's index. The flipper's children
     * must therefore follow tab order: matched first, more shades second.
     */
    private fun initCategoryTabs() {
        categoryFlipper = findChildView<ViewFlipper>(R.id.categoryFlipper)
        shadeFinderTab = object : ShadeFinderTab(getView()) {
            override fun onMatchedTabSelected(
                view: View,
                index: Int,
                lateSelect: Boolean
            ) {
                categoryFlipper.setDisplayedChild(index)
                productInfoUnit?.showItemInfo()
            }

            override fun onMoreShadesTabSelected(
                view: View,
                index: Int,
                lateSelect: Boolean
            ) {
                categoryFlipper.setDisplayedChild(index)
                productInfoUnit?.showItemInfo()
            }
        }
        shadeFinderTab.bindTabClicks()
        shadeFinderTab.setTabsVisibility(View.VISIBLE)
        this.setTabSelection(shadeFinderTab.matchedColorTab)
    }

    private fun resetPanelVisuals() {
        productInfoUnit?.hideItemInfo()
        this.hidePanelVisuals()
    }

    private fun setTabSelection(tab: FeatureTabUnit.Tab) {
        shadeFinderTab.selectTab(tab)
    }

    private fun setTabVisible(isVisible: Boolean) {
        shadeFinderTab.setTabsVisibility(if (isVisible) View.VISIBLE else View.GONE)
    }

    /**
     * With one item or none in the matched list, the panel moves to the more-shades tab and hides
     * the tab strip. For example, itemCount 1 hides the tabs, while itemCount 3 shows them.
     */
    private fun updateTabVisibility() {
        if (shadeMenuPaletteAdapter.itemCount <= 1) {
            setTabSelection(shadeFinderTab.moreShadesColorTab)
            setTabVisible(false)
        } else {
            setTabVisible(true)
        }
    }

    /**
     * Selects getMainMenuIndex() in the list for the current tab, or clears that list's selection
     * when the index is -1. It scrolls to the same index, and if a valid item ends up selected,
     * makes its palette current in skuController.
     */
    private fun refreshPaletteSelection() {
        val data = (if (shadeFinderTab.selectedTabIndex == 0) this.shadeMenuPaletteAdapter else this.adapter) ?: return
        val indexInPaletteList = this.getMainMenuIndex()
        if (indexInPaletteList > -1) {
            data.selectPosition(indexInPaletteList)
        } else {
            data.clearSelection()
        }
        val recyclerView = if (shadeFinderTab.selectedTabIndex == 0) this.shadeMenuRecyclerView else this.recyclerView
        RecyclerViewUtils.scrollToItem(recyclerView, indexInPaletteList)
        if (data.isValidPosition(data.selectedPosition)) {
            val selectedPalette = data.selectedItem as ColorItemAdapter.ColorItem
            skuController.setPalette(selectedPalette.palette)
        }
    }

    /**
     * Loads the series image for the current sku and feature mode, scaled by 0.75 and decoded as
     * ARGB_8888. The load uses the application context, so the request follows the app's lifecycle
     * rather than the fragment's.
     */
    private fun showProductImage() {
        Log.d(TAG, "[showProductImage] activity: " + this.getActivity())
        if (this.getActivity() != null) {
            val requestManager = Glide.with(CommonGlobals.getAppContext()).asBitmap()
            val sku = this.skuController.sku
            val skuBeautyMode: SkuBeautyMode.FeatureMode = this.skuController.featureMode
            requestManager.load(ShadeFinderUtils.getSkuSeriesImagePath(sku, skuBeautyMode))
                .listener(object : RequestListener<Bitmap> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        Log.e(TAG, "onLoadFailed: ", e)
                        return false
                    }

                    override fun onResourceReady(
                        bitmap: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        Log.d(TAG, "onResourceReady")
                        // The image view is made visible only once the bitmap is ready. Returning
                        // false in both callbacks leaves Glide's normal handling of the target in
                        // place.
                        this@OneBrandShadeFinderPanel.skuSeriesImage.setVisibility(View.VISIBLE)
                        return false
                    }
                })
                .apply(
                    RequestOptions().transform(
                        ScaleTransformation(
                            0.75
                        )
                    ).format(DecodeFormat.PREFER_ARGB_8888)
                )
                .into(skuSeriesImage)
        }
    }

    /**
     * Only hides the view; the image set by showProductImage stays bound to it.
     */
    private fun hidePanelVisuals() {
        skuSeriesImage.setVisibility(View.GONE)
    }

    /**
     * First looks for the palette tagged BEST_MATCH in the current tab's list, then for
     * skuController's current palette. For example, when the best match sits only in the matched
     * list but the more-shades tab is open, indexOfId returns -1 and positionOf is used instead.
     */
    override fun getMainMenuIndex(): Int {
        val data = if (shadeFinderTab.selectedTabIndex == 0) this.shadeMenuPaletteAdapter else this.adapter
        var indexInPalette = -1
        val category = ShadeFinderUtils.findItemByCategory(ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH)
        if (data != null) {
            if (!TextUtils.isEmpty(category)) {
                indexInPalette = data.indexOfId(category!!)
                if (indexInPalette == -1) {
                    indexInPalette = data.positionOf(skuController.palette)
                }
            } else {
                indexInPalette = data.positionOf(skuController.palette)
            }
        }

        // Falls back to position 1 when nothing beyond the first position was found
        if (indexInPalette <= 0 && data.isValidPosition(1)) indexInPalette = 1

        return indexInPalette
    }

    /**
     * Handles a pick from the main list. It clears the matched list's selection so only one list
     * holds a selection, then applies the palette through the same steps as
     * onMatchedColorTriggered.
     */
    override fun setMenuIndex(position: Int) {
        this.adapter.selectPosition(position)
        RecyclerViewUtils.scrollToItemOrPost(this.recyclerView, position, true)
        shadeMenuPaletteAdapter.clearSelection() // clear menupalette selection
        val selectedPalette = this.adapter.selectedItem as ColorItemAdapter.ColorItem
        val palette = selectedPalette.palette
        this.onSkuItemSelected(palette)
        this.onPaletteChanged(palette.id)
        this.showProductImage()
        this.skuController.setPalette(palette)
        this.runFilterTask()
    }

    /**
     * Mirrors setMenuIndex for the matched list: it selects and scrolls there, clears the main
     * list, then updates the item info, palette, image and filter.
     */
    private fun onMatchedColorTriggered(position: Int) {
        this.shadeMenuPaletteAdapter.selectPosition(position)
        RecyclerViewUtils.scrollToItemOrPost(shadeMenuRecyclerView, position, true)
        getPrimaryController().clearSelection() // clear palette selection
        val selectedPalette = this.shadeMenuPaletteAdapter.selectedItem as ColorItemAdapter.ColorItem
        val palette = selectedPalette.palette
        this.onSkuItemSelected(palette)
        this.onPaletteChanged(palette.id)
        this.showProductImage()
        this.skuController.setPalette(palette)
        this.runFilterTask()
    }

    /**
     * Takes a snapshot of all palettes and clears the stored categories, which onSuccess fills
     * again. doAfterTerminate runs after onSuccess or onError, so the matched list is complete by
     * the time the palettes are split. On error it stays empty and every palette goes to the main
     * list.
     */
    private fun bindRecommendedProducts(doBeforeNofifyChanged: Runnable) {
        val sqPaletteHolders = ArrayList(skuController.allPalettes)
        val sqPalettesInMustHaveList = ArrayList<SkuUnit2.Palette>()
        val productConfigs = sqPaletteHolders.map { it.data }
        ShadeFinderUtils.clearItemCategories()
        val pantoneColor = this.pantoneColor
        val sku = skuController.sku
        addDisposable(
            getRecommendedProducts(
                pantoneColor,
                sku,
                productConfigs
            )
                .doAfterTerminate {
                    // Removes the matched palettes from the main list, so each palette appears in
                    // exactly one of the two adapters.
                    sqPaletteHolders.removeAll(sqPalettesInMustHaveList)
                    shadeMenuPaletteAdapter.setItems(sqPalettesInMustHaveList)
                    adapter.setItems(sqPaletteHolders)
                    shadeMenuRecyclerView.setAdapter(shadeMenuPaletteAdapter)
                    recyclerView.setAdapter(adapter)
                    // Adapters are attached and listeners re-registered before the caller's
                    // Runnable runs, because that Runnable reads selections from these adapters.
                    createFilterFuture()
                    doBeforeNofifyChanged.run()
                }
                .subscribe({ products ->
                    Log.d(TAG, "[getRecommendedProducts] onSuccess. products#size()=" + products.size)
                    // The analytics event records whether anything matched, how many products
                    // matched, the skin-tone hex and each product's category.
                    val event = YMKShadeFinderMatchedEvent.Builder(
                        if (!CollectionUtils.isEmpty(products)) YMKShadeFinderMatchedEvent.Operation.MATCHED_SHOW
                        else YMKShadeFinderMatchedEvent.Operation.NO_MATCHED_SHOW
                    )
                    event.setShadeMatchedNum(products.size)
                    event.setSkintoneColorCode(this@OneBrandShadeFinderPanel.getPantoneHex())
                    for (product in products) {
                        YMKShadeFinderMatchedEvent.applyCategory(event, product.type, product.skuItemGuid)
                        ShadeFinderUtils.addItemCategory(product.skuItemGuid, product.type)
                        // Only products whose guid matches a snapshot palette are added, each one
                        // once, in the order the products arrive.
                        sqPaletteHolders.firstOrNull { item -> item.id == product.skuItemGuid }?.let {
                            if (!sqPalettesInMustHaveList.contains(it)) sqPalettesInMustHaveList.add(it)
                        }
                    }
                    // The first product is also tagged BEST_MATCH, on top of its own type;
                    // getMainMenuIndex later uses that tag.
                    val filterOnFirstProduct = if (CollectionUtils.isEmpty(products)) "" else products[0].skuItemGuid
                    if (!TextUtils.isEmpty(filterOnFirstProduct)) ShadeFinderUtils.addItemCategory(filterOnFirstProduct!!, ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH)
                    event.send()
                }, { e ->
                    Log.e(TAG, "[getRecommendedProducts] failed.", e)
                })
        )
    }

    /**
     * Flattens the sku items on the io scheduler and computes distances to the detected color on
     * the computation scheduler. It sorts them ascending so the nearest come first, picks the best
     * match and its neighbors, and delivers the result on the main thread. Nothing runs until the
     * result is subscribed to.
     */
    private fun getRecommendedProducts(
        detectedPantoneColor: Int,
        yourBrandInfo: SkuMetadata,
        mustHaveColorIds: List<YMKPrimitiveData.Palette>
    ): Single<List<ShadeFinderProduct>> {
        Log.d(TAG, "[getRecommendedProducts] start, detectedPantoneColor: $detectedPantoneColor")
        return Single.fromCallable { ShadeFinderUtils.flattenSkuItems(yourBrandInfo, mustHaveColorIds) }
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .map { ShadeFinderUtils.calculateDistances(detectedPantoneColor, it).sortedBy { d -> d.distance } }
            .map { ShadeFinderUtils.getBestMatchAndNeighbors(it) }
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Two-tab strip. The given view must be non-null and contain R.id.selectedTab, or construction
     * throws a NullPointerException at the !! on selectedTab.
     */
    private abstract class ShadeFinderTab(view: View?) : FeatureTabUnit(view) {
        private val selectedTab: View = view?.findViewById<View>(R.id.selectedTab)!!
        val matchedColorTab: MatchedColorTab = object : MatchedColorTab() {
            override fun onTabSelected(
                viewValue: View,
                indexValue: Int,
                lateSelect: Boolean
            ) {
                onMatchedTabSelected(viewValue, indexValue, lateSelect)
            }
        }
        val moreShadesColorTab: MoreShadesColorTab = object : MoreShadesColorTab() {
            override fun onTabSelected(
                viewValue: View,
                indexValue: Int,
                lateSelect: Boolean
            ) {
                onMoreShadesTabSelected(viewValue, indexValue, lateSelect)
            }
        }
        /**
         * This order sets the tab indexes: matched is 0 and more shades is 1. The selectedTabIndex
         * == 0 checks and the ViewFlipper child order both depend on it.
         */
        private val tabs: List<FeatureTabUnit.Tab> = Arrays.asList(matchedColorTab, moreShadesColorTab)

        override fun getTabs(): List<FeatureTabUnit.Tab> = tabs

        /**
         * Toggles only the selectedTab view; the tab objects themselves are left untouched.
         */
        fun setTabsVisibility(visibility: Int) {
            selectedTab.setVisibility(visibility)
        }

        abstract fun onMatchedTabSelected(
            view: View,
            index: Int,
            lateSelect: Boolean
        )

        abstract fun onMoreShadesTabSelected(
            view: View,
            index: Int,
            lateSelect: Boolean
        )

        /**
         * Bound to the view R.id.room_tab_matched_color and labelled with the matched-color string
         * resource.
         */
        abstract class MatchedColorTab :
            FeatureTabUnit.Tab(R.id.room_tab_matched_color) {
            override fun getFeatureName(): String {
                return ResUtils.getString(R.string.shade_finder_color_tab_matched)
            }
        }

        /**
         * Bound to the view R.id.room_tab_more_shades_color and labelled with the
         * discover-more-shades string resource.
         */
        abstract class MoreShadesColorTab :
            FeatureTabUnit.Tab(R.id.room_tab_more_shades_color) {
            override fun getFeatureName(): String {
                return ResUtils.getString(R.string.shade_finder_color_tab_discover_more_shades)
            }
        }
    }
}
