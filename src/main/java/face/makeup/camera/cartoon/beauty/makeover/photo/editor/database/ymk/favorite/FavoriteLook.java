package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.favorite;

/** A look the user marked as a favorite, by its guid. */
public class FavoriteLook {
    private final String guid;

    public FavoriteLook(String guid) {
        this.guid = guid;
    }

    public String getGuid() {
        return guid;
    }
}
