package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite;

/** A look of a downloaded template: its guid and where its thumbnail is saved. */
public class LookInfo {
    private final String guid;
    private final String thumbnailPath;

    public LookInfo(String guid, String thumbnailPath) {
        this.guid = guid;
        this.thumbnailPath = thumbnailPath;
    }

    public String getGuid() {
        return guid;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }
}
