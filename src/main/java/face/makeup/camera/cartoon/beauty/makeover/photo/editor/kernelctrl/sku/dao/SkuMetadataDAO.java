package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.dao;

import android.database.sqlite.SQLiteDatabase;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuWithMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.db.SkuMetadataTable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads and removes stored SKU metadata by guid and account (language) id. By guid it answers only
 * for SKUs whose templates were parsed into the database (the SKU query stores every listed SKU's
 * row before it is downloaded; SkuCacheDAO reads those).
 */
public final class SkuMetadataDAO {
    private SkuMetadataDAO() {
    }

    public static SkuMetadata getMetadata(SQLiteDatabase db, String guid, String accountId) {
        SkuWithMetadata row = SkuMetadataTable.selectSkuWithMetadata(db, guid, accountId);
        return row == null || PanelDataCenter.getSkuItems(guid).isEmpty() ? null : row.getMetadata();
    }

    public static boolean contains(SQLiteDatabase db, String guid, String accountId) {
        return getMetadata(db, guid, accountId) != null;
    }

    public static void delete(SQLiteDatabase db, String guid, String accountId) {
        SkuMetadataTable.ensureTable(db);
        db.delete(SkuMetadataTable.TABLE, "Guid = ? AND AccountId = ?", new String[]{guid, accountId});
    }

    /** Every stored SKU of the account, by guid. */
    public static Map<String, SkuMetadata> getMetadataMap(SQLiteDatabase db, String accountId) {
        Map<String, SkuMetadata> map = new LinkedHashMap<>();
        for (String guid : SkuMetadataTable.selectSkuIds(db, accountId)) {
            SkuMetadata metadata = SkuCacheDAO.getMetadata(db, guid, accountId);
            if (metadata != null) {
                map.put(guid, metadata);
            }
        }
        return map;
    }
}
