/*
 * Builds the brand label text for a SKU item in a given beauty mode. SkuManager3 supplies the SKU
 * metadata, product name and brand. The item name comes from SkuManager3 first and otherwise from
 * a lookup that depends on the mode. When the SKU is "Perfect", or either guid is empty, every
 * text field is empty, but the metadata found is still returned.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility

import android.text.TextUtils
import com.pf.ymk.model.BeautyMode
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.PatternInfoDao
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2

class VendorLabelUtils {

    /**
     * Label data for display; an empty string in a text field means there is nothing to show for
     * it.
     */
    class VendorLabel(val metadata: SkuMetadata, val itemName: String, val productName: String, val brandName: String, val featureType: String) {

        companion object {
            /**
             * Label with the perfectMetadata metadata and all text fields empty.
             */
            @JvmField
            val DEFAULT = VendorLabel(SkuManager3.perfectMetadata, "", "", "", "")
        }
    }

    companion object {

        @JvmStatic
        fun getVendorLabel(beautyMode: BeautyMode, skuItemGuid: String): VendorLabel {

            // Queries by the mode's feature type and the item guid against the white list; the
            // returned guid decides whether the label gets any text.
            val metadata = SkuManager3.getInstance().getSkuMetadata(beautyMode.featureType.toString(), skuItemGuid, SkuUnit2.getWhiteList())
            val skuGuid = metadata.guid

            val itemName: String
            val productName: String
            val brandName: String
            val featureType: String

            // In this case the label keeps its metadata but all four text fields stay empty.
            if ("Perfect" == skuGuid || TextUtils.isEmpty(skuGuid) || TextUtils.isEmpty(skuItemGuid)) {
                itemName = ""
                productName = ""
                brandName = ""
                featureType = ""

            } else {
                featureType = beautyMode.featureType.toString()
                // The third argument tells SkuManager3 whether this SKU is on the white list.
                val skuItemName = SkuManager3.getInstance().getItemName(skuGuid, skuItemGuid, SkuUnit2.isWhiteListed(skuGuid))

                // An empty item name from SkuManager3 falls back to the lookup for the mode.
                itemName = if (TextUtils.isEmpty(skuItemName)) getSkuValueForMode(beautyMode, skuGuid, skuItemGuid) else skuItemName
                productName = getSkuDisplayName(metadata)
                brandName = metadata.vendor
            }

            return VendorLabel(metadata, itemName, productName, brandName, featureType)
        }


        /**
         * Colour modes use the palette colour number and accessory modes use the pattern's
         * localized name. Every other mode, including the three listed together, uses the palette
         * name from SkuManager3.
         */
        private fun getSkuValueForMode(mode: BeautyMode, skuGuid: String, skuItemGuid: String): String {
            return when (mode) {
                BeautyMode.BLUSH, BeautyMode.SKIN_TONER, BeautyMode.EYE_LINES, BeautyMode.EYE_LASHES, BeautyMode.EYE_BROW, BeautyMode.LIP_STICK, BeautyMode.HAIR_DYE -> getPaletteColorNumber(skuItemGuid)
                BeautyMode.WIG, BeautyMode.EYE_WEAR, BeautyMode.HAIR_BAND, BeautyMode.NECKLACE, BeautyMode.EARRINGS, BeautyMode.HAT -> getPatternLocaleName(skuItemGuid)
                BeautyMode.FACE_CONTOUR, BeautyMode.EYE_SHADOW, BeautyMode.EYE_CONTACT -> {
                    SkuManager3.getInstance().getPaletteName(skuGuid, skuItemGuid, SkuUnit2.isWhiteListed(skuGuid))
                }
                else -> SkuManager3.getInstance().getPaletteName(skuGuid, skuItemGuid, SkuUnit2.isWhiteListed(skuGuid))
            }
        }

        /**
         * Uses longName and falls back to skuName only when longName is empty.
         */
        private fun getSkuDisplayName(metadata: SkuMetadata): String {

            var name = metadata.longName

            if (TextUtils.isEmpty(name)) {
                name = metadata.skuName
            }

            return name
        }

        private fun getPaletteColorNumber(itemGuid: String): String {
            // An item guid with no palette row in the database gives an empty string.
            val paletteInfo = PaletteInfoDao.getPaletteInfo(DatabaseAccessor.getReadableDatabase3(), itemGuid) ?: return ""
            return paletteInfo.colorNumber
        }

        private fun getPatternLocaleName(itemGuid: String): String {
            val patternInfo = PatternInfoDao.getPatternInfo(DatabaseAccessor.getReadableDatabase3(), itemGuid)

            return if (patternInfo != null) {
                // The stored displayName is passed through XmlTemplateWrapper to get its text for
                // the current locale; a missing pattern gives an empty string.
                PanelDataCenter.XmlTemplateWrapper(patternInfo.displayName).localeText
            } else ""

        }

    }

}
