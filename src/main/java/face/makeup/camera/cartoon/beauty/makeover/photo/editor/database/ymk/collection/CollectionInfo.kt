/*
 * Holds one collection row and maps it to ContentValues under the table's column names, storing
 * the read flag as 1 or 0.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection

import android.content.ContentValues

class CollectionInfo(
    val collectionGUID: String,
    val collectionMeta: String,
    val isRead: Boolean
) {
    fun toContentValues(): ContentValues {
        val values = ContentValues()
        values.put("CollectionGUID", collectionGUID)
        values.put("CollectionMeta", collectionMeta)
        values.put(
            "is_read",
            if (isRead) 1 else 0
        )
        return values
    }
}
