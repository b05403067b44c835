package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category;

import android.database.sqlite.SQLiteDatabase;

/** The makeup categories of the category tree: {"CategoryId", "ParentId", "Json"}. */
public final class CategoryTable {
    public static final String TABLE = "MakeupCategory";

    private CategoryTable() {
    }

    /** Creates the table in this database if it is not there yet. */
    public static void prepare(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE + " (CategoryId INTEGER PRIMARY KEY, ParentId INTEGER, Json TEXT NOT NULL)");
    }
}
