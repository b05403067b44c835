package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;

/** Looks up stored makeup items by template id. */
public final class MakeupItemMetadataDao {
    private MakeupItemMetadataDao() {
    }

    /** The stored item with this template id, or null when there is none. */
    public static MakeupItemMetadata findByTid(SQLiteDatabase db, long tid) {
        MakeupTable.prepare(db);
        try (Cursor cursor = db.query(MakeupTable.TABLE, new String[]{"Json"}, "Tid = ?",
                new String[]{String.valueOf(tid)}, null, null, null)) {
            return cursor.moveToFirst() ? new MakeupItemMetadata(cursor.getString(0)) : null;
        } catch (JSONException e) {
            return null;
        }
    }
}
