package face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting;

/**
 * The app store this build is published through. The build is the generic one, for Google Play.
 */
public enum StoreProvider {
    Google(false),
    China(true);

    public static final StoreProvider CURRENT = Google;

    private final boolean china;

    StoreProvider(boolean china) {
        this.china = china;
    }

    public boolean isChina() {
        return china;
    }
}
