/*
 * Holds one album of the photo library as an immutable value: its id, name, photo count, cover
 * image and modified time. The library stores read these values from the Album and Image rows.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database;

/** An album of the photo library: a folder of images. */
public class AlbumEntity {
    private final long id;
    private final String name;
    private final int photoCount;
    /**
     * Built as the album's newest image id, the same value as latestImageId, or -1 when the album
     * has no image; coverPath is then null.
     */
    private final long coverImageId;
    private final long latestImageId;
    private final String coverPath;
    private final long dateModified;
    /**
     * True for sample albums, which a media-store sync leaves in place.
     */
    private final boolean sample;

    public AlbumEntity(long id, String name, int photoCount, long coverImageId, long latestImageId,
                       String coverPath, long dateModified, boolean sample) {
        this.id = id;
        this.name = name;
        this.photoCount = photoCount;
        this.coverImageId = coverImageId;
        this.latestImageId = latestImageId;
        this.coverPath = coverPath;
        this.dateModified = dateModified;
        this.sample = sample;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getPhotoCount() {
        return photoCount;
    }

    public long getCoverImageId() {
        return coverImageId;
    }

    public long getLatestImageId() {
        return latestImageId;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public long getDateModified() {
        return dateModified;
    }

    public boolean isSample() {
        return sample;
    }
}
