/*
 * Reads, deletes and flags stored SKU rows through SkuMetadataTable without checking for parsed
 * templates, so it sees every row the SKU query stored. Lookups go by account, while cached ids,
 * deletion and the deleted flag cover all accounts. Each method that queries the table directly
 * first calls ensureTable, so the table exists before it is read or written.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuWithMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.db.SkuMetadataTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The stored SKUs as a cache: their ids, and a "deleted" mark for SKUs the user removed (their
 * rows stay until they are cleaned up).
 */
public final class SkuCacheDAO {
    private SkuCacheDAO() {
    }

    /**
     * Null when no row exists for this guid and account, or when the row's JSON does not parse.
     */
    public static SkuMetadata getMetadata(SQLiteDatabase db, String guid, String accountId) {
        SkuWithMetadata row = SkuMetadataTable.selectSkuWithMetadata(db, guid, accountId);
        return row == null ? null : row.getMetadata();
    }

    /** Ids of the account's SKUs. */
    public static List<String> getAllIds(SQLiteDatabase db, String accountId) {
        // Copied into a new list that the caller may change; rows marked deleted are included.
        return new ArrayList<>(SkuMetadataTable.selectSkuIds(db, accountId));
    }

    /** Ids of every stored SKU, of all accounts, once each. */
    public static List<String> getCachedIds(SQLiteDatabase db) {
        SkuMetadataTable.ensureTable(db);
        List<String> ids = new ArrayList<>();
        // The distinct flag makes a guid stored under two accounts appear once.
        try (Cursor cursor = db.query(true, SkuMetadataTable.TABLE, new String[]{"Guid"}, null, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                ids.add(cursor.getString(0));
            }
        }
        return ids;
    }

    /** Removes the SKU's rows of every account. */
    public static void delete(SQLiteDatabase db, String guid) {
        SkuMetadataTable.ensureTable(db);
        db.delete(SkuMetadataTable.TABLE, "Guid = ?", new String[]{guid});
    }

    public static boolean markAsDeleted(SQLiteDatabase db, Collection<String> guids) {
        return setDeleted(db, guids, true);
    }

    public static boolean unmarkDeleted(SQLiteDatabase db, Collection<String> guids) {
        return setDeleted(db, guids, false);
    }

    /**
     * A null database yields false; a guid with no row updates nothing but still counts as
     * success.
     */
    private static boolean setDeleted(SQLiteDatabase db, Collection<String> guids, boolean deleted) {
        if (db == null) {
            return false;
        }
        SkuMetadataTable.ensureTable(db);
        ContentValues values = new ContentValues();
        values.put("Deleted", deleted ? 1 : 0);
        // All guids are updated in one transaction: if an update throws, endTransaction rolls back
        // every change, so no guid is left half flagged.
        db.beginTransaction();
        try {
            for (String guid : guids) {
                db.update(SkuMetadataTable.TABLE, values, "Guid = ?", new String[]{guid});
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }
}
