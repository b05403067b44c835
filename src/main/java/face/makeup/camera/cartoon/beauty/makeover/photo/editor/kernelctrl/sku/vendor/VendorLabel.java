package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.vendor;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.db.SkuMetadataTable;

/** The vendors (brands) of the stored SKUs. */
public final class VendorLabel {
    private VendorLabel() {
    }

    /** True when some stored SKU names its vendor. */
    public static boolean hasVendorInfo(SQLiteDatabase db) {
        if (db == null) {
            return false;
        }
        SkuMetadataTable.ensureTable(db);
        try (Cursor cursor = db.query(SkuMetadataTable.TABLE, new String[]{"Json"}, null, null, null, null, null)) {
            while (cursor.moveToNext()) {
                String json = cursor.getString(0);
                try {
                    if (!new org.json.JSONObject(json).optString("vendor").isEmpty()) {
                        return true;
                    }
                } catch (org.json.JSONException ignored) {
                    // a broken row names no vendor
                }
            }
        }
        return false;
    }
}
