package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database;

/** A changed row of the photo library, as passed to database change listeners. */
public class DbEntry {
    private final ImageEntity image;

    public DbEntry(ImageEntity image) {
        this.image = image;
    }

    public ImageEntity getImage() {
        return image;
    }
}
