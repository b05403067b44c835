package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

/**
 * The pattern items of the SKU lists; PatternEntry is PatternListAdapter's.
 */
public final class SkuAdapterItems {
    private SkuAdapterItems() {
    }

    public interface PatternEntry extends PatternListAdapter.PatternEntry {
    }
}
