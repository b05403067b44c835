/*
 * Backs a list of suggested makeup products in which several rows can be selected at once, each
 * row showing a name, a faded thumbnail and one or more color swatches. Each ProductItem picks its
 * layout through getViewType, and the ViewType enum inflates that layout into a ColorViewHolder.
 * While binding, the adapter checks the selected-position set to see whether a selected row stands
 * alone or sits at the left, middle or right of a run of adjacent selected rows, and the holder
 * picks a background drawable to match. Lipstick rows also load a mask bitmap and, for shimmer
 * patterns, a tint color through a per-holder palette cache.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode

import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemTrigger
import android.app.Activity
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DecodeFormat
import com.bumptech.glide.request.RequestOptions
import com.google.common.base.Function
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import com.makeramen.roundedimageview.RoundedImageView
import com.pf.common.glide.transformation.AlphaTransformation
import com.pf.common.utility.Log
import com.pf.common.utility.ResourceUtils
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern.MakeupEffects
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter
import java.util.Collections
import w.RoundedColorView
import w.TintableImageView

/**
 * colorMap is keyed by six-digit hex strings without '#', and every bind call receives it so the
 * swatch helpers can decide whether to show a shimmer texture.
 */
class AIProductAdapter(
    activity: Activity,
    items: List<ProductItem>,
    private var colorMap: HashMap<String, YMKPrimitiveData.ColorEntry>
) : ItemListAdapter<AIProductAdapter.ProductItem, AIProductAdapter.ColorViewHolder>(activity, AIProductAdapter.ViewType.values().asList()) {

    init {
        // The initial items go to the base list here, so the adapter has content as soon as it is
        // built.
        replaceItems(items)
    }

    override fun getItemViewType(position: Int): Int {
        // ProductItem.getViewType returns ViewType ordinals, which match the order of
        // ViewType.values() handed to the base constructor.
        return getItem2(position).viewType
    }

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        super.onBindViewHolder(holder, position)
        // Both flags follow membership in selectedPositions, so a row is activated exactly when it
        // is selected.
        holder.itemView.isActivated = isCurrentPos(position)
        holder.itemView.isSelected = isCurrentPos(position)
        // The background depends on the neighbouring rows as well as on this one, so changing the
        // selection has to redraw the neighbours too.
        val backgroundType = backgroundTypeAt(position)
        holder.bind(getItem2(position) as ProductItem, backgroundType, colorMap, BitmapLoader.getInstance(activity))
    }

    /**
     * Example with positions {2,3,4} selected: row 2 gives LEFT (1 is unselected, 3 is selected),
     * row 3 gives MIDDLE and row 4 gives RIGHT. A selected row with no selected neighbour falls
     * through to SINGLE, and so does every unselected row. Neighbours at -1 or past the end are
     * never in the set, so they count as unselected.
     */
    private fun backgroundTypeAt(position: Int): BackgroundType {
        val beforePosition = position - 1
        val afterPosition = position + 1

        return when {
            !isCurrentPos(position) -> BackgroundType.SINGLE
            isCurrentPos(beforePosition) && isCurrentPos(afterPosition) -> BackgroundType.MIDDLE
            isCurrentPos(beforePosition) && !isCurrentPos(afterPosition) -> BackgroundType.RIGHT
            !isCurrentPos(beforePosition) && isCurrentPos(afterPosition) -> BackgroundType.LEFT
            else -> BackgroundType.SINGLE
        }
    }

    // Several products can be selected (applied) together, unlike the base adapter's single
    // selection.
    private val selectedPositions = LinkedHashSet<Int>()

    /**
     * Returns a copy in insertion order, so callers cannot change the selection without going
     * through setSelectedPositions.
     */
    fun getSelectedPositions(): List<Int> = ArrayList(selectedPositions)

    /**
     * Replaces the whole selection; duplicate positions collapse into one. Every row is refreshed
     * so that neighbours recompute their LEFT/MIDDLE/RIGHT backgrounds.
     */
    fun setSelectedPositions(positions: List<Int>) {
        selectedPositions.clear()
        selectedPositions.addAll(positions)
        notifyItemsChanged()
    }

    fun getSelectedCount(): Int = selectedPositions.size

    /**
     * Unlike the base adapter's single current position, this asks whether the position is one of
     * possibly many selected positions.
     */
    fun isCurrentPos(position: Int): Boolean = selectedPositions.contains(position)

    /**
     * The local set is emptied before the base selection is cleared, so any row redrawn from then
     * on reads as unselected.
     */
    override fun clearSelection() {
        selectedPositions.clear()
        super.clearSelection()
        notifyItemsChanged()
    }

    companion object

    class ProductItem(
        val paletteId: String,
        val productName: String,
        val imagePath: String,
        val colorCodes: List<String>,
        val beautyMode: BeautyMode
    ) : ItemListAdapter.ListItem {
        /**
         * Eye-shadow items choose a layout by how many color codes they carry; for example, two
         * codes give MULTI_COLOR_2. Counts outside 1..3, including zero, fall back to
         * MULTI_COLOR_1. Every other beauty mode uses ONE_COLOR.
         */
        override fun getViewType(): Int {
            return if (beautyMode == BeautyMode.EYE_SHADOW) {
                when (colorCodes.size) {
                    1 -> ViewType.MULTI_COLOR_1.ordinal
                    2 -> ViewType.MULTI_COLOR_2.ordinal
                    3 -> ViewType.MULTI_COLOR_3.ordinal
                    else -> ViewType.MULTI_COLOR_1.ordinal
                }
            } else {
                ViewType.ONE_COLOR.ordinal
            }
        }
    }

    /**
     * The four shapes a selected row can take within a run of adjacent selected rows; unselected
     * rows always use SINGLE.
     */
    enum class BackgroundType {
        SINGLE,
        LEFT,
        RIGHT,
        MIDDLE
    }

    /**
     * Each constant inflates its own row layout with an inflater built from the parent's context,
     * and attaches nothing to the parent.
     */
    enum class ViewType : RecyclerAdapter.ViewTypeFactory<ColorViewHolder> {
        ONE_COLOR {
            override fun createViewHolder(inflater: LayoutInflater, group: ViewGroup): ColorViewHolder {
                return ColorViewHolder(LayoutInflater.from(group.context).inflate(R.layout.item_ai_product_color, group, false))
            }
        },
        MULTI_COLOR_1 {
            override fun createViewHolder(inflater: LayoutInflater, group: ViewGroup): ColorViewHolder {
                return ColorViewHolder(LayoutInflater.from(group.context).inflate(R.layout.item_ai_product_color_eyeshadow_1_color, group, false))
            }
        },
        MULTI_COLOR_2 {
            override fun createViewHolder(inflater: LayoutInflater, group: ViewGroup): ColorViewHolder {
                return ColorViewHolder(LayoutInflater.from(group.context).inflate(R.layout.item_ai_product_color_eyeshadow_2_color, group, false))
            }
        },
        MULTI_COLOR_3 {
            override fun createViewHolder(inflater: LayoutInflater, group: ViewGroup): ColorViewHolder {
                return ColorViewHolder(LayoutInflater.from(group.context).inflate(R.layout.item_ai_product_color_eyeshadow_3_color, group, false))
            }
        }
    }

    /**
     * These views are looked up once per holder; the swatch containers and colorItemColor are
     * looked up during bind, because which of them a row uses depends on its layout.
     */
    class ColorViewHolder(itemView: View) : ItemTrigger.TriggerEvent(itemView) {
        private val seriesText = itemView.findViewById<TextView>(R.id.sku_series_text)
        private val seriesThumbnail = itemView.findViewById<ImageView>(R.id.sku_series_thumbnail_image)
        private val productItemView: View = itemView.findViewById(R.id.productItem)
        private val colorItemMask = itemView.findViewById<TintableImageView>(R.id.colorItemMask)
        private val colorGlossMaskView = itemView.findViewById<View>(R.id.colorGlossMask)
        /**
         * Each holder has its own cache, keyed by palette id and filled by PaletteLookup, so a
         * palette is fetched at most once per holder.
         */
        private val paletteExtraCache: LoadingCache<String, MakeupEffects> = CacheBuilder.newBuilder().build(CacheLoader.from(PaletteLookup))

        /**
         * Sets the background shape first, then the name and thumbnail, and finally the swatches,
         * which depend on the beauty mode and the number of colors.
         */
        fun bind(item: ProductItem, type: BackgroundType, colorMap: HashMap<String, YMKPrimitiveData.ColorEntry>, worker: BitmapLoader) {
            when (type) {
                BackgroundType.SINGLE -> {
                    productItemView.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_1)
                }
                BackgroundType.LEFT -> {
                    productItemView.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_2)
                }
                BackgroundType.RIGHT -> {
                    productItemView.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_3)
                }
                BackgroundType.MIDDLE -> {
                    productItemView.background = ResourceUtils.getDrawable(R.drawable.image_selector_multi_select_4)
                }
            }

            seriesText.text = item.productName
            // The thumbnail is drawn with partial opacity from opacityFor, and decoded as
            // ARGB_8888 so its alpha channel is kept.
            Glide.with(itemView)
                .load(item.imagePath)
                .apply(
                    RequestOptions()
                        .transform(AlphaTransformation(opacityFor(item)))
                        .format(DecodeFormat.PREFER_ARGB_8888)
                )
                .into(seriesThumbnail)

            val colorSize = item.colorCodes.size
            // With no color codes, the row shows only the name and thumbnail.
            if (colorSize <= 0) return
            when (item.beautyMode) {
                BeautyMode.EYE_SHADOW -> {
                    // Each code is normalized to six hex digits and sent to its own swatch
                    // container. More than three codes are logged and no swatch is colored; such
                    // items use the one-swatch layout.
                    when (colorSize) {
                        1 -> {
                            bindFirstColor(AIProductBasePanel.toSixDigitColor(item.colorCodes[0]), colorMap)
                        }
                        2 -> {
                            bindFirstColor(AIProductBasePanel.toSixDigitColor(item.colorCodes[0]), colorMap)
                            bindSecondColor(AIProductBasePanel.toSixDigitColor(item.colorCodes[1]), colorMap)
                        }
                        3 -> {
                            bindFirstColor(AIProductBasePanel.toSixDigitColor(item.colorCodes[0]), colorMap)
                            bindSecondColor(AIProductBasePanel.toSixDigitColor(item.colorCodes[1]), colorMap)
                            bindThirdColor(AIProductBasePanel.toSixDigitColor(item.colorCodes[2]), colorMap)
                        }
                        else -> {
                            Log.e("AIProductAdapter", "color size is unexpected!")
                        }
                    }
                }
                BeautyMode.LIP_STICK -> {
                    // The base lipstick color comes from the first code only, with '#' added so
                    // Color.parseColor accepts it.
                    itemView.findViewById<View>(R.id.colorItemColor).setBackgroundColor(Color.parseColor("#" + AIProductBasePanel.toSixDigitColor(item.colorCodes[0])))
                    // A mask path is resolved only when the pattern id is non-empty; otherwise
                    // there is no mask bitmap.
                    val lipstickPatternId = AIProductBasePanel.getLipstickPatternId(Collections.singletonList<ProductItem>(item))
                    var lipstickTypes: String? = null
                    if (!TextUtils.isEmpty(lipstickPatternId)) {
                        lipstickTypes = YMKPrimitiveData.LipstickType.getByPatternId(lipstickPatternId).maskPath
                    }
                    var bitmapDrawable: BitmapDrawable? = null
                    if (lipstickTypes != null && lipstickTypes.isNotEmpty()) {
                        bitmapDrawable = worker.getBitmapDrawable(lipstickTypes)
                    }

                    // Non-shimmer patterns, or a missing mask bitmap, use the plain path: the
                    // gloss overlay is hidden and the mask is shown untinted, with its bitmap left
                    // null when there was no mask.
                    if (!YMKPrimitiveData.isShimmerPattern(lipstickPatternId) ||
                        bitmapDrawable == null) {
                        colorGlossMaskView.visibility = View.GONE
                        colorItemMask.setImageDrawable(BitmapDrawable(colorItemMask.context.resources, bitmapDrawable?.bitmap))
                        colorItemMask.resetTint()
                    } else {
                        val paletteInfo = loadPaletteInfo(item.paletteId, paletteExtraCache)
                        // loadPaletteInfo returns emptyEffects when the lookup fails, and in that
                        // case the default shimmer color is used.
                        val shimmerColorValue = if (paletteInfo != MakeupPattern.emptyEffects) {
                            paletteInfo.shimmerColorValue
                        } else {
                            YMKPrimitiveData.DEFAULT_SHIMMER_COLOR // 珠光颜色置空时使用这个
                        }
                        // The shimmer mask is tinted with the palette's shimmer color, and the
                        // gloss bitmap is laid over it as the overlay view's background.
                        colorItemMask.setImageBitmap(bitmapDrawable.bitmap)
                        colorItemMask.setColorFilter(ColorStateList.valueOf(shimmerColorValue))
                        val lipGlossDrawable = BitmapLoader.fromView(colorGlossMaskView).getBitmapDrawable(YMKPrimitiveData.getGlossMaskPath())
                        colorGlossMaskView.background = BitmapDrawable(colorGlossMaskView.context.resources, lipGlossDrawable?.bitmap)
                        colorGlossMaskView.visibility = View.VISIBLE
                    }
                }
                else -> {
                    // All other beauty modes show a single swatch filled with the first color
                    // code.
                    itemView.findViewById<View>(R.id.colorItemColor).setBackgroundColor(Color.parseColor("#" + AIProductBasePanel.toSixDigitColor(item.colorCodes[0])))
                }
            }
        }

        /**
         * Any Throwable from the cache, including a failure inside the loader, becomes
         * MakeupPattern.emptyEffects, so bind never fails on a palette lookup.
         */
        private fun loadPaletteInfo(paletteId: String, cache: LoadingCache<String, MakeupEffects>): MakeupEffects {
            return try {
                cache.get(paletteId)
            } catch (e: Throwable) {
                MakeupPattern.emptyEffects
            }
        }

        /**
         * Loads palette data under the HOLOGRAPHIC lipstick type name, using the cache key as the
         * palette id.
         */
        private object PaletteLookup : Function<String, MakeupEffects> {
            override fun apply(s: String?): MakeupEffects {
                return PanelDataCenter.getPatternPaletteData(YMKPrimitiveData.LipstickType.HOLOGRAPHIC.typeName, s)
            }
        }

        /**
         * Eye-shadow thumbnails get 0.7 opacity and all other modes get 0.75.
         */
        private fun opacityFor(item: ProductItem): Double {
            when (item.beautyMode) {
                BeautyMode.EYE_SHADOW -> return 0.7
                else -> return 0.75
            }
        }

        /**
         * s is a six-digit hex string without '#'. The shimmer texture is shown only when colorMap
         * holds an entry for s that reports shimmer; a missing entry hides it. Color.parseColor
         * throws IllegalArgumentException on a malformed string.
         */
        private fun applyColorToView(s: String, view: View, map: HashMap<String, YMKPrimitiveData.ColorEntry>) {
            val colorView = view.findViewById<RoundedColorView>(R.id.colorView)
            val textureShimmerImageView = view.findViewById<RoundedImageView>(R.id.textureShimmerImageView)
            textureShimmerImageView.visibility = if (map[s]?.isShimmer() == true) View.VISIBLE else View.GONE
            colorView.setColor(Color.parseColor("#$s"))
        }

        /**
         * The three bind helpers differ only in which swatch container (color1, color2 or color3)
         * they color.
         */
        private fun bindFirstColor(s: String, map: HashMap<String, YMKPrimitiveData.ColorEntry>) {
            applyColorToView(s, itemView.findViewById(R.id.color1), map)
        }

        private fun bindSecondColor(s: String, map: HashMap<String, YMKPrimitiveData.ColorEntry>) {
            applyColorToView(s, itemView.findViewById(R.id.color2), map)
        }

        private fun bindThirdColor(s: String, map: HashMap<String, YMKPrimitiveData.ColorEntry>) {
            applyColorToView(s, itemView.findViewById(R.id.color3), map)
        }
    }
}
