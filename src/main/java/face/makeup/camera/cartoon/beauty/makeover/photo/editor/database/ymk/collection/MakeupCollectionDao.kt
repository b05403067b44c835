/*
 * Reads and writes MakeupCollection rows on a database that the caller opens and owns, converting
 * between cursors and CollectionInfo. The write paths get the table name from
 * DatabaseAccessor.readString, while both queries use the literal name. Failures are logged and
 * turned into false, null or an empty list, except in insert, which rethrows. As a result, callers
 * cannot tell a missing row from a failed read. Cursors are closed in finally on each query path.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.collection

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import com.pf.common.io.IO
import com.pf.common.utility.Log
import com.pf.common.utility.Unchecked
import com.pf.ymk.template.Contract
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.CursorHelper
import java.util.Collections

class MakeupCollectionDao {

    companion object {

        /**
         * Marks the rows with this GUID as read. Returns true when at least one row changed, and
         * false when no row matched or the update threw.
         */
        @JvmStatic
        fun setMakeupCollectionIsRead(db: SQLiteDatabase, collectionGuid: String): Boolean {
            return try {
                val contentValues = ContentValues()
                // The Boolean is bound as 1, which the readers below turn back into true because
                // it is above 0.
                contentValues.put("is_read", true)
                db.update(
                    DatabaseAccessor.readString(db, "MakeupCollection"),
                    contentValues, "CollectionGUID=?",
                    arrayOf(collectionGuid)
                ) > 0
            } catch (e: Throwable) {
                Log.e("MakeupCollectionInfoDao", "setMakeupCollectionIsRead", e)
                false
            }
        }


        /**
         * Deletes every row whose CollectionGUID is in the list, using one raw DELETE whose IN
         * list comes from CursorHelper.joinForInClause. Returns true whenever execSQL does not
         * throw, even if no row matched.
         */
        @JvmStatic
        fun deleteBySkuGuid(db: SQLiteDatabase, listCollectionGuid: List<String>): Boolean {
            return try {
                val whereClause =
                    "DELETE FROM ${DatabaseAccessor.readString(db, "MakeupCollection")} " +
                            "WHERE CollectionGUID " +
                            "IN (${CursorHelper.joinForInClause(listCollectionGuid)})"
                db.execSQL(whereClause)
                true
            } catch (e: Throwable) {
                Log.e("MakeupCollectionInfoDao", "delete by ids", e)
                false
            }
        }

        /**
         * Returns the same object on success and null when insert reports a failed row id. Any
         * thrown error is logged and then rethrown unchecked, unlike the other methods here.
         */
        @JvmStatic
        fun insert(db: SQLiteDatabase, collectionInfo: CollectionInfo): CollectionInfo? {
            val contentValues = collectionInfo.toContentValues()
            try {
                Log.v(
                    "MakeupCollectionInfoDao",
                    "db.insert to MakeupCollection: $contentValues"
                )
                val id =
                    db.insert(DatabaseAccessor.readString(db, "MakeupCollection"), null, contentValues)
                // SQLiteDatabase.insert returns -1 when the row could not be inserted, for example
                // on a constraint conflict.
                if (id < 0L) {
                    Log.e(
                        "MakeupCollectionInfoDao",
                        "db.insert failed. id: $id"
                    )
                    return null
                }
                return collectionInfo
            } catch (e: Throwable) {
                Log.e(
                    "MakeupCollectionInfoDao",
                    "db.insert exception: ${e.message}"
                )
                throw Unchecked.of(e)
            }
        }

        /**
         * Looks up one row by GUID. MediaData.defaultVersion is passed in the limit position of
         * query.
         */
        @JvmStatic
        fun getById(db: SQLiteDatabase, id: String): CollectionInfo? {
            var cursor: Cursor? = null
            try {
                cursor = db.query(
                    "MakeupCollection",
                    Contract.MakeupCollection.getAllColumns(),
                    "CollectionGUID=?",
                    arrayOf(id),
                    null, null, null, MediaData.defaultVersion
                )
                // The body always returns, so this loop runs at most once and acts as an if on a
                // non-empty cursor.
                while (CursorHelper.moveToFirst(cursor)) {
                    val collectionConfigGuid = cursor.getString(
                        cursor.getColumnIndex("CollectionGUID")
                    )
                    val collectionMeta = cursor.getString(
                        cursor.getColumnIndex("CollectionMeta")
                    )
                    // Any value above 0 counts as read, so the 1 stored by toContentValues comes
                    // back as true.
                    val isRead = cursor.getInt(cursor.getColumnIndex("is_read")) > 0
                    return CollectionInfo(collectionConfigGuid, collectionMeta, isRead)
                }
            } catch (e: Throwable) {
                Log.e("MakeupCollectionInfoDao", "getById id: $id", e)
            } finally {
                // Runs on every path, including the return inside the loop.
                IO.closeQuietly(cursor)
            }
            // Reached both when nothing matched and after a logged error, so null carries either
            // meaning.
            return null
        }

        /**
         * Overwrites every column of the rows that match collectionGUID, rewriting CollectionGUID
         * with its own value. Returns true when at least one row changed, and false on no match or
         * error.
         */
        @JvmStatic
        fun update(db: SQLiteDatabase, collectionInfo: CollectionInfo): Boolean {
            try {
                Log.d("MakeupCollectionInfoDao", "begin update makeup collection: ${collectionInfo.collectionGUID}")
                val contentValues = collectionInfo.toContentValues()
                val result = db.update(
                        DatabaseAccessor.readString(db, "MakeupCollection"),
                                contentValues,
                                "CollectionGUID=?",
                                arrayOf(collectionInfo.collectionGUID))

                Log.d("MakeupCollectionInfoDao", "begin update makeup collection: ${collectionInfo.collectionGUID} success: ${result > 0}")
                return result > 0
            } catch (t: Throwable) {
                Log.e("MakeupCollectionInfoDao", "update makeup collection error", t)
                return false
            }
        }

        /**
         * Reads every row with no filter or ORDER BY, so the result follows SQLite's unspecified
         * row order.
         */
        @JvmStatic
        fun queryAll(db: SQLiteDatabase): Collection<CollectionInfo> {
            var cursor: Cursor? = null

            return try {
                cursor = db.query(
                        "MakeupCollection",
                                Contract.MakeupCollection.getAllColumns(),
                                null, null, null, null, null, null)

                // An empty table returns early with an empty list, since the do-while below would
                // otherwise read a row that does not exist. The finally block still closes the
                // cursor.
                if (CursorHelper.moveToFirst(cursor).not()){
                    return Collections.emptyList()
                }

                val result = arrayListOf<CollectionInfo>()
                // Starts on the row already set by moveToFirst and stops when moveToNext returns
                // false, so three rows yield three items.
                do {
                    val collectionConfigGuid = cursor.getString(
                            cursor.getColumnIndex("CollectionGUID")
                    )
                    val collectionMeta = cursor.getString(
                            cursor.getColumnIndex("CollectionMeta")
                    )
                    val isRead = cursor.getInt(cursor.getColumnIndex("is_read")) > 0
                    val collectionInfo = CollectionInfo(collectionConfigGuid, collectionMeta, isRead)
                    result.add(collectionInfo)
                } while (cursor.moveToNext())
                result
            } catch (t: Throwable) {
                Log.e("MakeupCollectionInfoDao", "getAll failed", t)
                // An error, even in the middle of the loop, throws away the rows read so far, so
                // an empty result can also mean a failure.
                Collections.emptyList()
            } finally {
                IO.closeQuietly(cursor)
            }
        }
    }
}
