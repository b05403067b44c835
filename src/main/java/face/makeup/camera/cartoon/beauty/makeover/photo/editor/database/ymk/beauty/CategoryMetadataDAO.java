/*
 * Reads every stored beauty category from the table CategoryDao names, in Position order, and
 * deletes them all. Both methods call CategoryDao.ensureTable first.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.beauty;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model.CategoryDao;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/** Reads and clears the stored beauty categories. */
public final class CategoryMetadataDAO {
    private CategoryMetadataDAO() {
    }

    public static List<CategoryMetadata> getAll(SQLiteDatabase db) {
        CategoryDao.ensureTable(db);
        List<CategoryMetadata> list = new ArrayList<>();
        // Only the Json column is selected, so its index is 0.
        try (Cursor cursor = db.query(CategoryDao.TABLE, new String[]{"Json"}, null, null, null, null, "Position")) {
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

    public static void deleteAll(SQLiteDatabase db) {
        CategoryDao.ensureTable(db);
        // A null where clause deletes every row of the table.
        db.delete(CategoryDao.TABLE, null, null);
    }
}
