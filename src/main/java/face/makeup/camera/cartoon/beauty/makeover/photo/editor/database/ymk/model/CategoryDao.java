package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** The beauty categories stored for the category page, in their page order. */
public final class CategoryDao {
    public static final String TABLE = "BeautyCategory";

    private CategoryDao() {
    }

    /** Creates the table in this database if it is not there yet. */
    public static void ensureTable(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (CategoryId INTEGER PRIMARY KEY, Position INTEGER NOT NULL, Json TEXT NOT NULL)");
    }

    /** Stores a category at a position (1 is first); a category stored before is replaced. */
    public static void insert(SQLiteDatabase db, int position, CategoryMetadata category) {
        ensureTable(db);
        ContentValues values = new ContentValues();
        values.put("CategoryId", category.getId());
        values.put("Position", position);
        values.put("Json", category.getJson().toString());
        db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored categories in page order; a row that doesn't parse is left out. */
    public static List<CategoryMetadata> queryAll(SQLiteDatabase db) {
        ensureTable(db);
        List<CategoryMetadata> list = new ArrayList<>();
        try (Cursor cursor = db.query(TABLE, new String[]{"Json"}, null, null, null, null, "Position")) {
            while (cursor.moveToNext()) {
                try {
                    list.add(new CategoryMetadata(cursor.getString(0)));
                } catch (JSONException ignored) {
                    // a broken row is skipped
                }
            }
        }
        return list;
    }
}
