/*
 * Deletes every row of the MakeupTable table, after MakeupTable.prepare has run on the database.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup;

import android.database.sqlite.SQLiteDatabase;

/** Clears the stored makeup items. */
public final class MakeupItemDAO {
    private MakeupItemDAO() {
    }

    public static void deleteAll(SQLiteDatabase db) {
        MakeupTable.prepare(db);
        // A null where clause removes all rows.
        db.delete(MakeupTable.TABLE, null, null);
    }
}
