/*
 * Holds one collection sub-item row, with every field defaulting to an empty string, and converts
 * it to ContentValues under the matching column names.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection

import android.content.ContentValues

class CollectionSubItemInfo(
    val collectionGUID: String= "",
    val apiType: String = "",
    val type: String= "",
    val GUID: String = "",
    val skuGUID: String = "",
    val skuItemGUID: String = "",
    val collectionSubItemMeta: String = ""
) {
    companion object{
        /**
         * A single shared instance whose seven fields are all empty strings.
         */
        val EMPTY = CollectionSubItemInfo()
    }
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("CollectionGUID", collectionGUID)
        values.put("ApiType", apiType)
        values.put("Type", type)
        values.put("GUID", GUID)
        values.put("SkuGUID", skuGUID)
        values.put("SkuItemGUID", skuItemGUID)
        values.put("CollectionSubItemMeta", collectionSubItemMeta)
        return values
    }
}
