/*
 * Caches the pattern and palette built for each SKU, keyed by the metadata's GUID. Lookups through
 * different metadata objects with the same GUID therefore reach the same entry. Putting an
 * existing GUID replaces its entry.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2.Palette;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2.Pattern2;

import java.util.HashMap;
import java.util.Map;

/*package*/ final class SkuEntryMap {
    private final Map<String, SkuEntry> entries;

    /*package*/
    SkuEntryMap() {
        this.entries = new HashMap<>();
    }

    void put(SkuMetadata meta, SkuEntry entry) {
        this.entries.put(meta.getGuid(), entry);
    }

    boolean contains(SkuMetadata meta) {
        // Tests for a non-null value rather than the key, so a GUID mapped to null counts as
        // absent.
        return this.entries.get(meta.getGuid()) != null;
    }

    /**
     * Returns null both when no entry exists and when the entry holds no pattern.
     */
    Pattern2 getPattern(SkuMetadata meta) {
        SkuEntry entry = this.entries.get(meta.getGuid());
        return entry != null ? entry.pattern : null;
    }

    Palette getPalette(SkuMetadata meta) {
        SkuEntry entry = this.entries.get(meta.getGuid());
        return entry != null ? entry.palette : null;
    }

    void clear() {
        this.entries.clear();
    }

    /*package*/
    static class SkuEntry {
        Pattern2 pattern;
        Palette palette;

        SkuEntry(Pattern2 pattern, Palette palette) {
            this.pattern = pattern;
            this.palette = palette;
        }
    }
}
