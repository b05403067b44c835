package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database;

import android.database.Cursor;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;

import static face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.DatabaseOpenHelper2.*;

/** Looks up the photos and images of the photo library by id. */
public class PhotoDatabase {
    public PhotoEntity getPhoto(long photoId) {
        try (Cursor cursor = MediaData.getReadableDatabase2().query(TABLE_IMAGE,
                new String[]{COL_ID, COL_ALBUM_ID, COL_WIDTH, COL_HEIGHT, COL_ORIENTATION},
                COL_ID + " = ?", new String[]{String.valueOf(photoId)}, null, null, null)) {
            return cursor.moveToFirst()
                    ? new PhotoEntity(cursor.getLong(0), cursor.getLong(1), cursor.getInt(2), cursor.getInt(3), cursor.getInt(4))
                    : null;
        }
    }

    public PhotoEntity getPhotoEntity(long photoId) {
        return getPhoto(photoId);
    }

    public ImageEntity getImageEntity(long imageId) {
        try (Cursor cursor = MediaData.getReadableDatabase2().query(TABLE_IMAGE,
                new String[]{COL_ID, COL_ALBUM_ID, COL_PATH, COL_DATE_MODIFIED},
                COL_ID + " = ?", new String[]{String.valueOf(imageId)}, null, null, null)) {
            return cursor.moveToFirst()
                    ? new ImageEntity(cursor.getLong(0), cursor.getLong(1), cursor.getString(2), cursor.getLong(3))
                    : null;
        }
    }

    /** The image's file path, or null when the library has no such image. */
    public String getImagePath(long imageId) {
        ImageEntity image = getImageEntity(imageId);
        return image == null ? null : image.getPath();
    }

    /**
     * The image an editing session works on. A session is opened on a library image and keeps
     * its id; an id the library doesn't hold gives -1.
     */
    public long getImageId(long sessionId) {
        return getImageEntity(sessionId) != null ? sessionId : -1L;
    }
}
