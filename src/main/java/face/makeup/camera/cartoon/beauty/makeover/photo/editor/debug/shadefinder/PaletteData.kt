/*
 * Holds one palette shade of a SKU with its color index and packed color. It also has mutable
 * distance and order fields, which toString prints for debugging.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.shadefinder

import com.google.common.base.MoreObjects
import com.pf.common.annotation.VendorLabel
import com.pf.ymk.model.YMKPrimitiveData

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata

@VendorLabel
class PaletteData(
    @Transient val skuMetadata: SkuMetadata,
    @Transient val palette: YMKPrimitiveData.Palette,
    @Transient val index: Int,
    @Transient val color: Int
) {

    @Volatile
    var distance: Float = 0.toFloat()

    @Volatile
    var order: Int = 0
        private set

    override fun toString(): String {
        return MoreObjects.toStringHelper("PaletteData")
            .add("palette", palette.guid)
            .add("index", index)
            .add("color", color)
            .add("order", order)
            .add("distance", distance)
            .toString()
    }
}
