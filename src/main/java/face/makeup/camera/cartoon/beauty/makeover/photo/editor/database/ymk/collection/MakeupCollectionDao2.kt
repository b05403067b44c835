/*
 * Reads and writes rows of the MakeupCollectionSubItem table through static calls. Each read opens
 * a cursor inside try, maps rows through cursorToList or its own column loop, and closes the
 * cursor in finally. Read failures are logged and become an empty list or
 * CollectionSubItemInfo.EMPTY instead of propagating. Writes behave differently: insert returns
 * null when SQLite reports failure but rethrows exceptions, while both deletes swallow exceptions
 * and answer with a Boolean. insert and deleteByCollectionIds pass the table name through
 * DatabaseAccessor.readString, while the queries and deleteByCollectionAndGuid use the literal
 * name.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.pf.common.io.IO
import com.pf.common.utility.Log
import com.pf.common.utility.Unchecked
import com.pf.ymk.template.Contract

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.CursorHelper

import java.util.Collections

class MakeupCollectionDao2 {
    companion object {

        @JvmStatic
        fun getAll(db: SQLiteDatabase): List<CollectionSubItemInfo> {
            // Declared outside the try so the finally block can close it; if db.query throws, it
            // is still null when closeQuietly runs.
            var cursor: Cursor? = null
            return try {
                cursor = db.query("MakeupCollectionSubItem", Contract.MakeupCollectionSubItem.projection(), null, null, null, null, null, null)
                cursorToList(cursor)
            } catch (tr: Throwable) {
                // Catching Throwable means a missing table, a bad column and an empty table all
                // look the same to the caller: an empty list.
                Log.e("MakeupCollectionInfoDao", "getAll", tr)
                Collections.emptyList()
            } finally {
                IO.closeQuietly(cursor)
            }
        }

        @JvmStatic
        fun getAllSkuIds(db: SQLiteDatabase): List<String> {
            var cursor: Cursor? = null
            return try {
                // Rows whose SkuGUID is the empty string are dropped, and NULL values also fail
                // the != test in SQL. Duplicates are kept, so two rows with SKU x return x twice.
                cursor = db.query("MakeupCollectionSubItem", arrayOf("SkuGUID"), "SkuGUID!=''", null, null, null, null, null)
                if (!CursorHelper.moveToFirst(cursor)) {
                    Collections.emptyList()
                } else {
                    val skuIds = ArrayList<String>()
                    // This is a do-while because moveToFirst already placed the cursor on row one;
                    // a plain while on moveToNext would skip that row.
                    do {
                        skuIds.add(cursor.getString(cursor.getColumnIndex("SkuGUID")))
                    } while (cursor.moveToNext())
                    skuIds
                }
            } catch (tr: Throwable) {
                Log.e("MakeupCollectionInfoDao", "getAllSkuIds", tr)
                Collections.emptyList()
            } finally {
                IO.closeQuietly(cursor)
            }
        }

        @JvmStatic
        fun getByCollectionGuid(db: SQLiteDatabase, collectionGuid: String): List<CollectionSubItemInfo> {
            var cursor: Cursor? = null
            return try {
                cursor = db.query("MakeupCollectionSubItem", Contract.MakeupCollectionSubItem.projection(), "CollectionGUID=?", arrayOf(collectionGuid), null, null, null, null)
                cursorToList(cursor)
            } catch (tr: Throwable) {
                Log.e("MakeupCollectionInfoDao", "getByCollectionGuid", tr)
                Collections.emptyList()
            } finally {
                IO.closeQuietly(cursor)
            }
        }

        @JvmStatic
        fun insert(db: SQLiteDatabase, info: CollectionSubItemInfo): CollectionSubItemInfo? {
            // The values are built before the try, so an exception from toContentValues escapes
            // without being logged or wrapped.
            val values = info.toContentValues()

            try {
                Log.log("MakeupCollectionInfoDao", "db.insert to MakeupCollectionSubItem: " + values)
                val id = db.insert(DatabaseAccessor.readString(db, "MakeupCollectionSubItem"), null, values)

                // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails
                // without throwing.
                if (id < 0) {
                    Log.e("MakeupCollectionInfoDao", "db.insert failed. id: $id")
                    return null
                }
                return info
            } catch (t: Throwable) {
                Log.e("MakeupCollectionInfoDao", "db.insert exception: " + t.message)
                // Unlike the read methods, insert does not hide failures: the caught Throwable is
                // logged and then rethrown through Unchecked.of.
                throw Unchecked.of(t)
            }

        }

        @JvmStatic
        fun deleteByCollectionIds(db: SQLiteDatabase, collectionGuids: List<String>): Boolean {
            try {
                // Returns true whenever execSQL does not throw, even if no row matched. The guids
                // reach the SQL text through CursorHelper.toSqlList, not as bound arguments.
                db.execSQL("DELETE FROM " + DatabaseAccessor.readString(db, "MakeupCollectionSubItem") + " WHERE " +
                        "CollectionGUID" + " IN (" + CursorHelper.toSqlList(collectionGuids) + ")")
                return true
            } catch (tr: Throwable) {
                Log.e("MakeupCollectionInfoDao", "delete by collection ids", tr)
                return false
            }

        }

        @JvmStatic
        fun getByCollectionAndGuid(db: SQLiteDatabase, collectionGuid: String, lookGuid: String): CollectionSubItemInfo {
            var cursor: Cursor? = null
            return try {
                cursor = db.query(
                    "MakeupCollectionSubItem",
                    Contract.MakeupCollectionSubItem.projection(),
                    "CollectionGUID=? AND GUID=?",
                    arrayOf(collectionGuid, lookGuid),
                    null,
                    null,
                    null,
                    null
                )
                // If nothing matches, index 0 throws. That is caught below, so "no match" and
                // "query failed" both return CollectionSubItemInfo.EMPTY. If several rows match,
                // the first one wins.
                cursorToList(cursor)[0]
            } catch (tr: Throwable) {
                Log.e("MakeupCollectionInfoDao", "getByCollectionGuid", tr)
                CollectionSubItemInfo.EMPTY
            } finally {
                IO.closeQuietly(cursor)
            }
        }

        @JvmStatic
        fun deleteByCollectionAndGuid(db: SQLiteDatabase, collectionGuid: String, lookGuid: String): Boolean {
            return try {
                // delete returns the number of removed rows, so a pair that is not in the table
                // gives false, the same answer as a failure.
                val rows = db.delete("MakeupCollectionSubItem",
                    "CollectionGUID=? AND GUID=?",
                    arrayOf(collectionGuid, lookGuid))
                return rows > 0
            } catch (tr: Throwable) {
                Log.e("MakeupCollectionInfoDao", "delete by collection id and guid", tr)
                false
            }
        }

        // Reads every row of the cursor into sub item infos
        private fun cursorToList(cursor: Cursor): List<CollectionSubItemInfo> {
            val infos = ArrayList<CollectionSubItemInfo>()
            if (!CursorHelper.moveToFirst(cursor)) {
                return infos
            }

            do {
                // The arguments follow the constructor's parameter order, so adding a column means
                // changing both. A NULL column value comes back from getString as null.
                val info = CollectionSubItemInfo(
                    cursor.getString(cursor.getColumnIndex("CollectionGUID")),
                    cursor.getString(cursor.getColumnIndex("ApiType")),
                    cursor.getString(cursor.getColumnIndex("Type")),
                    cursor.getString(cursor.getColumnIndex("GUID")),
                    cursor.getString(cursor.getColumnIndex("SkuGUID")),
                    cursor.getString(cursor.getColumnIndex("SkuItemGUID")),
                    cursor.getString(cursor.getColumnIndex("CollectionSubItemMeta"))
                )
                infos.add(info)
            } while (cursor.moveToNext())

            return infos

        }

    }

}
