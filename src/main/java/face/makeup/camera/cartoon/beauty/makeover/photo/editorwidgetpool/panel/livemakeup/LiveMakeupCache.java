package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

/**
 * The live makeup panels' cache of the SKU metadata per makeup spec (DataEditCenterProvider's).
 */
public final class LiveMakeupCache {
    private LiveMakeupCache() {
    }

    /**
     * Forgets the cached metadata, e.g. when a consultation ends.
     */
    public static void clear() {
        DataEditCenterProvider.clearCache();
    }
}
