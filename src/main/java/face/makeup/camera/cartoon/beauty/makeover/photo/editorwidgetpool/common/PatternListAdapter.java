package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

/**
 * The pattern items of the pattern lists.
 */
public final class PatternListAdapter {
    private PatternListAdapter() {
    }

    /**
     * A pattern entry: its id and the pattern it shows. Every BaseItemAdapter.BaseItem is one.
     */
    public interface PatternEntry {
        String getId();

        SkuUnit2.Pattern2 getPattern();
    }
}
