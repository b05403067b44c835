/*
 * Pairs a SKU's metadata with one of its palettes under a shade-finder category, checking each
 * argument for null at construction. skuGuid is read from the metadata, and skuItemGuid is the
 * palette's guid.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.shadefinder

import com.google.common.base.MoreObjects
import com.pf.common.util.Objects
import com.pf.ymk.model.YMKPrimitiveData

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ShadeFinderUtils

class ShadeFinderProduct(skuMetadata: SkuMetadata, palette: YMKPrimitiveData.Palette, type: ShadeFinderUtils.ShadeFinderCategory) {

    private var skuMetadata: SkuMetadata = Objects.requireNonNull<SkuMetadata>(skuMetadata)

    private var palette: YMKPrimitiveData.Palette = Objects.requireNonNull<YMKPrimitiveData.Palette>(palette)

    /**
     * The setter is private and no code in this class reassigns type, so it keeps the
     * constructor's value.
     */
    var type: ShadeFinderUtils.ShadeFinderCategory = Objects.requireNonNull<ShadeFinderUtils.ShadeFinderCategory>(type)
        private set

    val skuGuid: String
        get() = skuMetadata.skuGuid

    val skuItemGuid: String
        get() = palette.guid

    override fun toString(): String {
        return MoreObjects.toStringHelper("ShadeFinderProduct")
            .add("SkuGuid", skuGuid)
            .add("SkuItemGuid", skuItemGuid)
            .add("Type", type)
            .toString()
    }
}
