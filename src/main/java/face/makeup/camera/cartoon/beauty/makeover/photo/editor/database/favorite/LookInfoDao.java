package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;

/**
 * Looks downloaded into the template database, with the filter each look applies and the batch
 * session (if any) it was downloaded in.
 */
public final class LookInfoDao {
    public static final String TABLE = "LookInfo";

    private LookInfoDao() {
    }

    private static void ensureTable(SQLiteDatabase db) {
        // The look table is shared with PanelDataCenter, which defines its columns.
        face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter.prepare(db);
    }

    /** Sets the filter a look applies; a look not stored yet is added (in the current batch session). */
    public static void updateFilterGuid(SQLiteDatabase db, String lookGuid, String filterGuid) {
        ensureTable(db);
        ContentValues values = new ContentValues();
        values.put("FilterGuid", filterGuid);
        if (db.update(TABLE, values, "Guid = ?", new String[]{lookGuid}) == 0) {
            values.put("Guid", lookGuid);
            values.put("SessionId", QuickLaunchPreferenceHelper.getSessionId());
            db.insert(TABLE, null, values);
        }
    }

    /** Removes the looks downloaded in a batch session. */
    public static void delete(SQLiteDatabase db, String sessionId) {
        ensureTable(db);
        db.delete(TABLE, "SessionId = ?", new String[]{sessionId});
    }
}
