package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

/**
 * The items of the SKU palette lists.
 */
public final class SkuAdapter {
    private SkuAdapter() {
    }

    /**
     * A palette entry of a SKU: the SKU palette it shows, its id, and the list item it came from.
     */
    public interface SkuItem<P, I> {
        P getSkuItem();

        String getId();

        I getPaletteItem();
    }
}
