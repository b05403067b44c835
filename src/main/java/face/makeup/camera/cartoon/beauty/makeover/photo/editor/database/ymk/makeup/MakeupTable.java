package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup;

import android.database.sqlite.SQLiteDatabase;

/**
 * The makeup items (looks and templates) the server listed, one row per template id, kept as the
 * server's JSON: {"Tid", "Guid", "Json"}.
 */
public final class MakeupTable {
    public static final String TABLE = "MakeupItem";

    private MakeupTable() {
    }

    /** Creates the table in this database if it is not there yet. */
    public static void prepare(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (Tid INTEGER PRIMARY KEY, Guid TEXT NOT NULL, Json TEXT NOT NULL)");
        db.execSQL("CREATE INDEX IF NOT EXISTS MakeupItem_Guid ON " + TABLE + " (Guid)");
    }
}
