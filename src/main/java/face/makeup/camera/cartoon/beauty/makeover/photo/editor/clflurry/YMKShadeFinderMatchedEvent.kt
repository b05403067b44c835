/*
 * Logs a foundation shade finder result. A Builder collects the operation, the match count, the
 * skin tone code and up to five item GUIDs, one for each shade direction. applyCategory sends a
 * single GUID to the setter chosen by its category, so a caller can fill the builder while walking
 * through results. send writes the fields into params, and init layers them over the version
 * parameters before adding the common ones.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry

import android.text.TextUtils
import com.pf.common.utility.Log
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ShadeFinderUtils

class YMKShadeFinderMatchedEvent private constructor(builder: Builder) :
    FlurryEvent("YMK_ShadeFinder_Matched", "3") {

    /**
     * Builder keys overwrite any key of the same name already in the version parameters.
     */
    init {
        val params = versionParams
        params.putAll(builder.params)
        addCommonParams(params)
    }

    /**
     * Each constant carries the literal that is written under the operation key.
     */
    enum class Operation(private val value: String) {
        MATCHED_SHOW("matched_show"),
        NO_MATCHED_SHOW("no_matched_show");

        fun applyTo(params: MutableMap<String, String>) {
            params["operation"] = value
        }
    }

    /**
     * The operation is fixed at construction. The count starts at 0 and every string starts empty
     * until its chained setter replaces it.
     */
    class Builder(private val operation: Operation) {
        internal val params = HashMap<String, String>()
        private var shadeMatchedNum: Int = 0
        private var skintoneColorCode: String = ""
        private var coolerItemGuid: String = ""
        private var lighterItemGuid: String = ""
        private var recommendedItemGuid: String = ""
        private var darkerItemGuid: String = ""
        private var warmerItemGuid: String = ""

        fun setShadeMatchedNum(shadeMatchedNum: Int): Builder {
            this.shadeMatchedNum = shadeMatchedNum
            return this
        }

        fun setSkintoneColorCode(skintoneColorCode: String): Builder {
            this.skintoneColorCode = skintoneColorCode
            return this
        }

        fun setCoolerItemGuid(coolerItemGuid: String): Builder {
            this.coolerItemGuid = coolerItemGuid
            return this
        }

        fun setLighterItemGuid(lighterItemGuid: String): Builder {
            this.lighterItemGuid = lighterItemGuid
            return this
        }

        fun setRecommendedItemGuid(recommendedItemGuid: String): Builder {
            this.recommendedItemGuid = recommendedItemGuid
            return this
        }

        fun setDarkerItemGuid(darkerItemGuid: String): Builder {
            this.darkerItemGuid = darkerItemGuid
            return this
        }

        fun setWarmerItemGuid(warmerItemGuid: String): Builder {
            this.warmerItemGuid = warmerItemGuid
            return this
        }

        /**
         * Builds params in place, so a second send on the same builder keeps the keys left from
         * the first.
         */
        fun send() {
            operation.applyTo(params)
            params["feature"] = "foundation"
            params["shade_matched_num"] = shadeMatchedNum.toString()
            // The skin tone code is written even when it is empty, unlike the GUIDs below.
            params["skintone_color_code"] = skintoneColorCode
            // A GUID key is added only when its GUID is non-empty, so a builder filled for three
            // categories sends exactly three GUID keys.
            if (!TextUtils.isEmpty(coolerItemGuid)) {
                params["cooler_item_guid"] = coolerItemGuid
            }
            if (!TextUtils.isEmpty(lighterItemGuid)) {
                params["lighter_item_guid"] = lighterItemGuid
            }
            if (!TextUtils.isEmpty(recommendedItemGuid)) {
                params["recommended_item_guid"] = recommendedItemGuid
            }
            if (!TextUtils.isEmpty(darkerItemGuid)) {
                params["darker_item_guid"] = darkerItemGuid
            }
            if (!TextUtils.isEmpty(warmerItemGuid)) {
                params["warmer_item_guid"] = warmerItemGuid
            }

            YMKShadeFinderMatchedEvent(this).log()
        }
    }

    companion object {
        /**
         * Calling this twice with the same category keeps only the last GUID, because each branch
         * overwrites one field.
         */
        fun applyCategory(
            builder: Builder,
            shadeFinderCategory: ShadeFinderUtils.ShadeFinderCategory,
            skuItemGuid: String
        ) {
            // A category outside these five only writes a debug log and leaves the builder
            // unchanged.
            when (shadeFinderCategory) {
                ShadeFinderUtils.ShadeFinderCategory.COOLER -> builder.setCoolerItemGuid(skuItemGuid)
                ShadeFinderUtils.ShadeFinderCategory.LIGHTER -> builder.setLighterItemGuid(skuItemGuid)
                ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH -> builder.setRecommendedItemGuid(skuItemGuid)
                ShadeFinderUtils.ShadeFinderCategory.DARKER -> builder.setDarkerItemGuid(skuItemGuid)
                ShadeFinderUtils.ShadeFinderCategory.WARMER -> builder.setWarmerItemGuid(skuItemGuid)
                else -> Log.d("YMKShadeFinderMatchedEvent", "no matched category")
            }
        }
    }
}
