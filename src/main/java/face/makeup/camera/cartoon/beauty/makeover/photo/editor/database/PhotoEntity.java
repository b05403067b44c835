package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database;

/** A photo of the photo library as shown: its image, album, size and rotation. */
public class PhotoEntity {
    private final long id;
    private final long albumId;
    private final int width;
    private final int height;
    private final int orientation;

    public PhotoEntity(long id, long albumId, int width, int height, int orientation) {
        this.id = id;
        this.albumId = albumId;
        this.width = width;
        this.height = height;
        this.orientation = orientation;
    }

    public long getId() {
        return id;
    }

    /** A photo is one image: the photo id is the image id. */
    public long getImageId() {
        return id;
    }

    public long getAlbumId() {
        return albumId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Rotation in degrees (0, 90, 180 or 270). */
    public int getOrientation() {
        return orientation;
    }
}
