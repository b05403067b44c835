/*
 * Creates, writes and reads the SKU table, keyed by guid plus account id, with the raw server JSON
 * and the columns used for filtering. Writers build rows through toValues. Readers query the Json,
 * DownloadType, Selected and Deleted columns in that order and rebuild SkuMetadata from them with
 * toMetadata. Every public method calls ensureTable first, which runs CREATE TABLE at most once
 * per database path in the process.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuWithMetadata;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SKUs the app has fetched, one row per SKU guid and account (language) id, in the template
 * database. The row keeps the server's JSON, so the metadata is rebuilt from it as it came.
 */
public final class SkuMetadataTable {
    public static final String TABLE = "SkuMetadata";

    static final String GUID = "Guid";
    static final String ACCOUNT_ID = "AccountId";
    static final String JSON = "Json";
    static final String DOWNLOAD_TYPE = "DownloadType";
    static final String LAST_MODIFIED = "LastModified";
    static final String START_TIME = "StartTime";
    static final String END_TIME = "EndTime";
    static final String SELECTED = "Selected";
    static final String DELETED = "Deleted";

    /**
     * Database paths for which the create statement already ran; the set is concurrent, so when
     * two threads arrive with the same path, only the one whose add succeeds executes it.
     */
    private static final Set<String> CREATED = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private SkuMetadataTable() {
    }

    /** Creates the table in this database if it is not there yet. */
    public static void ensureTable(SQLiteDatabase db) {
        if (CREATED.add(db.getPath())) {
            // The composite primary key allows one row per guid and account, so the same SKU can
            // be stored once for each account.
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                    + GUID + " TEXT NOT NULL, "
                    + ACCOUNT_ID + " TEXT NOT NULL, "
                    + JSON + " TEXT NOT NULL, "
                    + DOWNLOAD_TYPE + " TEXT, "
                    + LAST_MODIFIED + " INTEGER NOT NULL DEFAULT 0, "
                    + START_TIME + " INTEGER NOT NULL DEFAULT 0, "
                    + END_TIME + " INTEGER NOT NULL DEFAULT 0, "
                    + SELECTED + " INTEGER NOT NULL DEFAULT 0, "
                    + DELETED + " INTEGER NOT NULL DEFAULT 0, "
                    + "PRIMARY KEY (" + GUID + ", " + ACCOUNT_ID + "))");
        }
    }

    /**
     * Deleted is left out, so callers decide it: an insert falls back to the column default 0, and
     * an update sets it explicitly.
     */
    private static ContentValues toValues(SkuMetadata metadata, String accountId, JSONObject json, String downloadType) {
        ContentValues values = new ContentValues();
        values.put(GUID, metadata.getGuid());
        values.put(ACCOUNT_ID, accountId);
        values.put(JSON, json.toString());
        values.put(DOWNLOAD_TYPE, downloadType);
        values.put(LAST_MODIFIED, metadata.getLastModified());
        values.put(START_TIME, metadata.getStartTime());
        values.put(END_TIME, metadata.getEndTime());
        values.put(SELECTED, metadata.isSelected() ? 1 : 0);
        return values;
    }

    public static void insertSkuMetadata(SQLiteDatabase db, SkuMetadata metadata, String accountId, JSONObject json, String downloadType) {
        ensureTable(db);
        // Replace deletes a conflicting row for the same guid and account and inserts the new one,
        // so the row's Deleted mark returns to 0 as well.
        db.insertWithOnConflict(TABLE, null, toValues(metadata, accountId, json, downloadType), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public static void updateSkuMetadata(SQLiteDatabase db, SkuMetadata metadata, String accountId, JSONObject json, String downloadType) {
        ensureTable(db);
        ContentValues values = toValues(metadata, accountId, json, downloadType);
        values.put(DELETED, 0);
        // Only an existing row is changed; when none matches the guid and account, nothing is
        // written. Deleted is cleared, so an updated SKU is no longer marked deleted.
        db.update(TABLE, values, GUID + " = ? AND " + ACCOUNT_ID + " = ?", new String[]{metadata.getGuid(), accountId});
    }

    /** Marks these SKUs as the selected ones (for every account). */
    public static void updateSkuFlags(SQLiteDatabase db, List<?> guids) {
        // Only sets the flag; rows not in the list keep their Selected value. Each element is
        // matched by its String.valueOf form, across every account.
        ensureTable(db);
        ContentValues values = new ContentValues();
        values.put(SELECTED, 1);
        for (Object guid : guids) {
            db.update(TABLE, values, GUID + " = ?", new String[]{String.valueOf(guid)});
        }
    }

    public static SkuWithMetadata selectSkuWithMetadata(SQLiteDatabase db, String guid, String accountId) {
        ensureTable(db);
        try (Cursor cursor = db.query(TABLE, new String[]{JSON, DOWNLOAD_TYPE, SELECTED, DELETED},
                GUID + " = ? AND " + ACCOUNT_ID + " = ?", new String[]{guid, accountId}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            // The parsed JSON is returned alongside the metadata; unparsable JSON makes the whole
            // lookup return null.
            JSONObject json = new JSONObject(cursor.getString(0));
            return new SkuWithMetadata(json, toMetadata(cursor, json));
        } catch (JSONException e) {
            return null;
        }
    }

    /** The SKU for this account if it is valid at the time (between its start and end), else null. */
    public static SkuMetadata selectValidSku(SQLiteDatabase db, String guid, long time, String accountId) {
        ensureTable(db);
        // Both bounds are inclusive: with StartTime 100 and EndTime 200, times 100 through 200
        // match and 201 does not.
        try (Cursor cursor = db.query(TABLE, new String[]{JSON, DOWNLOAD_TYPE, SELECTED, DELETED},
                GUID + " = ? AND " + ACCOUNT_ID + " = ? AND " + START_TIME + " <= ? AND " + END_TIME + " >= ?",
                new String[]{guid, accountId, String.valueOf(time), String.valueOf(time)}, null, null, null)) {
            return cursor.moveToFirst() ? toMetadata(cursor) : null;
        }
    }

    /**
     * The SKU's rows for this account: only those valid at the time, or every row when expired
     * ones are asked for too.
     */
    public static Collection<SkuMetadata> selectSkuMetadata(SQLiteDatabase db, String guid, long time, boolean includeExpired, String accountId) {
        ensureTable(db);
        String selection = GUID + " = ? AND " + ACCOUNT_ID + " = ?";
        String[] args = {guid, accountId};
        // The primary key allows one row per guid and account, so the list holds zero or one
        // element. With includeExpired the time window is dropped, so rows not yet started are
        // returned as well.
        if (!includeExpired) {
            selection += " AND " + START_TIME + " <= ? AND " + END_TIME + " >= ?";
            args = new String[]{guid, accountId, String.valueOf(time), String.valueOf(time)};
        }
        List<SkuMetadata> list = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, new String[]{JSON, DOWNLOAD_TYPE, SELECTED, DELETED}, selection, args, null, null, null)) {
            // Rows whose JSON does not parse are skipped rather than failing the query.
            while (cursor.moveToNext()) {
                SkuMetadata metadata = toMetadata(cursor);
                if (metadata != null) {
                    list.add(metadata);
                }
            }
        }
        return list;
    }

    public static Collection<String> selectSkuIds(SQLiteDatabase db, String accountId) {
        ensureTable(db);
        List<String> ids = new ArrayList<>();
        // There is no Deleted filter here, so guids marked deleted are listed too.
        try (Cursor cursor = db.query(TABLE, new String[]{GUID}, ACCOUNT_ID + " = ?", new String[]{accountId}, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /**
     * Empties the table for all accounts; the result is always TRUE.
     */
    public static Boolean deleteAll(SQLiteDatabase db) {
        ensureTable(db);
        db.delete(TABLE, null, null);
        return Boolean.TRUE;
    }

    /** The metadata of the cursor's row (columns Json, DownloadType, Selected, Deleted), or null. */
    static SkuMetadata toMetadata(Cursor cursor) {
        // Relies on the caller's column order: index 0 must be Json, 1 DownloadType, 2 Selected
        // and 3 Deleted.
        try {
            return toMetadata(cursor, new JSONObject(cursor.getString(0)));
        } catch (JSONException e) {
            return null;
        }
    }

    private static SkuMetadata toMetadata(Cursor cursor, JSONObject json) {
        SkuMetadata metadata = new SkuMetadata(json, cursor.getString(1));
        // Selected and Deleted come from the row's columns, which are changed in place by updates
        // while the stored JSON is not.
        metadata.setSelected(cursor.getInt(2) != 0);
        metadata.setDeleted(cursor.getInt(3) != 0);
        return metadata;
    }
}
