package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

/**
 * The pattern items of the pattern adapters; PatternItem is a PatternListAdapter entry.
 */
public final class PatternItemAdapter {
    private PatternItemAdapter() {
    }

    public interface PatternItem extends PatternListAdapter.PatternEntry {
    }
}
