package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

/**
 * The palette items of the colour lists.
 */
public final class ColorPalette {
    private ColorPalette() {
    }

    /**
     * A palette entry: the palette's GUID and the SKU item it comes from.
     */
    public interface Item<S> {
        String getPaletteGuid();

        S getSkuItem();
    }
}
