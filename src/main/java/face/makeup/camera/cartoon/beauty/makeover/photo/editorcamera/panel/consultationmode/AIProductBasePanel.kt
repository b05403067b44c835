/*
 * Shows a consultation-mode panel of AI-recommended makeup products and patterns, and applies
 * their colours and patterns to the live makeup through MakeupSpecManager. The fragment inflates
 * its layout in onCreateView. In onActivityCreated it wires the perfect-colour button and reads
 * the applied palette ids, then runs one Rx chain: build the colour map on
 * DatabaseAccessor.queryScheduler, build the product list on the main thread, load patterns back
 * on the query scheduler, and finish the pattern menu on the main thread. Product, pattern and
 * perfect-colour clicks share appliedProducts and colorMap and end in applyPalette or in the
 * companion's applyEffects. applyEffects turns colour codes into colour entries, picks a pattern
 * for each beauty mode and applies the result.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemTrigger
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.graphics.Color
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.google.common.base.Predicate
import com.google.common.collect.Collections2
import com.google.common.collect.Lists
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.makeupcam.camera.ApplyEffectCtrl
import com.pf.makeupcam.camera.MakeupSpecManager
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.MultiProductItemInfoUnit
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.ConsultationModeUiInterface
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment

import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function

import java.util.ArrayList
import java.util.HashMap
import java.util.Objects

import java.util.concurrent.Callable

/**
 * Base panel whose defaults do nothing: getBeautyMode is UNDEFINED and applyPalette, reset and
 * onFling are empty. Subclasses override these hooks to bind the panel to one beauty mode.
 */
open class AIProductBasePanel : LiveBaseFragment() {

    // ------ fields ------

    private var subMenuRecyclerView: RecyclerView? = null
    /**
     * Stays null until the pattern list has loaded in the last step of the onActivityCreated
     * chain.
     */
    protected var patternAdapter: AIPatternAdapter? = null
    private var productMenuRecyclerView: RecyclerView? = null
    /**
     * Stays null until the colour map has loaded, and is assigned in the first flatMap of the
     * chain.
     */
    protected var productAdapter: AIProductAdapter? = null
    /**
     * Keyed by a lower-case six-digit colour code. It is assigned in the same flatMap as
     * productAdapter, so reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var colorMap: HashMap<String, YMKPrimitiveData.ColorEntry>
    /**
     * Palette ids of the products marked as applied, taken from the recommend response's
     * appliedIds in onActivityCreated. The product, pattern and perfect-colour click handlers add
     * ids to it and remove ids from it.
     */
    protected lateinit var appliedProducts: MutableList<String>
    /**
     * Set only by onCreateView. The findViewById calls, show and isShowing all go through it, so
     * they see nothing before the view is inflated.
     */
    protected var baseView: View? = null
        private set
    private var patternButton: View? = null
    private var perfectColorView: View? = null
    private var perfectColorThumbnail: ImageView? = null
    /**
     * Shown while the pattern menu animates, and gone again when the animation ends.
     */
    private var animBarrierView: View? = null
    /**
     * Assigned in the chain's first flatMap together with productAdapter. The click handlers that
     * show or hide it depend on that step having run.
     */
    private lateinit var multiProductItemInfo: MultiProductItemInfoUnit

    // ------ override methods ------

    override fun getBeautyMode(): BeautyMode {
        // UNDEFINED marks the base panel. The perfect-colour click tests for it to decide whether
        // to clear every supported mode or only this panel's mode.
        return BeautyMode.UNDEFINED
    }

    /**
     * A true z applies the recommended colours and a false z applies the defaults. The caller
     * passes true when products are selected.
     */
    open fun onBrandChanged(z: Boolean) {
        applyPalette(z)
    }

    /**
     * Applies this panel's colours: the recommended ones on an apply click, else the defaults.
     * The base panel applies nothing.
     */
    open fun applyPalette(isApplyClick: Boolean) {
    }

    /**
     * Read once the patterns have loaded, to show or hide patternButton.
     */
    open fun isPatternVisible(): Boolean {
        return true
    }

    /**
     * Recommended products whose beauty mode matches this panel.
     */
    open fun getProductsForMode(): MutableList<AIProductAdapter.ProductItem> {
        // Rebuilds the whole recommended list on every call and keeps only non-null items whose
        // mode equals getBeautyMode(). loadColorMap and the chain's flatMap therefore each get
        // their own list. In the base panel only items whose mode maps to UNDEFINED survive.
        return Lists.newArrayList<AIProductAdapter.ProductItem>(
            Collections2.filter<AIProductAdapter.ProductItem>(loadRecommendedProducts(),
                Predicate<AIProductAdapter.ProductItem> { item ->
                    val z: Boolean = item != null && item.beautyMode == getBeautyMode()
                    z
                }))
    }

    open fun reset() {
    }

    /**
     * URL of the photo shown in perfectColorThumbnail.
     */
    private fun getPhotoDownloadUrl(): String {
        // The thumbnail receives this URL through Glide in onActivityCreated.
        return ConsultationModeUnit.AiRecommendHelper.getPerfectColorModeResponse().photoDownloadUrl
    }

    override fun getLogTag(): String {
        return "AIProductBasePanel"
    }

    open fun isSupported(): Boolean {
        return true
    }

    override fun getPanelView(): View? {
        return null
    }

    override fun show() {
        baseView?.visibility = View.VISIBLE
    }

    override fun isShowing(): Boolean {
        // True only when the fragment is added and not hidden and the inflated view is actually on
        // screen. isShown also needs every ancestor to be visible.
        return isAdded && !isHidden && baseView != null && baseView!!.isShown
    }

    /**
     * Keeps the input order, so the n-th id belongs to the n-th product passed to
     * MultiProductItemInfoUnit.
     */
    private fun extractProductIds(list: List<AIProductAdapter.ProductItem>): MutableList<String> {
        val list2: MutableList<String> = ArrayList()
        for (item in list) {
            list2.add(item.paletteId)
        }
        return list2
    }

    /**
     * Takes the pattern ids from getPatterns for this mode, then PatternLoader turns each id into
     * a PatternItem in the same order.
     */
    private fun getPatternsForMode(): Single<List<AIPatternAdapter.PatternItem>> {
        return getPatterns(getBeautyMode()).flatMap<List<AIPatternAdapter.PatternItem>>(
            PatternLoader)
    }

    /**
     * Maps the lower-case six digit color code to the palette color of each product that uses it.
     */
    private fun loadColorMap(): Single<HashMap<String, YMKPrimitiveData.ColorEntry>> {
        // Runs on DatabaseAccessor.queryScheduler.
        return Single.fromCallable<HashMap<String, YMKPrimitiveData.ColorEntry>>(
            object : Callable<HashMap<String, YMKPrimitiveData.ColorEntry>> {
                // For every product of this mode, takes the colours of its palette and keeps only
                // those whose normalized code is one of the product's own colour codes. For
                // example, an entry "#FF8040" matches the product code "ff8040" because both sides
                // become "ff8040". Each kept entry gets its intensity set before it is stored.
                override fun call(): HashMap<String, YMKPrimitiveData.ColorEntry> {
                    val map: HashMap<String, YMKPrimitiveData.ColorEntry> = HashMap<String, YMKPrimitiveData.ColorEntry>()
                    for (productItem in getProductsForMode()) {
                        val colorsOfPalette: List<YMKPrimitiveData.ColorEntry>? =
                            PanelDataCenter.getColorsOfPalette(
                                PanelDataCenter.getPaletteById(productItem.paletteId))
                        if (colorsOfPalette != null) {
                            for (colorEntry in colorsOfPalette) {
                                val lowerCase: String = toSixDigitColor(colorEntry.colorCode).toLowerCase()
                                if (colorCodesOf(productItem).contains(lowerCase)) {
                                    if (productItem.beautyMode == BeautyMode.EYE_SHADOW) {
                                        // Eye-shadow entries get the fixed intensity from
                                        // getIntensity (80 for any mode but blush).
                                        colorEntry.setIntensity(getIntensity(getBeautyMode()))
                                    } else if (productItem.beautyMode == BeautyMode.LIP_STICK) {
                                        // For lipstick, the intensity comes from the first
                                        // configured lipstick pattern together with this palette.
                                        // get(0) needs lipstickPatterns to be non-empty.
                                        val patternPaletteIntensities: List<Int> =
                                            PanelDataCenter.getPatternPaletteIntensities(
                                                getAiRecommenderMisc().lipstickPatterns.get(
                                                    0), productItem.paletteId)
                                        val a: Int
                                        // With no pattern-specific intensity, the lipstick entry
                                        // falls back to getIntensity for lipstick, which is 80.
                                        if (CollectionUtils.isEmpty(patternPaletteIntensities)) {
                                            a = getIntensity(productItem.beautyMode)
                                        } else {
                                            a = patternPaletteIntensities.get(0)
                                        }
                                        colorEntry.setIntensity(a)
                                    }
                                    // When two products share a code, the later product's entry
                                    // overwrites the earlier one's under the same key.
                                    map.put(lowerCase, colorEntry)
                                }
                            }
                        }
                    }

                    return map
                }
            }).subscribeOn(DatabaseAccessor.queryScheduler)
    }

    /**
     * Normalizes each code the same way as the map keys, so contains() compares lower-case
     * six-digit strings.
     */
    private fun colorCodesOf(item: AIProductAdapter.ProductItem): MutableList<String> {
        val list: MutableList<String> = ArrayList<String>()
        for (colorCode in item.colorCodes) {
            list.add(toSixDigitColor(colorCode))
        }
        return list
    }

    /**
     * Selects all products and marks them applied when a product is tapped while none is selected.
     */
    open fun hideCloseButton() {
        // Every tap adds each product's non-empty palette id to appliedProducts, without
        // duplicates, whether or not anything is already selected. Only when the selection is
        // empty does it select every position, apply the recommended palette, deselect the
        // perfect-colour button and show the info unit.
        productAdapter?.setOnTriggerListener(object : ItemTrigger.TriggerListener {
            override fun onTrigger(triggerEvent: ItemTrigger.TriggerEvent): Boolean {
                val list: MutableList<Int> = ArrayList<Int>()
                for (i in 0 until productAdapter!!.getItemCount()) {
                    list.add(i)
                    val paletteId: String = productAdapter?.getItem2(i)?.paletteId ?: ""
                    if (!TextUtils.isEmpty(paletteId) && !appliedProducts.contains(paletteId)) {
                        appliedProducts.add(paletteId)
                    }
                }

                if (CollectionUtils.isEmpty(productAdapter!!.getSelectedPositions())) {
                    productAdapter!!.setSelectedPositions(list)
                    onBrandChanged(true)
                    setProductButtonSelected(false)
                    multiProductItemInfo.show()
                }

                // Returning true reports the trigger as handled.
                return true
            }
        })
    }

    /**
     * Selected means the no-product (perfect colour) state. It is set true when the selection is
     * cleared and false when products are applied.
     */
    fun setProductButtonSelected(z: Boolean) {
        if (perfectColorView != null) {
            perfectColorView!!.setSelected(z)
        }
    }

    /**
     * Restores the adapter selection from appliedProducts. For example, with items p1, p2, p3 and
     * applied ["p2"], only position 1 is selected and the info unit is shown. When nothing
     * matches, the perfect-colour button is selected and the info unit is hidden.
     */
    private fun syncProductSelection() {
        val list: MutableList<Int> = ArrayList<Int>()
        for (i in 0 until productAdapter!!.getItemCount()) {
            // A null item yields "", which matches only if "" is in appliedProducts.
            if (appliedProducts.contains(productAdapter?.getItem2(i)?.paletteId ?: "")) {
                list.add(i)
            }
        }
        if (!CollectionUtils.isEmpty(list)) {
            productAdapter?.setSelectedPositions(list)
            multiProductItemInfo.show()
            return
        }
        setProductButtonSelected(true)
        multiProductItemInfo.hide()
    }

    /**
     * Register for [patternAdapter]'s pattern item click callback
     */
    fun setPatternButtonState() {
        // Runs after productAdapter exists, because the listener dereferences it with !!.
        if (patternAdapter != null) {
            patternAdapter!!.setOnTriggerListener(object : ItemTrigger.TriggerListener {
                override fun onTrigger(triggerEvent: ItemTrigger.TriggerEvent): Boolean {
                    if (patternAdapter != null) {
                        patternAdapter!!.setSelectedPosition(triggerEvent.getPosition())
                    }

                    // Any selected product means the recommended palette is re-applied with the
                    // new pattern. Otherwise the defaults are applied.
                    val v: Int = productAdapter!!.getSelectedCount()
                    val z: Boolean = v > 0
                    onBrandChanged(z)

                    return true
                }
            })
        }
    }

    /**
     * Applies the recommended (or default) colors of every AI-recommended beauty mode.
     */
    fun applyProductEffects(z: Boolean) {
        // Copies the supported modes so that applyEffects and buildEffectTask work on the same
        // fixed list. The colours and patterns are written into the spec first, and then a single
        // effect task for all modes is applied.
        val effects: ArrayList<BeautyMode> =
            ArrayList<BeautyMode>(ConsultationModeUnit.AiRecommendHelper.SUPPORTED_BEAUTY_MODES)
        applyEffects(z, effects, colorMap)
        val task = applyEffectCtrl.buildEffectTask(effects)
        applyEffectCtrl.applyEffect(task)
    }

    protected fun setPatternVisible(z: Boolean) {
        // Forwards only when the hosting camera implements ConsultationModeUiInterface, and is
        // called when the menu animation starts.
        if (camera is ConsultationModeUiInterface) {
            (camera as ConsultationModeUiInterface).onPatternMenuAnimationStart(z)
        }
    }

    protected fun setPanelVisible(z: Boolean) {
        // Counterpart of setPatternVisible, called from onAnimationEnd with the same target state.
        if (camera is ConsultationModeUiInterface) {
            (camera as ConsultationModeUiInterface).onPatternMenuAnimationEnd(z)
        }
    }

    private fun showAnimBarrier() {
        animBarrierView?.setVisibility(View.VISIBLE)
    }

    private fun hideAnimBarrier() {
        animBarrierView?.setVisibility(View.GONE)
    }

    override fun onCreateView(layoutInflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?) : View? {
        // attachToRoot is false because the fragment returns the view for the framework to attach.
        baseView = layoutInflater.inflate(R.layout.panel_ai_product_base, viewGroup, false)
        return baseView
    }

    override fun onActivityCreated(bundle: Bundle?) {
        super.onActivityCreated(bundle)

        // Init the perfectColor model base ui
        perfectColorView = baseView?.findViewById<View>(R.id.perfectColorView)
        perfectColorThumbnail = baseView?.findViewById<ImageView>(R.id.perfectColorThumbnail)
        if (perfectColorThumbnail != null) {
            // Glide ties the load to this fragment's lifecycle.
            Glide.with(this as Fragment).load(getPhotoDownloadUrl()).into(perfectColorThumbnail!!)
        }
        perfectColorView?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The base panel resets all supported modes to defaults and forgets every applied
                // id. A mode panel applies its defaults and removes only the ids of the selected
                // products.
                if (getBeautyMode() == BeautyMode.UNDEFINED) {
                    applyProductEffects(false)
                    appliedProducts.clear()
                } else {
                    onBrandChanged(false)
                    // The safe calls cover a productAdapter that is still null before the colour
                    // map loads.
                    for (position in productAdapter?.getSelectedPositions() ?: emptyList<Int>()) {
                        appliedProducts.remove(productAdapter?.getItem2(position)?.paletteId ?: "")
                    }
                }

                productAdapter?.clearSelection()
                setProductButtonSelected(true)
                multiProductItemInfo.hide()
            }
        })
        // Has to be set before the chain starts, because syncProductSelection and the product
        // trigger listener read it.
        appliedProducts = ConsultationModeUnit.AiRecommendHelper.getPerfectColorModeResponse().appliedIds
        // With no applied ids the panel starts in the perfect-colour state.
        setProductButtonSelected(CollectionUtils.isEmpty(appliedProducts))
        this.productMenuRecyclerView =
            baseView?.findViewById<RecyclerView>(R.id.productMenuRecyclerView)

        // get product's colorMap
        addDisposable(this.loadColorMap().observeOn(AndroidSchedulers.mainThread())
            // init Product Adapter
            .flatMap(object : Function<HashMap<String, YMKPrimitiveData.ColorEntry>, Single<Boolean>> {
                // Runs on the main thread because it creates adapters and touches views.
                // productAdapter and multiProductItemInfo are assigned before hideCloseButton and
                // syncProductSelection, which both dereference them.
                override fun apply(result: HashMap<String, YMKPrimitiveData.ColorEntry>): Single<Boolean> {
                    colorMap = result
                    val productsForMode: MutableList<AIProductAdapter.ProductItem> = getProductsForMode()
                    productAdapter = AIProductAdapter(Objects.requireNonNull<FragmentActivity>(activity),
                        productsForMode, colorMap)
                    productMenuRecyclerView!!.setAdapter(productAdapter)
                    multiProductItemInfo = MultiProductItemInfoUnit(
                        Objects.requireNonNull<FragmentActivity>(activity),
                        getBeautyMode(),
                        baseView,
                        extractProductIds(productsForMode),
                        false)
                    hideCloseButton()
                    syncProductSelection()
                    // The Boolean only signals the next step to start, and its value is ignored.
                    return Single.just(true)
                }
            })
            .observeOn(DatabaseAccessor.queryScheduler)
            // load patterns
            .flatMap(object : Function<Boolean, Single<List<AIPatternAdapter.PatternItem>>> {
                // Runs on DatabaseAccessor.queryScheduler because of the observeOn just above.
                override fun apply(it: Boolean): Single<List<AIPatternAdapter.PatternItem>> {
                    return getPatternsForMode()
                }
            })
            .observeOn(AndroidSchedulers.mainThread())
            // set patterns to adapter
            .subscribe(object : Consumer<List<AIPatternAdapter.PatternItem>> {
                // Back on the main thread, the pattern menu is built and the current pattern is
                // selected.
                override fun accept(patterns: List<AIPatternAdapter.PatternItem>) {
                    this@AIProductBasePanel.subMenuRecyclerView =
                        baseView?.findViewById<RecyclerView>(R.id.subMenuRecyclerView)
                    // Removing the item animator turns off RecyclerView's change animations when
                    // the selection moves.
                    subMenuRecyclerView?.setItemAnimator(null)
                    patternAdapter = AIPatternAdapter(activity!!, patterns)
                    subMenuRecyclerView!!.setAdapter(patternAdapter)
                    patternButton =
                        baseView?.findViewById<View>(R.id.liveCamShowPatternButton)
                    setPatternButtonState()
                    // An empty id selects position 0, and so does an id that findPatternIndex
                    // cannot find.
                    val patternId: String = MakeupSpecManager.getInstance()
                        .getPatternId(getBeautyMode()) ?: ""
                    if (patternAdapter != null) {
                        val i: Int
                        if (TextUtils.isEmpty(patternId)) {
                            i = 0
                        } else {
                            i = findPatternIndex(patternId)
                        }
                        patternAdapter!!.setSelectedPosition(i)
                    }
                    animBarrierView =
                        baseView?.findViewById<View>(R.id.showAnimBarrierView)
                    // toggles the pattern menu with an animation
                    patternButton!!.setOnClickListener(object : View.OnClickListener {
                        override fun onClick(view: View) {
                            val isMenuVisible: Boolean =
                                subMenuRecyclerView != null && subMenuRecyclerView!!.getVisibility() == View.VISIBLE
                            val animator: Animator
                            if (view.isActivated() && isMenuVisible) {
                                animator = PatternMenuAnimator.createHideAnimator(
                                    subMenuRecyclerView, patternButton, null)
                            } else {
                                animator = PatternMenuAnimator.createShowAnimator(
                                    subMenuRecyclerView, patternButton, null)
                            }
                            animator.addListener(object : AnimatorListenerAdapter() {
                                override fun onAnimationEnd(animation: Animator) {
                                    setPanelVisible(!isMenuVisible)
                                    hideAnimBarrier()
                                    view.setEnabled(true)
                                }

                                override fun onAnimationStart(animation: Animator) {
                                    showAnimBarrier()
                                    setPatternVisible(!isMenuVisible)
                                    // Disabling the button until onAnimationEnd blocks a second
                                    // toggle during the animation.
                                    view.setEnabled(false)
                                }
                            })
                            animator.start()
                            // activated flips as soon as the animation starts, so the next tap
                            // sees the new state even before the animation ends.
                            view.setActivated(!view.isActivated())
                        }
                    })
                    patternButton!!.setVisibility(if (isPatternVisible()) View.VISIBLE else View.GONE)
                }
            }, ErrorLogger))
    }

    /**
     * Linear search by patternId. A null item or pattern compares as "". A missing id returns 0,
     * the same as the first pattern.
     */
    private fun findPatternIndex(str: String): Int {
        for (i in 0 until patternAdapter!!.getItemCount()) {
            val patternId: String = patternAdapter?.getItem2(i)?.pattern?.patternId ?: ""
            if (patternId.equals(str)) {
                return i
            }
        }

        return 0
    }

    override fun onFling(direction: FlingGestureListener.Direction) {

    }

    companion object {

        /**
         * Sets the colors and pattern of each mode in [effects] for the live makeup.
         */
        fun applyEffects(z: Boolean, effects: List<BeautyMode>, productColors: HashMap<String, YMKPrimitiveData.ColorEntry>) {
            // For each mode, builds the colour list from the recommended codes (z true) or the
            // default codes, reusing colour-map entries where possible. It then picks a pattern,
            // writes mode-specific parameters into the editing spec and applies that mode.
            val specManager: MakeupSpecManager = MakeupSpecManager.getEditingInstance()
            for (beautyMode in effects) {
                val recommendedPatternIds: List<String>
                if (z) {
                    recommendedPatternIds = getRecommendedPatternIds(beautyMode)
                } else {
                    recommendedPatternIds = getDefaultPatternIds(beautyMode)
                }
                val list2: MutableList<YMKPrimitiveData.ColorEntry> = ArrayList<YMKPrimitiveData.ColorEntry>()
                for (s in recommendedPatternIds) {
                    val colorEntry: YMKPrimitiveData.ColorEntry
                    val sixDigitColor: String = toSixDigitColor(s)
                    // blush always uses a freshly created color
                    if (productColors.keys.contains(sixDigitColor) && beautyMode !== BeautyMode.BLUSH) {
                        colorEntry = productColors.get(sixDigitColor)!!
                    } else {
                        val createColor: YMKPrimitiveData.ColorEntry = createColor(beautyMode, s)
                        createColor.setIntensity(getIntensity(beautyMode))
                        colorEntry = createColor
                    }
                    list2.add(colorEntry)
                }
                specManager.setSourceType(beautyMode, "ai_product")
                specManager.setColors(beautyMode, list2)
                val products: List<AIProductAdapter.ProductItem>
                if (z) {
                    // Recommended products are only consulted for the lipstick pattern, and the
                    // defaults path passes none.
                    products = loadRecommendedProducts()
                } else {
                    products = emptyList()
                }
                var patternId: String
                if (beautyMode == BeautyMode.LIP_STICK) {
                    patternId = getLipstickPatternId(products)
                } else {
                    patternId = specManager.getPatternId(beautyMode) ?: ""
                }
                if (TextUtils.isEmpty(patternId)) {
                    // Blocks until the Single emits. If a mode has no pattern at all, it is
                    // skipped before apply, even though its colours were already set above.
                    val patternIds: List<String> = getPatterns(beautyMode).blockingGet()
                    if (CollectionUtils.isEmpty(patternIds)) {
                        continue
                    } else {
                        patternId = patternIds.get(0)
                    }
                }
                if (beautyMode == BeautyMode.LIP_STICK) {
                    val params: ApplyEffectCtrl.EffectParams =
                        ApplyEffectCtrl.EffectParams.EffectParamsBuilder().setBeautyMode(beautyMode).setSourceType(
                            "ai_product").setPatternId(patternId).build()
                    specManager.setPatternId(beautyMode, patternId)
                    specManager.setEffectParams(beautyMode, PanelDataCenter.createEffectParams(params))
                } else if (beautyMode == BeautyMode.BLUSH) {
                    specManager.setPatternId(beautyMode, patternId)
                } else {
                    if (beautyMode === BeautyMode.EYE_SHADOW) {
                        specManager.setPatternId(beautyMode, patternId)
                        specManager.setEffectParams(beautyMode,
                            EyeShadowPanel3.buildRequest(patternId, "ai_product", list2))
                    } else {
                        // Any other mode is only logged here, yet it still reaches applyPatternId
                        // and apply below.
                        Log.e("AIProductBasePanel",
                            "ai product doesn't support this beauty mode:" + beautyMode)
                    }
                }
                PanelDataCenter.applyPatternId(beautyMode, patternId)
                specManager.apply(beautyMode)
            }
        }

        /**
         * Blush takes the spec's default intensity truncated to Int. Every other mode gets 80.
         */
        fun getIntensity(beautyMode: BeautyMode): Int {
            if (beautyMode == BeautyMode.BLUSH) {
                return MakeupSpecManager.getDefaultIntensity(beautyMode).toInt()
            }

            return 80
        }

        fun getLipstickPatternId(products: List<AIProductAdapter.ProductItem>): String {
            if (!CollectionUtils.isEmpty(products)) {
                for (productItem in products) {
                    if (productItem.beautyMode == BeautyMode.LIP_STICK) {
                        // The first lipstick product wins, and its palette's pattern is fetched by
                        // blocking on the Single.
                        return PanelDataCenter.getPatternAsync(productItem.paletteId).blockingGet().patternId
                    }
                }
            }

            // With no lipstick product, the first configured lipstick pattern is used, so that
            // list must not be empty.
            return getAiRecommenderMisc().lipstickPatterns.get(0)
        }

        /**
         * Keeps the response order. For example, a lipstick product with SKU s is given the
         * default palette of s, while an eye-shadow product keeps its own paletteGuid.
         */
        fun loadRecommendedProducts(): MutableList<AIProductAdapter.ProductItem> {
            val recommendProducts = ConsultationModeUnit.AiRecommendHelper.getPerfectColorModeResponse().recommendProducts
            val list: MutableList<AIProductAdapter.ProductItem> = ArrayList<AIProductAdapter.ProductItem>()
            for (recommendProduct in recommendProducts) {
                val type = recommendProduct.type
                val name = recommendProduct.name
                var paletteGuid = recommendProduct.paletteGuid
                val skuGUID = recommendProduct.skuGuid
                val brand = recommendProduct.brand
                val colorCodes = recommendProduct.colorCodes
                val beautyMode: BeautyMode = SkuTemplateUtils.toBeautyMode(type)
                // only eye shadow products carry their own palette, the others are looked up by SKU
                if (beautyMode !== BeautyMode.EYE_SHADOW) {
                    paletteGuid = SkuTemplateUtils.getDefaultPaletteId(skuGUID)
                }
                list.add(AIProductAdapter.ProductItem(paletteGuid, name, brand, colorCodes, beautyMode))
            }

            return list
        }

        fun toSixDigitColor(colorCode: String): String {
            // A code shorter than six characters is logged and returned lower-cased. A longer one
            // keeps its last six characters, lower-cased like the colour map's keys, so "#FF8040"
            // becomes "ff8040".
            var sixDigitColor: String = colorCode
            if (colorCode.length < 6) {
                Log.logException("AIProductBasePanel",
                    IllegalArgumentException("Color code has less than 6 characters!"))
            } else {
                sixDigitColor = colorCode.substring(colorCode.length - 6)
            }

            return sixDigitColor.toLowerCase()
        }

        /**
         * Recommended color codes for [beautyMode], falling back to the default ones.
         */
        fun getRecommendedPatternIds(beautyMode: BeautyMode): List<String> {
            // Returns colour codes, not pattern ids. k starts as the blush colours, and that value
            // is kept only on the blush path.
            var k = getAiRecommenderMisc().blushColors
            when (beautyMode) {
                BeautyMode.BLUSH -> {
                    // An empty list or a null first entry switches to the default blush colours,
                    // whatever the later entries hold.
                    if (CollectionUtils.isEmpty(k)) {
                        k = getAiRecommenderMisc().defaultBlushColors
                    } else if (k[0] == null) {
                        k = getAiRecommenderMisc().defaultBlushColors
                    }
                }
                BeautyMode.LIP_STICK -> {
                    k = getAiRecommenderMisc().lipstickColors
                    if (CollectionUtils.isEmpty(k)) {
                        k = getAiRecommenderMisc().defaultLipstickColors
                    } else if (k[0] == null) {
                        k = getAiRecommenderMisc().defaultLipstickColors
                    }
                }
                BeautyMode.EYE_SHADOW -> {
                    val k3 = getAiRecommenderMisc().eyeShadowColors
                    val k4 = getAiRecommenderMisc().defaultEyeShadowColors
                    val k2: MutableList<String> = ArrayList()
                    // Fills each null slot from the default at the same index. For example, [null,
                    // "aa", "bb"] with defaults ["11", "22", "33"] gives ["11", "aa", "bb"]. The
                    // defaults must be at least as long as the recommended list.
                    for (i in k3.indices) {
                        if (k3.get(i) == null) {
                            k2.add(k4.get(i))
                        } else {
                            k2.add(k3.get(i))
                        }
                    }

                    return k2
                }
                else -> return emptyList()
            }
            return k
        }

        /**
         * Creates a color entry from [colorCode].
         */
        fun createColor(beautyMode: BeautyMode, colorCode: String): YMKPrimitiveData.ColorEntry {
            // Color.parseColor throws IllegalArgumentException when the text after "#" is not a
            // colour it accepts.
            val colorEntry: YMKPrimitiveData.ColorEntry
            val str3: String = "#"
            when (beautyMode) {
                BeautyMode.LIP_STICK -> {
                    // lipstick codes longer than six digits start with two extra hex bytes
                    if (colorCode.length > 6) {
                        // For example, "1020ff8040" gives the colour "#ff8040", with 16 from "10"
                        // and 32 from "20" passed as the fourth and fifth constructor arguments.
                        val str: String = colorCode.substring(4)
                        val substring: String = colorCode.substring(0, 2)
                        val parseInt: Int = substring.toInt(16)
                        val substring2: String = colorCode.substring(2, 4)
                        val intValue: Int = substring2.toInt(16)

                        colorEntry = YMKPrimitiveData.ColorEntry(Color.parseColor(str3 + str),
                            getIntensity(beautyMode),
                            "",
                            parseInt,
                            intValue,
                            false,
                            0,
                            YMKPrimitiveData.ColorEntry.Attribute.fromString(""),
                            0,
                            "")

                    } else {
                        // A lipstick code of six or fewer digits uses -1 for both of those
                        // arguments.
                        colorEntry = YMKPrimitiveData.ColorEntry(Color.parseColor(str3 + colorCode), getIntensity(beautyMode), null as String?, -1, -1, false, 0, null as YMKPrimitiveData.ColorEntry.Attribute?, 0, null as String?)
                        colorEntry.setIntensity(getIntensity(beautyMode))
                    }
                }
                else -> {
                    var toHexString: String = colorCode
                    // For other modes, a longer code loses its first two characters, so "80ff8040"
                    // becomes "#ff8040".
                    if (colorCode.length > 6) {
                        toHexString = colorCode.substring(2)
                    }
                    colorEntry = YMKPrimitiveData.ColorEntry(Color.parseColor(str3 + toHexString),
                        getIntensity(beautyMode),
                        null as String?,
                        -1,
                        -1,
                        false,
                        0,
                        null as YMKPrimitiveData.ColorEntry.Attribute?,
                        0,
                        null as String?)
                    colorEntry.setIntensity(getIntensity(beautyMode))
                }
            }
            return colorEntry
        }

        /**
         * Also returns colour codes. PatternFilter uses the size of this list as the eye-shadow
         * mask count.
         */
        fun getDefaultPatternIds(beautyMode: BeautyMode): List<String> {
            when (beautyMode) {
                BeautyMode.BLUSH -> {
                    return getAiRecommenderMisc().defaultBlushColors
                }
                BeautyMode.LIP_STICK -> {
                    return getAiRecommenderMisc().defaultLipstickColors
                }
                BeautyMode.EYE_SHADOW -> {
                    return getAiRecommenderMisc().defaultEyeShadowColors
                }
                else -> return emptyList()

            }
        }

        /**
         * Pattern ids configured for [beautyMode] in the brand setting.
         */
        fun getPatterns(beautyMode: BeautyMode): Single<List<String>> {
            // Collects the guids of every pattern group whose type maps to beautyMode. Only blush
            // and eye shadow use them, and lipstick ignores them in favour of the configured
            // lipstick patterns.
            val guids: MutableList<String> = ArrayList<String>()
            val aiRecommend = ConsultationModeUnit.getBrandSetting().aiRecommend
            for (patterns in aiRecommend.patternList) {
                if (SkuTemplateUtils.toBeautyMode(patterns.type) == beautyMode) {
                    guids.addAll(patterns.guidList)
                }
            }
            when (beautyMode) {
                BeautyMode.BLUSH -> return Single.just(guids)
                BeautyMode.LIP_STICK -> return Single.just(getAiRecommenderMisc().lipstickPatterns)
                // Keeps only eye-shadow patterns whose mask count equals the number of default
                // eye-shadow colours, so three defaults keep three-mask patterns.
                BeautyMode.EYE_SHADOW -> return Observable.fromIterable(guids)
                    .filter(PatternFilter(beautyMode)).toList()
                else -> return Single.just(emptyList())
            }
        }

        /**
         * Re-reads the recommend response on every call, without caching.
         */
        fun getAiRecommenderMisc() =
            ConsultationModeUnit.AiRecommendHelper.getPerfectColorModeResponse().recommendProductMisc

        // Keeps eye shadow patterns whose mask count matches the default color count.
        private class PatternFilter(private val mode: BeautyMode) : io.reactivex.functions.Predicate<String> {
            override fun test(patternId: String): Boolean {
                return matchesPatternCount(patternId)
            }

            private fun matchesPatternCount(patternId: String): Boolean {
                // getPatterns constructs this filter only for EYE_SHADOW, so mode is always eye
                // shadow here.
                return PanelDataCenter.getMasks(patternId).size == getDefaultPatternIds(
                    mode).size
            }
        }

        /**
         * Builds every PatternItem synchronously, in input order, on whatever thread runs the
         * flatMap (the query scheduler in the chain), and only then wraps the list in Single.just.
         */
        private object PatternLoader : Function<List<String>, Single<ArrayList<AIPatternAdapter.PatternItem>>> {
            override fun apply(patternIds: List<String>): Single<ArrayList<AIPatternAdapter.PatternItem>> {
                return loadPatterns(patternIds)
            }

            private fun loadPatterns(list: List<String>): Single<ArrayList<AIPatternAdapter.PatternItem>> {
                val newArrayList: ArrayList<AIPatternAdapter.PatternItem> = Lists.newArrayList<AIPatternAdapter.PatternItem>()
                for (str in list) {
                    val patternItem: AIPatternAdapter.PatternItem = AIPatternAdapter.PatternItem(
                        PanelDataCenter.getPattern(str))
                    newArrayList.add(patternItem)
                }

                return Single.just(newArrayList)
            }
        }

        /**
         * Receives an error from any step of the onActivityCreated chain, not only from
         * getPatterns.
         */
        private object ErrorLogger : Consumer<Throwable> {
            override fun accept(e: Throwable) {
                logError(e)
            }

            private fun logError(e: Throwable) {
                Log.e("AIProductBasePanel", "getPatterns error.", e)
            }
        }
    }
}
