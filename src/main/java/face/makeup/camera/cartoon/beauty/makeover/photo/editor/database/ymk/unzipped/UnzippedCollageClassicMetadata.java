package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.unzipped;

/** An unzipped collage template with the classic layout: a frame for a number of photos. */
public class UnzippedCollageClassicMetadata extends UnzippedMetadata {
    private final int photoCount;

    public UnzippedCollageClassicMetadata(String folderPath, int version, int photoCount) {
        super(folderPath, version);
        this.photoCount = photoCount;
    }

    public int getPhotoCount() {
        return photoCount;
    }
}
