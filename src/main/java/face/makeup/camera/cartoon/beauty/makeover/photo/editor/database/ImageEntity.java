/*
 * Holds one Image row of the photo library as an immutable value, built by the by-id lookup from
 * its id, album, path and modified time.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database;

/** An image file of the photo library. */
public class ImageEntity {
    private final long id;
    private final long albumId;
    private final String path;
    /**
     * The media-store modified time as copied at sync; album covers and photo order sort on it,
     * newest first.
     */
    private final long dateModified;

    public ImageEntity(long id, long albumId, String path, long dateModified) {
        this.id = id;
        this.albumId = albumId;
        this.path = path;
        this.dateModified = dateModified;
    }

    public long getId() {
        return id;
    }

    public long getAlbumId() {
        return albumId;
    }

    /** The image file's absolute path. */
    public String getPath() {
        return path;
    }

    public String getFilePath() {
        return path;
    }

    public long getDateModified() {
        return dateModified;
    }
}
