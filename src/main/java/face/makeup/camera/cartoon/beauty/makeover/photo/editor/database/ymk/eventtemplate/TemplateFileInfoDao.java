/*
 * Stores, looks up and removes MakeupTemplateFileInfo rows, each describing a template unzipped
 * into a folder, and maps them to TemplateFileInfo objects. The static methods share no state;
 * each one takes the SQLiteDatabase to use from its caller. Each read turns stored millisecond
 * columns into Calendar values and, through createMetadata, turns the folder path and category
 * into an UnzippedMetadata. Deleting by GUID reads the folder paths first, then removes the rows,
 * then deletes the metadata files in those folders. saveFromFile drops any row with the same tid
 * before calling save, and save inserts only when findByTid finds no row.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.pf.common.io.IO;
import com.pf.common.utility.Log;
import com.pf.ymk.template.Contract;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.CursorHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.unzipped.UnzippedBasicMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.unzipped.UnzippedCollageClassicMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.unzipped.UnzippedMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuDefaults;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class TemplateFileInfoDao {

    /**
     * True when a row has this GUID. A query failure is logged and also returns false, so a caller
     * cannot tell a failure from a missing row.
     */
    public static boolean exists(final SQLiteDatabase db, final String templateId) {
        Cursor cursor = null;
        try {
            String table = "MakeupTemplateFileInfo";
            String[] columns = {};
            String selection = "GUID=?";
            // String.valueOf turns a null id into the text "null", so a null id is matched as that
            // text rather than as SQL NULL.
            String[] selectionArgs = {String.valueOf(templateId)};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = MediaData.defaultVersion;
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            // The result depends only on whether the cursor has any row. No column values are
            // read.
            return CursorHelper.hasRows(cursor);
        } catch (Throwable e) {
            Log.e("TemplateFileInfoDao", e.getMessage(), e);
            return false;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Returns null when no row matches, and also on any read failure. For example, a TemplateType
     * text that CategoryType.valueOf rejects is caught here; a row without one (a store download
     * has no category) reads back with a null type.
     */
    public static TemplateFileInfo findByTid(final SQLiteDatabase db, final long tid) {
        Cursor cursor = null;
        try {
            String table = "MakeupTemplateFileInfo";
            String[] columns = Contract.MakeupTemplateFileInfo.getColumns();
            String selection = "Tid=?";
            String[] selectionArgs = {String.valueOf(tid)};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = MediaData.defaultVersion;
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            // The reads below assume the cursor sits on the first matching row once this check
            // passes, because the cursor is never moved.
            if (!CursorHelper.hasRows(cursor)) {
                return null;
            }
            int GUID = cursor.getColumnIndex("GUID");
            int STAMP = cursor.getColumnIndex("Stamp");
            int FOLDERPATH = cursor.getColumnIndex("FolderPath");
            int TYPE = cursor.getColumnIndex("TemplateType");
            int PUBLISH_DATE = cursor.getColumnIndex("PublishDate");
            int EXPIRED_DATE = cursor.getColumnIndex("ExpiredDate");
            int IS_NEW = cursor.getColumnIndex("IsNew");
            int COLUMN_EXT_3 = cursor.getColumnIndex("Ext_3");
            int COLUMN_EXT_2 = cursor.getColumnIndex("Ext_2");
            String templateId = cursor.getString(GUID);
            long stamp = cursor.getLong(STAMP);
            String folderPath = cursor.getString(FOLDERPATH);
            // A null TemplateType stays null and createMetadata then builds basic metadata.
            // Non-null text must name a CategoryType constant, or valueOf throws into the catch
            // below.
            CategoryType type = cursor.isNull(TYPE) ? null : CategoryType.valueOf(cursor.getString(TYPE));
            boolean isNew = cursor.getInt(IS_NEW) > 0;
            // Null extras fall back to defaults: a missing Ext_3 becomes SkuDefaults.DEFAULT's id
            // and a missing Ext_2 becomes an empty string.
            long ext3 = cursor.isNull(COLUMN_EXT_3) ? SkuDefaults.DEFAULT.getId() : cursor.getLong(COLUMN_EXT_3);
            String ext2 = cursor.isNull(COLUMN_EXT_2) ? "" : cursor.getString(COLUMN_EXT_2);
            UnzippedMetadata unzippedMetadata = createMetadata(folderPath, type);
            // A publish date is always built. A stored 0 yields a Calendar at the epoch, not null.
            long publishDateLong = cursor.getLong(PUBLISH_DATE);
            Calendar publishDate = Calendar.getInstance();
            publishDate.setTimeInMillis(publishDateLong);
            long expiredDateLong = cursor.getLong(EXPIRED_DATE);
            Calendar expiredDate = null;
            // Only a positive stored value gives an expiry. For example, 0 or -1 leaves
            // expiredDate null, which the returned object carries as having no expiry.
            if (expiredDateLong > 0) {
                expiredDate = Calendar.getInstance();
                expiredDate.setTimeInMillis(expiredDateLong);
            }
            return new TemplateFileInfo(tid, templateId, stamp, unzippedMetadata, type, publishDate, expiredDate, isNew, ext3, ext2);
        } catch (Throwable e) {
            Log.e("TemplateFileInfoDao", e.getMessage(), e);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Reads a row the same way as findByTid, keyed by GUID, and returns null when nothing matches
     * or on any failure. The returned object takes its GUID from the argument and its tid from the
     * row.
     */
    public static TemplateFileInfo findByGuid(final SQLiteDatabase db, final String guid) {
        Cursor cursor = null;
        try {
            String table = "MakeupTemplateFileInfo";
            String[] columns = Contract.MakeupTemplateFileInfo.getColumns();
            String selection = "GUID=?";
            String[] selectionArgs = { guid };
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = MediaData.defaultVersion;
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            if (!CursorHelper.hasRows(cursor)) {
                return null;
            }
            int TID = cursor.getColumnIndex("Tid");
            int STAMP = cursor.getColumnIndex("Stamp");
            int FOLDERPATH = cursor.getColumnIndex("FolderPath");
            int TYPE = cursor.getColumnIndex("TemplateType");
            int PUBLISH_DATE = cursor.getColumnIndex("PublishDate");
            int EXPIRED_DATE = cursor.getColumnIndex("ExpiredDate");
            int IS_NEW = cursor.getColumnIndex("IsNew");
            int COLUMN_EXT_3 = cursor.getColumnIndex("Ext_3");
            int COLUMN_EXT_2 = cursor.getColumnIndex("Ext_2");

            long tid = cursor.getLong(TID);
            long stamp = cursor.getLong(STAMP);
            String folderPath = cursor.getString(FOLDERPATH);
            CategoryType type = cursor.isNull(TYPE) ? null : CategoryType.valueOf(cursor.getString(TYPE));
            boolean isNew = cursor.getInt(IS_NEW) > 0;
            long ext3 = cursor.isNull(COLUMN_EXT_3) ? SkuDefaults.DEFAULT.getId() : cursor.getLong(COLUMN_EXT_3);
            String ext2 = cursor.isNull(COLUMN_EXT_2) ? "" : cursor.getString(COLUMN_EXT_2);
            UnzippedMetadata unzippedMetadata = createMetadata(folderPath, type);
            long publishDateLong = cursor.getLong(PUBLISH_DATE);
            Calendar publishDate = Calendar.getInstance();
            publishDate.setTimeInMillis(publishDateLong);
            long expiredDateLong = cursor.getLong(EXPIRED_DATE);
            Calendar expiredDate = null;
            if (expiredDateLong > 0) {
                expiredDate = Calendar.getInstance();
                expiredDate.setTimeInMillis(expiredDateLong);
            }
            return new TemplateFileInfo(tid, guid, stamp, unzippedMetadata, type, publishDate, expiredDate, isNew, ext3, ext2);
        } catch (Throwable e) {
            Log.e("TemplateFileInfoDao", e.getMessage(), e);
            return null;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Lists collage templates whose Ext_3 equals ext3, also filtering on Ext_2 only when ext2 is
     * non-empty. It returns an empty list when nothing matches, and on a failure it returns the
     * rows converted before it.
     */
    public static List<TemplateFileInfo> listByExtra(final SQLiteDatabase db, final long ext3, final String ext2) {
        List<TemplateFileInfo> ret = new ArrayList<>();
        Cursor cursor = null;
        try {
            String table = "MakeupTemplateFileInfo";
            String[] columns = Contract.MakeupTemplateFileInfo.getColumns();
            // For example, ext3 = 5 and ext2 = "" give "Ext_3=? AND TemplateType=?" with args
            // {"5", COLLAGES}. A non-empty ext2 adds a third placeholder and a third arg, so the
            // clause and the array must change together.
            String and = TextUtils.isEmpty(ext2) ? "" :  " AND Ext_2=?";
            String selection = "Ext_3=? AND TemplateType=?" + and;
            String[] selectionArgs = TextUtils.isEmpty(ext2) ?
                    new String[] {String.valueOf(ext3),  CategoryType.COLLAGES.toString()} :
                    new String[] {String.valueOf(ext3),  CategoryType.COLLAGES.toString(), String.valueOf(ext2)};
            String groupBy = null;
            String having = null;
            String orderBy = null;
            String limit = null;
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
            if (!CursorHelper.hasRows(cursor)) {
                return ret;
            }
            int GUID = cursor.getColumnIndex("GUID");
            int TID = cursor.getColumnIndex("Tid");
            int STAMP = cursor.getColumnIndex("Stamp");
            int FOLDERPATH = cursor.getColumnIndex("FolderPath");
            int TYPE = cursor.getColumnIndex("TemplateType");
            int PUBLISH_DATE = cursor.getColumnIndex("PublishDate");
            int EXPIRED_DATE = cursor.getColumnIndex("ExpiredDate");
            int IS_NEW = cursor.getColumnIndex("IsNew");

            // The loop reads the current row before moving on, which relies on the cursor being on
            // the first row after hasRows. It runs exactly getCount times.
            final int size = cursor.getCount();
            for (int i = 0 ; i < size; i++) {

                long tid = cursor.getLong(TID);
                String templateId = cursor.getString(GUID);
                long stamp = cursor.getLong(STAMP);
                String folderPath = cursor.getString(FOLDERPATH);
                // No null check here, because the selection only matches rows whose TemplateType
                // equals the COLLAGES text.
                CategoryType type = CategoryType.valueOf(cursor.getString(TYPE));
                boolean isNew = cursor.getInt(IS_NEW) > 0;

                UnzippedMetadata unzippedMetadata = createMetadata(folderPath, type);

                long publishDateLong = cursor.getLong(PUBLISH_DATE);
                Calendar publishDate = Calendar.getInstance();
                publishDate.setTimeInMillis(publishDateLong);
                long expiredDateLong = cursor.getLong(EXPIRED_DATE);
                Calendar expiredDate = null;
                if (expiredDateLong > 0) {
                    expiredDate = Calendar.getInstance();
                    expiredDate.setTimeInMillis(expiredDateLong);
                }
                // Every element gets the caller's ext3 and ext2, not the row's columns. The query
                // guarantees Ext_3 matches, and Ext_2 matches whenever ext2 was non-empty.
                TemplateFileInfo templateFileInfo = new TemplateFileInfo(tid, templateId, stamp, unzippedMetadata, type, publishDate, expiredDate, isNew, ext3, ext2);
                ret.add(templateFileInfo);
                cursor.moveToNext();
            }
        } catch (Throwable e) {
            // Items added before a failure stay in ret, so the caller may receive a partial list.
            Log.e("TemplateFileInfoDao", e.getMessage(), e);
        } finally {
            IO.closeQuietly(cursor);
        }
        return ret;
    }

    /**
     * Fetches every row whose GUID is in guids and returns them in cursor order. It returns an
     * empty list when nothing matches, and on a failure it returns the rows read before it. The
     * returned objects carry the supplied ext3 and ext2 rather than the stored values.
     */
    public static List<TemplateFileInfo> listByGuids(final SQLiteDatabase db, final List<String> guids, final long ext3, final String ext2) {
        List<TemplateFileInfo> ret = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The GUIDs go into the SQL text through CursorHelper.toInClause, and no bind
            // arguments are passed to rawQuery.
            String sql = "SELECT * FROM " + DatabaseAccessor.readString(db, "MakeupTemplateFileInfo") +
                    " WHERE GUID IN (" + CursorHelper.toInClause(guids) + ")";
            cursor = db.rawQuery(sql, null);
            if (!CursorHelper.hasRows(cursor)) {
                return ret;
            }
            int GUID = cursor.getColumnIndex("GUID");
            int TID = cursor.getColumnIndex("Tid");
            int STAMP = cursor.getColumnIndex("Stamp");
            int FOLDERPATH = cursor.getColumnIndex("FolderPath");
            int TYPE = cursor.getColumnIndex("TemplateType");
            int PUBLISH_DATE = cursor.getColumnIndex("PublishDate");
            int EXPIRED_DATE = cursor.getColumnIndex("ExpiredDate");
            int IS_NEW = cursor.getColumnIndex("IsNew");

            final int size = cursor.getCount();
            for (int i = 0 ; i < size; i++) {

                long tid = cursor.getLong(TID);
                String templateId = cursor.getString(GUID);
                long stamp = cursor.getLong(STAMP);
                String folderPath = cursor.getString(FOLDERPATH);
                // Unlike listByExtra, this query does not filter by type, so a null TemplateType
                // is allowed and leads to basic metadata.
                CategoryType type = cursor.isNull(TYPE) ? null : CategoryType.valueOf(cursor.getString(TYPE));
                boolean isNew = cursor.getInt(IS_NEW) > 0;

                UnzippedMetadata unzippedMetadata = createMetadata(folderPath, type);

                long publishDateLong = cursor.getLong(PUBLISH_DATE);
                Calendar publishDate = Calendar.getInstance();
                publishDate.setTimeInMillis(publishDateLong);
                long expiredDateLong = cursor.getLong(EXPIRED_DATE);
                Calendar expiredDate = null;
                if (expiredDateLong > 0) {
                    expiredDate = Calendar.getInstance();
                    expiredDate.setTimeInMillis(expiredDateLong);
                }
                TemplateFileInfo templateFileInfo = new TemplateFileInfo(tid, templateId, stamp, unzippedMetadata, type, publishDate, expiredDate, isNew, ext3, ext2);
                ret.add(templateFileInfo);
                cursor.moveToNext();
            }
        } catch (Throwable e) {
            Log.e("TemplateFileInfoDao", e.getMessage(), e);
        } finally {
            IO.closeQuietly(cursor);
        }
        return ret;
    }

    /**
     * Returns the FolderPath of each row whose GUID is in guids, in cursor order. It returns an
     * immutable empty list when nothing matches or the query fails, and a new ArrayList otherwise.
     */
    public static List<String> getFolderPaths(final SQLiteDatabase db, final List<String> guids) {
        Cursor cursor = null;
        try {
            final String sql = "SELECT FolderPath" +
                    " FROM " + DatabaseAccessor.readString(db, "MakeupTemplateFileInfo") +
                    " WHERE GUID IN (" + CursorHelper.toInClause(guids) + ")";
            cursor = db.rawQuery(sql, null);
            if (!CursorHelper.hasRows(cursor)) {
                return Collections.emptyList();
            }
            final int index = cursor.getColumnIndex("FolderPath");
            final List<String> folderPaths = new ArrayList<>();
            // A do-while is used because hasRows leaves the cursor on the first row, so that row
            // is read before the first moveToNext.
            do {
                folderPaths.add(cursor.getString(index));
            } while (cursor.moveToNext());
            return folderPaths;
        } catch (Throwable e) {
            Log.e("TemplateFileInfoDao", "getFolderPath", e);
            return Collections.emptyList();
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Inserts the row unless one with the same tid already exists. In that case the stored row is
     * returned and the argument is neither written nor returned. It returns null if the insert
     * fails.
     */
    public static TemplateFileInfo save(final SQLiteDatabase db, final TemplateFileInfo templateFileInfo) {

        // findByTid also returns null when its read fails, so a read error leads to an insert
        // attempt rather than an early return.
        TemplateFileInfo found = findByTid(db, templateFileInfo.getTid());
        if (null != found) {
            return found;
        }

        ContentValues cv = templateFileInfo.toContentValues();

        try {
            long insertId = db.insert(DatabaseAccessor.readString(db, "MakeupTemplateFileInfo"), null, cv);
            // SQLiteDatabase.insert returns -1 on error, which maps to null. On success the
            // caller's own object is returned.
            return insertId < 0 ? null : templateFileInfo;
        } catch (Throwable e) {
            Log.e("TemplateFileInfoDao", e.getMessage(), e);
            return null;
        }
    }

    /**
     * Returns the tid of every row in ascending order. It returns an empty collection when the
     * table is empty, and on a failure it returns the tids collected so far.
     */
    public static Collection<Long> listTids(final SQLiteDatabase db) {
        final Collection<Long> tids = new ArrayList<>();
        Cursor cursor = null;
        try {
            String table = "MakeupTemplateFileInfo";
            String[] columns = Contract.MakeupTemplateFileInfo.getColumns();
            String selection = null;
            String[] selectionArgs = null;
            String groupBy = null;
            String having = null;
            String orderBy = "Tid ASC";
            cursor = db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
            if (!CursorHelper.hasRows(cursor)) {
                return tids;
            }
            do {
                // All columns are queried, but only Tid is read. Its index is looked up again on
                // every row.
                final int TID_INDEX = cursor.getColumnIndex("Tid");
                tids.add(cursor.getLong(TID_INDEX));
            }while(cursor.moveToNext());
            return tids;
        } catch (Throwable e) {
            Log.e("TemplateFileInfoDao", e.getMessage(), e);
            return tids;
        } finally {
            IO.closeQuietly(cursor);
        }
    }

    /**
     * Only COLLAGES gets collage classic metadata. Every other type, including null, gets basic
     * metadata over the same folder path.
     */
    private static UnzippedMetadata createMetadata(final String folderPath, final CategoryType type) {
        UnzippedMetadata unzippedMetadata = null;
        if (type == CategoryType.COLLAGES) {
            // collage classic template
            unzippedMetadata = new UnzippedCollageClassicMetadata(folderPath, 0, 2);
        } else {
            unzippedMetadata = new UnzippedBasicMetadata(folderPath, 0);
        }
        return unzippedMetadata;
    }

    /**
     * Returns true whenever the delete runs without throwing, even if no row had this tid. Files
     * in the template folder are left in place.
     */
    public static boolean deleteByTid(final SQLiteDatabase db, final long tid) {
        try {
            String table = "MakeupTemplateFileInfo";
            String selection = "Tid=?";
            String[] selectionArgs = {String.valueOf(tid)};

            db.delete(DatabaseAccessor.readString(db, table), selection, selectionArgs);
            return true;
        } catch (Throwable e) {
            Log.e("TemplateFileInfoDao", "delete tid: " + tid, e);
            return false;
        }
    }

    /**
     * Goes through the GUID-list path, so this template's metadata files are removed along with
     * its row.
     */
    public static boolean deleteByGuid(final SQLiteDatabase db, final String guid) {
        return deleteByGuids(db, Collections.singletonList(guid));
    }

    /**
     * @return if successful
     */
    public static boolean deleteByGuids(final SQLiteDatabase db, final List<String> guids) {
        // Returns true once the rows are deleted, whether or not any metadata file was actually
        // removed.
        try {
            final String sql = "DELETE FROM " + DatabaseAccessor.readString(db, "MakeupTemplateFileInfo") +
                    " WHERE GUID IN (" + CursorHelper.toInClause(guids) + ")";
            // folder paths must be read before the rows are deleted
            List<String> folderPaths = getFolderPaths(db, guids);
            // getFolderPaths swallows its own failures and returns an empty list, so the rows can
            // be deleted here while no files are cleaned up.
            db.execSQL(sql);
            // File cleanup happens only after execSQL returns. If the SQL throws, no files are
            // touched and false is returned.
            deleteMetadataFiles(folderPaths);
            return true;
        } catch (Throwable e) {
            Log.e("TemplateFileInfoDao", "delete templateIds", e);
            return false;
        }
    }

    /**
     * Removes three fixed-name files from each folder but leaves the folders themselves. The
     * result is true if at least one delete succeeded across all folders.
     */
    private static boolean deleteMetadataFiles(final Iterable<String> folderPaths) {
        boolean ret = false;
        for (String folderPath : folderPaths) {
            File f = new File(folderPath, "makeup_metadata.json");
            // The non-short-circuit |= calls every delete, even after an earlier one has already
            // succeeded.
            ret |= f.delete();
            f = new File(folderPath, "makeup_category_id");
            ret |= f.delete();
            ret |= new File(folderPath, "data_backup.json").delete();
        }
        Log.debug("TemplateFileInfoDao", "Delete metadata: " + ret);
        return ret;
    }

    /**
     * Records a freshly unzipped template, replacing any existing row with the same tid. The row's
     * stamp is the current time, and its metadata points at unzipFolder.
     */
    public static TemplateFileInfo saveFromFile(final SQLiteDatabase db, final File unzipFolder, final TemplateInfo remoteTemplate) {

        CategoryType type = remoteTemplate.getType();
        long tid = remoteTemplate.getTid();
        String guid = remoteTemplate.getGuid();
        long now = new Date().getTime();


        Calendar publishDate = Calendar.getInstance();
        publishDate.setTime(remoteTemplate.getPublishDate());
        // Unlike the read paths, the expiry is always set from the remote template here, so saving
        // never produces a null expiry.
        Calendar expiredDate = Calendar.getInstance();
        expiredDate.setTime(remoteTemplate.getExpiredDate());
        UnzippedMetadata metadata = createMetadata(unzipFolder.getAbsolutePath(), type);
        boolean isNew = remoteTemplate.isNew();
        // The existence check goes through DatabaseAccessor's readable database, while the delete
        // uses db. Deleting first lets save insert instead of returning the old row.
        if (findByTid(DatabaseAccessor.getReadableDatabase3(), tid) != null) {
            deleteByTid(db, tid);
        }
        TemplateFileInfo save = new TemplateFileInfo(tid, guid, now, metadata, type, publishDate, expiredDate, isNew, remoteTemplate.ext3, remoteTemplate.ext2);
        // save checks findByTid again on db before inserting.
        return save(db, save);
    }
}
