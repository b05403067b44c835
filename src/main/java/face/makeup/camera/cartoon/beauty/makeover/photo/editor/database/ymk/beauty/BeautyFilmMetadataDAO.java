/*
 * Keeps beauty film rows keyed by film and category, creating the table if needed before deleting
 * a category's films.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.beauty;

import android.database.sqlite.SQLiteDatabase;

/** The beauty tip films stored per category. */
public final class BeautyFilmMetadataDAO {
    public static final String TABLE = "BeautyFilm";

    private BeautyFilmMetadataDAO() {
    }

    private static void ensureTable(SQLiteDatabase db) {
        // Keying on the pair lets one film be stored under several categories; deleting one
        // category leaves that film's rows in other categories.
        db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE
                + " (FilmId INTEGER NOT NULL, CategoryId INTEGER NOT NULL, Json TEXT NOT NULL, PRIMARY KEY (FilmId, CategoryId))");
    }

    /** Removes the category's films. */
    public static void deleteAll(SQLiteDatabase db, long categoryId) {
        ensureTable(db);
        db.delete(TABLE, "CategoryId = ?", new String[]{String.valueOf(categoryId)});
    }
}
