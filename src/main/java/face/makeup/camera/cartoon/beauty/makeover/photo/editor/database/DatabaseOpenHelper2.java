/*
 * Creates and versions the photo library's SQLite database, which has two tables. Album rows are
 * keyed by the media-store bucket id. Image rows are keyed by the media-store image id and point
 * at their album through AlbumId. The column constants are shared with the stores that fill and
 * query these tables.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The photo library database ("photo.db"): the albums and images the library pages show, as last
 * read from the device's media store.
 */
public class DatabaseOpenHelper2 extends SQLiteOpenHelper {
    static final String DATABASE_NAME = "photo.db";
    /**
     * Raising this runs onUpgrade, which drops both tables and all their rows.
     */
    static final int DATABASE_VERSION = 1;

    static final String TABLE_ALBUM = "Album";
    static final String TABLE_IMAGE = "Image";

    static final String COL_ID = "_id";
    static final String COL_NAME = "Name";
    /**
     * 0 marks rows copied from the media store; a sync deletes only those and keeps nonzero
     * (sample) albums.
     */
    static final String COL_IS_SAMPLE = "IsSample";
    static final String COL_DATE_MODIFIED = "DateModified";
    static final String COL_ALBUM_ID = "AlbumId";
    static final String COL_PATH = "Path";
    static final String COL_WIDTH = "Width";
    static final String COL_HEIGHT = "Height";
    static final String COL_ORIENTATION = "Orientation";

    public DatabaseOpenHelper2(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // After a sync, an album's DateModified is the newest of its images' times, and the album
        // list is sorted on it, newest first.
        db.execSQL("CREATE TABLE " + TABLE_ALBUM + " ("
                + COL_ID + " INTEGER PRIMARY KEY, "
                + COL_NAME + " TEXT NOT NULL, "
                + COL_IS_SAMPLE + " INTEGER NOT NULL DEFAULT 0, "
                + COL_DATE_MODIFIED + " INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE " + TABLE_IMAGE + " ("
                + COL_ID + " INTEGER PRIMARY KEY, "
                + COL_ALBUM_ID + " INTEGER NOT NULL, "
                + COL_PATH + " TEXT NOT NULL, "
                + COL_WIDTH + " INTEGER NOT NULL DEFAULT 0, "
                + COL_HEIGHT + " INTEGER NOT NULL DEFAULT 0, "
                + COL_ORIENTATION + " INTEGER NOT NULL DEFAULT 0, "
                + COL_DATE_MODIFIED + " INTEGER NOT NULL DEFAULT 0)");
        // Speeds up the per-album lookups for counts, covers and photo ids, all of which filter
        // Image by AlbumId.
        db.execSQL("CREATE INDEX ImageAlbumIndex ON " + TABLE_IMAGE + " (" + COL_ALBUM_ID + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Its rows are a copy of the media store, so a new schema starts empty and is filled again.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ALBUM);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_IMAGE);
        onCreate(db);
    }
}
