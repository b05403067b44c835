/*
 * Finds matching skin toner shades with the Venus engine and keeps the resulting shade categories
 * in two process-wide maps. matchSkusAsync drives the main path: it queries SKUs, turns each SKU's
 * palettes into PaletteData through flattenSkuItems, lets sortPaletteDatas order them and
 * getBestMatchAndNeighbors pick the best match and its neighbours, then records the categories
 * through registerSku. The SKU map is read back through getSkuItemCategories and hasSkuCategories.
 * The item map is filled only by callers through addItemCategory and read by getItemCategories,
 * getItemShadeLabel and findItemByCategory. reset clears both maps; matchSkusAsync clears only the
 * SKU map before each run.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility

import android.text.TextUtils
import com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode
import com.pf.common.AppContext
import com.pf.common.utility.CollectionUtils
import com.pf.common.utility.Log
import com.pf.ymk.shadefinder.ShadeNeighborResult
import com.pf.ymk.model.BeautyMode
import com.pf.ymk.model.SkuBeautyMode
import com.pf.ymk.model.YMKPrimitiveData
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.core.VenusModelManager
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.shadefinder.PaletteData
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.shadefinder.ShadeFinderProduct
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuFilter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SupportedMode
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import java.util.Collections

/**
 * Has no instance state; everything lives in the companion object, so its maps outlive any single
 * screen.
 */
class ShadeFinderUtils {
    /**
     * stringRes is the display text and eventName the tag for each category. NONE carries no
     * resource and an empty name, and the lookups below return it as a one-element placeholder
     * when nothing is stored.
     */
    enum class ShadeFinderCategory(val stringRes: Int, val eventName: String) {
        COOLER(R.string.shade_finder_category_cooler, "cooler"),
        LIGHTER(R.string.shade_finder_category_lighter, "lighter"),
        BEST_MATCH(R.string.shade_finder_category_best_match, "recommended"),
        DARKER(R.string.shade_finder_category_darker, "darker"),
        WARMER(R.string.shade_finder_category_warmer, "warmer"),
        NONE(0, "")
    }

    companion object {
        /**
         * Maps an item guid to its categories. Filled only by addItemCategory, it is separate from
         * categoriesBySku and is not touched by matchSkusAsync.
         */
        private val categoriesByItem = mutableMapOf<String, MutableList<ShadeFinderCategory>>()
        /**
         * Maps a SKU guid to a map from item guid to categories. It is written by registerSku
         * during matchSkusAsync and cleared at the start of each match run and by reset.
         */
        private val categoriesBySku = mutableMapOf<String, Map<String, List<ShadeFinderCategory>>>()

        /**
         * The first registration for a guid wins, and later calls with the same guid are ignored
         * until the map is cleared. The given map is stored as passed.
         */
        fun registerSku(
            skuGuid: String,
            shadeFinderMap: Map<String, List<ShadeFinderCategory>>
        ) {
            if (categoriesBySku.containsKey(skuGuid)) {
                return
            }
            categoriesBySku[skuGuid] = shadeFinderMap
        }

        @JvmStatic
        fun getSkuItemCategories(skuGuid: String, skuItemGuid: String): List<ShadeFinderCategory> {
            if (categoriesBySku.containsKey(skuGuid)) {
                val skuItemCategories = categoriesBySku[skuGuid]
                if (!CollectionUtils.isEmpty(skuItemCategories) && skuItemCategories!!.containsKey(skuItemGuid)) {
                    val categories = skuItemCategories[skuItemGuid]
                    if (!CollectionUtils.isEmpty(categories)) {
                        return categories!!.toList()
                    }
                }
            }
            return Collections.singletonList(ShadeFinderCategory.NONE)
        }

        /**
         * Becomes true as soon as any SKU has been registered, for example by a match run that
         * found a best match.
         */
        @JvmStatic
        fun hasSkuCategories(): Boolean = !CollectionUtils.isEmpty(categoriesBySku)

        /**
         * Hands out the live map, not a copy, so a caller's edits change what the label and
         * category lookups see.
         */
        fun getCategoriesByItem(): MutableMap<String, MutableList<ShadeFinderCategory>> {
            return categoriesByItem
        }

        fun clearItemCategories() {
            categoriesByItem.clear()
        }

        /**
         * Duplicates are not filtered: adding COOLER twice for one item stores it twice. A missing
         * or empty list is replaced by a new one.
         */
        fun addItemCategory(skuItemGuid: String, shadeCategory: ShadeFinderCategory) {
            val categories = categoriesByItem[skuItemGuid]
            if (CollectionUtils.isEmpty(categories)) {
                categoriesByItem[skuItemGuid] = mutableListOf(shadeCategory)
            } else {
                categories?.add(shadeCategory)
            }
        }

        @JvmStatic
        fun getItemCategories(skuItemGuid: String): List<ShadeFinderCategory> {
            if (categoriesByItem.containsKey(skuItemGuid)) {
                val categories = categoriesByItem[skuItemGuid]
                return if (!CollectionUtils.isEmpty(categories)) {
                    categories?.toList()!!
                } else {
                    Collections.singletonList(ShadeFinderCategory.NONE)
                }
            }
            return Collections.singletonList(ShadeFinderCategory.NONE)
        }

        @JvmStatic
        fun getItemShadeLabel(skuItemGuid: String): String {
            if (categoriesByItem.containsKey(skuItemGuid)) {
                val categories = categoriesByItem[skuItemGuid]
                if (!CollectionUtils.isEmpty(categories)) {
                    when {
                        categories!!.containsAll(
                            listOf(
                                ShadeFinderCategory.DARKER,
                                ShadeFinderCategory.COOLER
                            )
                        ) -> {
                            return AppContext.getApplication()
                                .getString(R.string.shade_finder_category_darker_cooler)
                        }

                        categories.containsAll(
                            listOf(
                                ShadeFinderCategory.DARKER,
                                ShadeFinderCategory.WARMER
                            )
                        ) -> {
                            return AppContext.getApplication()
                                .getString(R.string.shade_finder_category_darker_warmer)
                        }

                        categories.containsAll(
                            listOf(
                                ShadeFinderCategory.LIGHTER,
                                ShadeFinderCategory.COOLER
                            )
                        ) -> {
                            return AppContext.getApplication()
                                .getString(R.string.shade_finder_category_lighter_cooler)
                        }

                        categories.containsAll(
                            listOf(
                                ShadeFinderCategory.LIGHTER,
                                ShadeFinderCategory.WARMER
                            )
                        ) -> {
                            return AppContext.getApplication()
                                .getString(R.string.shade_finder_category_lighter_warmer)
                        }

                        else -> {
                            return AppContext.getApplication().getString(categories[0].stringRes)
                        }
                    }
                }
            }
            return ""
        }

        @JvmStatic
        fun reset() {
            categoriesByItem.clear()
            categoriesBySku.clear()
            ConsultationModeUnit.setCameraMode(ConsultationModeUnit.CameraMode.DEFAULT)
        }

        /**
         * Returns the first item guid, in the map's insertion order, whose list holds the
         * category, or an empty string if none does.
         */
        fun findItemByCategory(shadeCategory: ShadeFinderCategory): String {
            for ((key, value) in categoriesByItem.entries) {
                if (value.contains(shadeCategory)) {
                    return key
                }
            }
            return ""
        }

        /**
         * Perfect SKUs share the room image chosen by mode. Any other SKU gets its own preview
         * path, with the whitelist flag passed along.
         */
        fun getSkuSeriesImagePath(sku: SkuMetadata, mode: SkuBeautyMode.FeatureMode): String {
            Log.d(
                "ShadeFinderUtils",
                "[getSkuSeriesImagePath] sku: $sku"
            )
            return if (SkuManager3.isPerfectSku(sku)) {
                SkuTemplateUtils.getPerfectRoomImage(mode)
            } else {
                SkuManager3.getInstance().getPreviewPath(
                    sku.guid,
                    SkuUnit2.isWhiteListed(sku.guid)
                )
            }
        }

        /**
         * Produces one entry per colour of each palette. Each entry is tied to the perfect SKU
         * metadata and carries both its position in the palette and the colour entry's own index.
         * Palettes with no colours are skipped.
         */
        fun flattenPalettes(palettes: List<YMKPrimitiveData.Palette>): List<PaletteData> {
            Log.d(
                "ShadeFinderUtils",
                "[flattenPalettes] Flatten all palettes. palettes#size()=${palettes.size}"
            )
            val paletteDataPairs = mutableListOf<PaletteData>()
            palettes.forEach { palette ->
                val paletteColors = PanelDataCenter.getColorsOfPalette<YMKPrimitiveData.ColorEntry>(palette)
                if (CollectionUtils.isEmpty(paletteColors)) {
                    Log.d(
                        "ShadeFinderUtils",
                        "[flattenPalettes] Skip palette=\"${palette.id}\" since it has no color."
                    )
                    return@forEach
                }
                paletteColors.forEachIndexed { index, colorEntry ->
                    paletteDataPairs.add(
                        PaletteData(
                            SkuManager3.perfectMetadata,
                            palette,
                            index,
                            colorEntry.index
                        )
                    )
                }
            }
            Log.d(
                "ShadeFinderUtils",
                "[flattenPalettes] All palettes are flattened. palettes#size()=${paletteDataPairs.size}"
            )
            return paletteDataPairs
        }

        /**
         * Sets each entry's distance to the straight-line RGB distance between its colour and the
         * given one (alpha is ignored), and returns the same entries.
         */
        fun calculateDistances(color: Int, paletteDatas: List<PaletteData>): List<PaletteData> {
            paletteDatas.forEach {
                // Each channel is taken from its byte. Example: 0xFF102030 against 0xFF102634
                // gives dr 0, dg 32-38=-6 and db 48-52=-4, so the distance is sqrt(52) ≈ 7.21. The
                // largest sum, 3·255², fits easily in an Int.
                val dr = ((color shr 16) and 0xFF) - ((it.color shr 16) and 0xFF)
                val dg = ((color shr 8) and 0xFF) - ((it.color shr 8) and 0xFF)
                val db = (color and 0xFF) - (it.color and 0xFF)
                it.distance = Math.sqrt((dr * dr + dg * dg + db * db).toDouble()).toFloat()
            }
            return paletteDatas
        }

        /**
         * Produces at most one entry per palette, always at index 0, using the colour the SKU
         * metadata stores for that palette id.
         */
        fun flattenSkuItems(
            skuMetadata: SkuMetadata,
            palettes: List<YMKPrimitiveData.Palette>
        ): List<PaletteData> {
            Log.d(
                "ShadeFinderUtils",
                "[flattenSkuItems] Flatten all palettes. palettes#size()=${palettes.size}"
            )
            val paletteDataPairs = mutableListOf<PaletteData>()
            palettes.forEach { palette ->
                skuMetadata.paletteColors[palette.id]?.toIntOrNull(16)?.let {
                    paletteDataPairs.add(
                        PaletteData(
                            skuMetadata,
                            palette,
                            0,
                            it
                        )
                    )
                }
            }
            return paletteDataPairs
        }

        /**
         * mode is handed to the engine unchanged; matchSkusAsync passes its matchCount here. An
         * empty list returns at once without touching the engine.
         */
        fun sortPaletteDatas(
            mode: Int, paletteDatas: List<PaletteData>
        ): List<PaletteData> {
            if (paletteDatas.isEmpty()) {
                Log.d(
                    "ShadeFinderUtils",
                    "[sortPaletteDatas] paletteDatas is empty"
                )
                return emptyList()
            }

            Log.d(
                "ShadeFinderUtils",
                "[sortPaletteDatas] Collect color array for Venus. paletteDatas#size()=${paletteDatas.size}"
            )
            // The colour array keeps the same order as the list, so position i in the array refers
            // to entry i.
            val colors = paletteDatas.map { it.color }.toIntArray()

            Log.d(
                "ShadeFinderUtils",
                "[sortPaletteDatas] Get matching results."
            )
            // toTypedArray copies only the list's references, so the order values the engine
            // writes land on the same entries that are sorted next.
            runVenusMatching(mode, colors, paletteDatas.toTypedArray())

            Log.d(
                "ShadeFinderUtils",
                "[sortPaletteDatas] paletteDatas=$paletteDatas"
            )

            Log.d(
                "ShadeFinderUtils",
                "[sortPaletteDatas] Sort data by order."
            )
            // The sort is ascending by order and stable, so entries with equal order keep their
            // input order. getBestMatchAndNeighbors treats the first entry of this result as the
            // best-match candidate.
            val sortedPaletteDatas = paletteDatas.sortedWith { o1, o2 -> compareValues(o1.order, o2.order) }

            Log.d(
                "ShadeFinderUtils",
                "[sortPaletteDatas] sortedPaletteDatas=$sortedPaletteDatas"
            )

            Log.d(
                "ShadeFinderUtils",
                "[sortPaletteDatas] Return result."
            )
            return sortedPaletteDatas
        }

        /**
         * Locks on the engine object so that setting the mode and running the match cannot
         * interleave with other code locking on the same engine. The mode set here stays on the
         * engine afterwards.
         */
        private fun runVenusMatching(
            mode: Int,
            colors: IntArray,
            paletteDatas: Array<PaletteData>
        ) {
            val venus = VenusModelManager.getEngine()
            synchronized(venus) {
                venus.setShadeFinderMode(ShadeFinderMode.SHADE_FINDER_WITHOUT_CALIBRATION_V4)
                val succeeded = venus.runShadeFinder(mode, colors, paletteDatas)
                if (!succeeded) {
                    Log.e(
                        "ShadeFinderUtils",
                        "Get shade finder matching result failed."
                    )
                    // Inside matchSkusAsync this exception turns the Single into an error and
                    // stops the remaining SKUs from being processed. Registrations already made
                    // stay in place.
                    throw RuntimeException("Can't get shade finder matching result.")
                }
            }
        }

        /**
         * Expects the list already sorted by sortPaletteDatas. Products are added in the fixed
         * order cooler, lighter, best match, darker, warmer. One palette may appear under several
         * categories, and a negative index means there is no neighbour in that direction.
         */
        fun getBestMatchAndNeighbors(paletteDatas: List<PaletteData>): List<ShadeFinderProduct> {
            if (paletteDatas.isEmpty()) {
                Log.d(
                    "ShadeFinderUtils",
                    "[getBestMatchAndNeighbors] skuDatas is empty"
                )
                return emptyList()
            }

            Log.d(
                "ShadeFinderUtils",
                "[getBestMatchAndNeighbors] Collect color array for Venus. paletteDatas#size()=${paletteDatas.size}"
            )
            val colors = paletteDatas.map { it.color }.toIntArray()

            Log.d(
                "ShadeFinderUtils",
                "[getBestMatchAndNeighbors] Get neighbor shade result."
            )
            val result = findNeighborShades(colors, 0)

            Log.d(
                "ShadeFinderUtils",
                "[getBestMatchAndNeighbors] result=$result"
            )
            val products = mutableListOf<ShadeFinderProduct>()

            // Only shades within a delta E of 3 are offered
            if (result.cooler_item_index >= 0 && result.cooler_item_delta_e <= 3) {
                paletteDatas[result.cooler_item_index].let {
                    it.distance = result.cooler_item_delta_e.toFloat()
                    products.add(ShadeFinderProduct(it.skuMetadata, it.palette, ShadeFinderCategory.COOLER))
                }
            }

            if (result.lighter_item_index >= 0 && result.lighter_item_delta_e <= 3) {
                paletteDatas[result.lighter_item_index].let {
                    it.distance = result.lighter_item_delta_e.toFloat()
                    products.add(ShadeFinderProduct(it.skuMetadata, it.palette, ShadeFinderCategory.LIGHTER))
                }
            }

            // Index 0 needs no bounds check because an empty list returned earlier. Unlike the
            // neighbours, its distance is kept as the entry already carries it rather than taken
            // from the engine result.
            paletteDatas[0].let {
                if (it.distance <= 3) {
                    products.add(ShadeFinderProduct(it.skuMetadata, it.palette, ShadeFinderCategory.BEST_MATCH))
                }
            }

            if (result.darker_item_index >= 0 && result.darker_item_delta_e <= 3) {
                paletteDatas[result.darker_item_index].let {
                    it.distance = result.darker_item_delta_e.toFloat()
                    products.add(ShadeFinderProduct(it.skuMetadata, it.palette, ShadeFinderCategory.DARKER))
                }
            }

            if (result.warmer_item_index >= 0 && result.warmer_item_delta_e <= 3) {
                paletteDatas[result.warmer_item_index].let {
                    it.distance = result.warmer_item_delta_e.toFloat()
                    products.add(ShadeFinderProduct(it.skuMetadata, it.palette, ShadeFinderCategory.WARMER))
                }
            }

            Log.d(
                "ShadeFinderUtils",
                "[getBestMatchAndNeighbors] Return result. products=$products"
            )
            return products
        }

        /**
         * Uses a fresh result object for each call and fills it under the engine lock. It throws
         * instead of returning a partly filled result.
         */
        private fun findNeighborShades(colors: IntArray, start: Int): ShadeNeighborResult {
            val venus = VenusModelManager.getEngine()
            val result = ShadeNeighborResult()
            synchronized(venus) {
                val succeeded = venus.findNeighborShades(colors, start, result)
                if (!succeeded) {
                    Log.e("ShadeFinderUtils", "Get shade finder neighbor shade result failed.")
                    throw RuntimeException("Can't get shade finder neighbor shade result.")
                }
            }
            return result
        }

        /**
         * All work runs on the io scheduler and starts only on subscription, including the
         * clearing of old data. The result pairs the first SKU in query order that has a best
         * match with that SKU's best-match item guid; both are empty strings when no SKU
         * qualifies.
         */
        fun matchSkusAsync(matchCount: Int): Single<Pair<String, String>> {
            return Single
                .fromCallable {
                    // clear old data
                    ShadeFinderUtils.categoriesBySku.clear()
                    // The whitelist is rebuilt from scratch, so only SKUs that get a best match in
                    // this run end up on it.
                    SkuUnit2.clearWhiteList()

                    // The query covers every supported mode and includes non-deleted SKUs
                    // according to SkuUnit2's setting.
                    val lipstickCategory = BeautyMode.SKIN_TONER.featureType.toString()
                    val query = SkuFilter.SkuQueryBuilder()
                        .setType(lipstickCategory)
                        .setSkuSupportedMode(java.util.EnumSet.allOf(SupportedMode::class.java))
                        .setIncludeNonDeletedSkus(SkuUnit2.shouldShowNonDeleted())
                        .build()
                    SkuManager3.getInstance().queryAll(query)
                }
                .map { skus ->
                    var bestMatchGuid = ""
                    var defaultPaletteGuid = ""
                    var isDefaultPaletteGuidSet = false

                    if (!CollectionUtils.isEmpty(skus)) {

                        skus.forEach { sku ->
                            val paletteGuids = mutableListOf<String>()
                            // A regular SKU lists palettes by its own guid with no sub-type
                            // filter. The perfect SKU instead takes the palettes specified for the
                            // skin toner feature.
                            if (!SkuManager3.isPerfectSku(sku)) {
                                paletteGuids.addAll(
                                    PanelDataCenter.getPaletteIdsBySubTypeList(
                                        sku.guid, emptyList()
                                    )
                                )
                            } else {
                                val featureMode = BeautyMode.SKIN_TONER
                                paletteGuids.addAll(
                                    PanelDataCenter.getFeatureSpecifiedPaletteIds(featureMode, 1)
                                )
                            }
                            val palettes = mutableListOf<YMKPrimitiveData.Palette>()
                            paletteGuids.forEach { paletteId ->
                                if (!SkuUnit2.isPaletteFiltered(
                                        paletteId,
                                        SkuManager3.isPerfectSku(sku)
                                    )
                                ) {
                                    // Palettes that SkuUnit2 reports as filtered are left out
                                    // before flattening, so they can never be matched.
                                    palettes.add(PanelDataCenter.getPaletteById(paletteId))
                                }
                            }
                            // Every SKU is matched on its own list, so neighbours are always
                            // chosen within one SKU's palettes.
                            val paletteDatas = flattenSkuItems(sku, palettes)

                            val sortedPaletteDatas =
                                sortPaletteDatas(matchCount, paletteDatas)

                            val skuItemCategories =
                                mutableMapOf<String, MutableList<ShadeFinderCategory>>()

                            val products = getBestMatchAndNeighbors(sortedPaletteDatas)

                            // Groups products by item guid in product order. Example: if one
                            // palette is both the best match and the cooler neighbour, its list
                            // becomes [COOLER, BEST_MATCH].
                            products.forEach { product ->
                                val categories = skuItemCategories[product.skuItemGuid]
                                if (CollectionUtils.isEmpty(categories)) {
                                    skuItemCategories[product.skuItemGuid] =
                                        mutableListOf(product.type)
                                } else {
                                    categories?.add(product.type)
                                }
                            }

                            var skuGuid = if (!CollectionUtils.isEmpty(products)) {
                                products[0].skuGuid
                            } else {
                                ""
                            }

                            // A SKU whose only hits are neighbours, with no best match, is neither
                            // registered nor whitelisted.
                            if (!TextUtils.isEmpty(skuGuid) && hasBestMatch(skuItemCategories)) {
                                // Only the first qualifying SKU sets the returned pair. Later
                                // qualifying SKUs are still registered and whitelisted.
                                if (!isDefaultPaletteGuidSet) {
                                    bestMatchGuid = skuGuid
                                    defaultPaletteGuid = findBestMatchKey(skuItemCategories)
                                    isDefaultPaletteGuidSet = true
                                }

                                ShadeFinderUtils.registerSku(skuGuid, skuItemCategories)
                                SkuUnit2.addToWhiteList(skuGuid)
                            }
                        }
                    }

                    Pair(bestMatchGuid, defaultPaletteGuid)
                }
                .subscribeOn(Schedulers.io())
        }

        /**
         * Returns the first item guid, in the map's insertion order, whose list holds BEST_MATCH.
         * It is called only after hasBestMatch, so it finds one there.
         */
        private fun findBestMatchKey(skuItemCategories: Map<String, List<ShadeFinderCategory>>): String {
            for ((key, value) in skuItemCategories.entries) {
                if (value.contains(ShadeFinderCategory.BEST_MATCH)) {
                    return key
                }
            }
            return ""
        }

        /**
         * True when at least one item lists BEST_MATCH; the temporary map only collects those
         * entries to test whether any exist.
         */
        private fun hasBestMatch(skuItemCategories: Map<String, List<ShadeFinderCategory>>): Boolean {
            val bestMatchCategories = mutableMapOf<String, List<ShadeFinderCategory>>()
            for ((key, value) in skuItemCategories.entries) {
                if (value.contains(ShadeFinderCategory.BEST_MATCH)) {
                    bestMatchCategories[key] = value
                }
            }
            return !CollectionUtils.isEmpty(bestMatchCategories)
        }
    }
}
