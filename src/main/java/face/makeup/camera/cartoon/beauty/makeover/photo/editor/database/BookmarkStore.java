package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.MediaStore;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;

import java.util.ArrayList;
import java.util.List;

import static face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.DatabaseOpenHelper2.*;

/**
 * The albums of the photo library and the images in each. The library is a copy of the device's
 * media store, read again when a caller asks for fresh albums.
 */
public class BookmarkStore {
    private static final String[] MEDIA_COLUMNS = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATA,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.DATE_MODIFIED,
    };

    /**
     * All albums, newest first, each with its photo count and newest image as cover.
     * With refresh set, the library is first read again from the media store.
     */
    public List<AlbumEntity> queryAlbums(boolean refresh) {
        if (refresh) {
            syncFromMediaStore();
        }
        List<AlbumEntity> albums = new ArrayList<>();
        SQLiteDatabase db = MediaData.getReadableDatabase2();
        try (Cursor cursor = db.rawQuery("SELECT a." + COL_ID + ", a." + COL_NAME + ", a." + COL_IS_SAMPLE
                + ", a." + COL_DATE_MODIFIED + ", COUNT(i." + COL_ID + ")"
                + " FROM " + TABLE_ALBUM + " a LEFT JOIN " + TABLE_IMAGE + " i ON i." + COL_ALBUM_ID + " = a." + COL_ID
                + " GROUP BY a." + COL_ID + " ORDER BY a." + COL_DATE_MODIFIED + " DESC", null)) {
            while (cursor.moveToNext()) {
                albums.add(toAlbum(db, cursor));
            }
        }
        return albums;
    }

    /** The albums as last read, without reading the media store again unless asked. */
    public List<AlbumEntity> getAlbums(boolean refresh) {
        return queryAlbums(refresh);
    }

    public AlbumEntity queryById(long albumId) {
        SQLiteDatabase db = MediaData.getReadableDatabase2();
        try (Cursor cursor = db.rawQuery("SELECT a." + COL_ID + ", a." + COL_NAME + ", a." + COL_IS_SAMPLE
                + ", a." + COL_DATE_MODIFIED + ", (SELECT COUNT(*) FROM " + TABLE_IMAGE + " i WHERE i." + COL_ALBUM_ID + " = a." + COL_ID + ")"
                + " FROM " + TABLE_ALBUM + " a WHERE a." + COL_ID + " = ?", new String[]{String.valueOf(albumId)})) {
            return cursor.moveToFirst() ? toAlbum(db, cursor) : null;
        }
    }

    /** Ids of the album's photos, newest first. */
    public long[] getPhotoIds(long albumId) {
        SQLiteDatabase db = MediaData.getReadableDatabase2();
        try (Cursor cursor = db.query(TABLE_IMAGE, new String[]{COL_ID}, COL_ALBUM_ID + " = ?",
                new String[]{String.valueOf(albumId)}, null, null, COL_DATE_MODIFIED + " DESC, " + COL_ID + " DESC")) {
            long[] ids = new long[cursor.getCount()];
            for (int i = 0; cursor.moveToNext(); ++i) {
                ids[i] = cursor.getLong(0);
            }
            return ids;
        }
    }

    /** Ids of the album's images; a photo is one image, so these are the photo ids. */
    public long[] getImageIds(long albumId) {
        return getPhotoIds(albumId);
    }

    private static AlbumEntity toAlbum(SQLiteDatabase db, Cursor cursor) {
        long albumId = cursor.getLong(0);
        long coverId = -1L;
        String coverPath = null;
        try (Cursor cover = db.query(TABLE_IMAGE, new String[]{COL_ID, COL_PATH}, COL_ALBUM_ID + " = ?",
                new String[]{String.valueOf(albumId)}, null, null, COL_DATE_MODIFIED + " DESC, " + COL_ID + " DESC", "1")) {
            if (cover.moveToFirst()) {
                coverId = cover.getLong(0);
                coverPath = cover.getString(1);
            }
        }
        return new AlbumEntity(albumId, cursor.getString(1), cursor.getInt(4), coverId, coverId, coverPath,
                cursor.getLong(3), cursor.getInt(2) != 0);
    }

    /**
     * Replaces the library's media-store rows with what the media store holds now. Sample albums
     * (not from the media store) are kept. Where the media store can't be read, nothing changes.
     */
    public void syncFromMediaStore() {
        Cursor cursor;
        try {
            cursor = Globals.getAppContext().getContentResolver().query(MediaData.imageUri, MEDIA_COLUMNS, null, null, null);
        } catch (RuntimeException e) {
            return;
        }
        if (cursor == null) {
            return;
        }
        SQLiteDatabase db = MediaData.getWritableDatabase2();
        db.beginTransaction();
        try {
            String notSample = COL_IS_SAMPLE + " = 0";
            db.delete(TABLE_IMAGE, COL_ALBUM_ID + " IN (SELECT " + COL_ID + " FROM " + TABLE_ALBUM + " WHERE " + notSample + ")", null);
            db.delete(TABLE_ALBUM, notSample, null);
            while (cursor.moveToNext()) {
                long imageId = cursor.getLong(0);
                long albumId = cursor.getLong(1);
                long modified = cursor.getLong(7);

                ContentValues album = new ContentValues();
                album.put(COL_ID, albumId);
                album.put(COL_NAME, cursor.isNull(2) ? "" : cursor.getString(2));
                album.put(COL_IS_SAMPLE, 0);
                album.put(COL_DATE_MODIFIED, modified);
                if (db.insertWithOnConflict(TABLE_ALBUM, null, album, SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
                    db.execSQL("UPDATE " + TABLE_ALBUM + " SET " + COL_DATE_MODIFIED + " = MAX(" + COL_DATE_MODIFIED + ", ?) WHERE " + COL_ID + " = ?",
                            new Object[]{modified, albumId});
                }

                ContentValues image = new ContentValues();
                image.put(COL_ID, imageId);
                image.put(COL_ALBUM_ID, albumId);
                image.put(COL_PATH, cursor.isNull(3) ? "" : cursor.getString(3));
                image.put(COL_WIDTH, cursor.getInt(4));
                image.put(COL_HEIGHT, cursor.getInt(5));
                image.put(COL_ORIENTATION, cursor.getInt(6));
                image.put(COL_DATE_MODIFIED, modified);
                db.insertWithOnConflict(TABLE_IMAGE, null, image, SQLiteDatabase.CONFLICT_REPLACE);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            cursor.close();
        }
    }
}
