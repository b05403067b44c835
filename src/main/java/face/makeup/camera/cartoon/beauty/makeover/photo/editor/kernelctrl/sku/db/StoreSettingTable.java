/*
 * Keeps one JSON store setting per SKU guid and account in its own table, created lazily per
 * database path like the SKU table. The setting is written once from the SKU's JSON and read back
 * as a parsed object.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The store setting (shop links and such) a SKU came with, per SKU guid and account id. */
public final class StoreSettingTable {
    public static final String TABLE = "SkuStoreSetting";

    /**
     * Separate from SkuMetadataTable's set, so each table's create statement runs once per
     * database path.
     */
    private static final Set<String> CREATED = Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private StoreSettingTable() {
    }

    private static void ensureTable(SQLiteDatabase db) {
        if (CREATED.add(db.getPath())) {
            db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (Guid TEXT NOT NULL, AccountId TEXT NOT NULL, "
                    + "Setting TEXT NOT NULL, PRIMARY KEY (Guid, AccountId))");
        }
    }

    /** The stored setting, or null when there is none. */
    public static JSONObject selectStoreSetting(SQLiteDatabase db, String guid, String accountId) {
        ensureTable(db);
        try (Cursor cursor = db.query(TABLE, new String[]{"Setting"}, "Guid = ? AND AccountId = ?",
                new String[]{guid, accountId}, null, null, null)) {
            // A missing row and a stored setting that does not parse both give null.
            return cursor.moveToFirst() ? new JSONObject(cursor.getString(0)) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /** Stores the "storeSetting" object of the SKU's JSON (an empty one when it has none). */
    public static void insertStoreSetting(SQLiteDatabase db, SkuMetadata metadata, String accountId, JSONObject skuJson) {
        ensureTable(db);
        // A null JSON, or one whose storeSetting is absent or not an object, stores the empty
        // object {}.
        JSONObject setting = skuJson == null ? null : skuJson.optJSONObject("storeSetting");
        ContentValues values = new ContentValues();
        values.put("Guid", metadata.getGuid());
        values.put("AccountId", accountId);
        values.put("Setting", setting == null ? "{}" : setting.toString());
        // Ignore keeps an existing row: once a setting is stored for a guid and account, later
        // inserts do not overwrite it.
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }
}
