/*
 * Holds one process-wide list of immutable records. save is the single place that appends, and it
 * first drops any record with the same palette, pattern and sub-palette key, so keys stay unique
 * and list order is the order of last saving. put and the pattern-moving methods rebuild records
 * through toBuilder and then pass them to save. Lookups are linear scans that return the first
 * match in that order. Every method touching the list is synchronized or calls one that is, so all
 * share the instance's monitor.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * Keeps, for the running session, the colours the user picked with the colour picker: one record
 * per palette, pattern and sub-palette. Panels save a record when the picker closes and read it
 * back to show the tuned colours again. Cleared when the SKU data is reloaded.
 */
public final class ColorPickerStore {
    /**
     * Eagerly created singleton; the private constructor keeps it the only instance.
     */
    private static final ColorPickerStore INSTANCE = new ColorPickerStore();

    /**
     * Unsorted list with at most one record per palette, pattern and sub-palette key, because
     * every add goes through save.
     */
    private final List<ColorPickerRecord> records = new ArrayList<>();

    private ColorPickerStore() {
    }

    public static ColorPickerStore getInstance() {
        return INSTANCE;
    }

    // ---- writing -----------------------------------------------------------------------------

    /**
     * Adds the record, replacing one with the same palette, pattern and sub-palette.
     */
    public synchronized void save(ColorPickerRecord record) {
        // A null record is ignored, so the list never holds a null element and the scans need no
        // null check.
        if (record == null) {
            return;
        }
        // Removing through the iterator lets the list shrink during the scan without a
        // ConcurrentModificationException.
        Iterator<ColorPickerRecord> it = this.records.iterator();
        while (it.hasNext()) {
            if (it.next().sameKey(record)) {
                it.remove();
            }
        }
        // Appending after the removal moves a replaced key to the end. Example: with records (P,A)
        // then (P,B), saving a new (P,A) leaves (P,B),(P,A), so getRecord(P) now returns (P,B).
        this.records.add(record);
    }

    /**
     * Saves the record under this palette and pattern.
     */
    public void put(String paletteGuid, String patternGuid, ColorPickerRecord record) {
        // A null record is skipped. Otherwise a copy re-keyed to this palette and pattern, keeping
        // the record's sub-palette, is saved in place of the given instance.
        if (record != null) {
            this.save(record.toBuilder().setPaletteGuid(paletteGuid).setPatternGuid(patternGuid).build());
        }
    }

    /**
     * Moves the palette's records (of any pattern) to this pattern, so the picked colours follow
     * the palette when the user switches pattern.
     */
    public synchronized void linkPattern(String paletteGuid, String patternGuid) {
        // Passing null as the sub-palette moves every sub-palette of the palette.
        this.saveRecord(paletteGuid, patternGuid, null);
    }

    public void updatePattern(String paletteGuid, String patternGuid) {
        // Delegates to linkPattern with no other effect.
        this.linkPattern(paletteGuid, patternGuid);
    }

    /**
     * Moves the records of the palette and sub-palette (any sub-palette when null) to this
     * pattern.
     */
    public synchronized void saveRecord(String paletteGuid, String patternGuid, String subPaletteId) {
        // Matches are collected and removed first and saved afterwards, so save's own removal pass
        // cannot disturb the running iterator.
        List<ColorPickerRecord> moved = new ArrayList<>();
        Iterator<ColorPickerRecord> it = this.records.iterator();
        while (it.hasNext()) {
            ColorPickerRecord record = it.next();
            // A null subPaletteId means no sub-palette filter, so this method cannot target only
            // the records whose sub-palette is null.
            if (record.isOf(paletteGuid) && (subPaletteId == null || Objects.equals(subPaletteId, record.getSubPaletteId()))) {
                it.remove();
                // Only the pattern changes; toBuilder carries over the beauty mode, colours,
                // effects, mode and sub-palette index.
                moved.add(record.toBuilder().setPatternGuid(patternGuid).build());
            }
        }
        // Moved records that end up with the same key collapse into one, and the later one in list
        // order wins. Example: (P,A,s1) and (P,B,s1) moved to pattern C both become (P,C,s1), and
        // the copy of (P,B,s1) replaces the other.
        for (ColorPickerRecord record : moved) {
            this.save(record);
        }
    }

    // ---- reading -----------------------------------------------------------------------------

    /**
     * The first record of the palette, or null.
     */
    public synchronized ColorPickerRecord getRecord(String paletteGuid) {
        // The first match is the least recently saved record of the palette still present, since
        // save appends and replacement re-appends.
        for (ColorPickerRecord record : this.records) {
            if (record.isOf(paletteGuid)) {
                return record;
            }
        }
        return null;
    }

    /**
     * The palette's record whose pattern or sub-palette is the second key, or null.
     */
    public synchronized ColorPickerRecord getRecord(String paletteGuid, String patternOrSubPalette) {
        for (ColorPickerRecord record : this.records) {
            // The one key is compared with both the pattern and the sub-palette, so it matches
            // either field. Passing null returns the palette's first record whose pattern or
            // sub-palette is null.
            if (record.isOf(paletteGuid) && (Objects.equals(patternOrSubPalette, record.getPatternGuid()) || Objects.equals(patternOrSubPalette, record.getSubPaletteId()))) {
                return record;
            }
        }
        return null;
    }

    /**
     * The record of this palette, pattern and sub-palette, or null.
     */
    public synchronized ColorPickerRecord getRecord(String paletteGuid, String patternGuid, String subPaletteId) {
        for (ColorPickerRecord record : this.records) {
            // All three parts must match under Objects.equals, so null only matches null; with
            // unique keys, at most one record can match.
            if (record.isOf(paletteGuid) && Objects.equals(patternGuid, record.getPatternGuid()) && Objects.equals(subPaletteId, record.getSubPaletteId())) {
                return record;
            }
        }
        return null;
    }

    /**
     * The records of the palette, in saving order.
     */
    public synchronized List<ColorPickerRecord> getSavedRecord(String paletteGuid) {
        // Each call builds a new list, so callers can change it without touching the store; the
        // records in it are the shared immutable instances.
        List<ColorPickerRecord> out = new ArrayList<>();
        for (ColorPickerRecord record : this.records) {
            if (record.isOf(paletteGuid)) {
                out.add(record);
            }
        }
        return out;
    }

    /**
     * The records of the palette and sub-palette, in saving order.
     */
    public synchronized List<ColorPickerRecord> getRecords(String paletteGuid, String subPaletteId) {
        List<ColorPickerRecord> out = new ArrayList<>();
        for (ColorPickerRecord record : this.records) {
            // A null sub-palette selects only the palette's records without a sub-palette, unlike
            // saveRecord where null means any.
            if (record.isOf(paletteGuid) && Objects.equals(subPaletteId, record.getSubPaletteId())) {
                out.add(record);
            }
        }
        return out;
    }

    /**
     * True when a record of any sub-palette of the palette has this pattern.
     */
    public synchronized boolean contains(String paletteGuid, String patternGuid) {
        for (ColorPickerRecord record : this.records) {
            if (record.isOf(paletteGuid) && Objects.equals(patternGuid, record.getPatternGuid())) {
                return true;
            }
        }
        return false;
    }

    public boolean contains(String paletteGuid, String patternGuid, String subPaletteId) {
        // Exact-key test through the three-key getRecord, which holds the lock for its scan.
        return this.getRecord(paletteGuid, patternGuid, subPaletteId) != null;
    }

    public boolean hasRecord(String paletteGuid, String patternGuid) {
        // hasRecord and hasEntry are aliases of the two contains overloads.
        return this.contains(paletteGuid, patternGuid);
    }

    public boolean hasEntry(String paletteGuid, String patternGuid, String subPaletteId) {
        return this.contains(paletteGuid, patternGuid, subPaletteId);
    }

    /**
     * The picked colours of this palette and pattern; empty when none were picked.
     */
    public synchronized <E extends YMKPrimitiveData.ColorEntry> List<E> getColors(String paletteGuid, String patternGuid) {
        // When several sub-palettes of the palette share the pattern, only the colours of the
        // earliest saved one are returned.
        for (ColorPickerRecord record : this.records) {
            if (record.isOf(paletteGuid) && Objects.equals(patternGuid, record.getPatternGuid())) {
                // This is the record's unmodifiable list, so callers must copy it before changing
                // it.
                return record.getColors();
            }
        }
        // Collections.emptyList is immutable as well, so both outcomes reject writes.
        return Collections.emptyList();
    }

    public <E extends YMKPrimitiveData.ColorEntry> List<E> getColors(String paletteGuid, String patternGuid, String subPaletteId) {
        ColorPickerRecord record = this.getRecord(paletteGuid, patternGuid, subPaletteId);
        // The explicit type arguments keep the element type E on both branches of the conditional.
        return record == null ? Collections.<E>emptyList() : record.<E>getColors();
    }

    // ---- removing ----------------------------------------------------------------------------

    public synchronized void removeRecord(String paletteGuid) {
        // Drops every record of the palette, whatever its pattern and sub-palette.
        Iterator<ColorPickerRecord> it = this.records.iterator();
        while (it.hasNext()) {
            if (it.next().isOf(paletteGuid)) {
                it.remove();
            }
        }
    }

    /**
     * Here a null sub-palette removes only the records whose sub-palette is null.
     */
    public synchronized void removeRecord(String paletteGuid, String subPaletteId) {
        Iterator<ColorPickerRecord> it = this.records.iterator();
        while (it.hasNext()) {
            ColorPickerRecord record = it.next();
            if (record.isOf(paletteGuid) && Objects.equals(subPaletteId, record.getSubPaletteId())) {
                it.remove();
            }
        }
    }

    public void removeRecords(String paletteGuid) {
        // Both removeRecords overloads only forward to removeRecord with the same arguments.
        this.removeRecord(paletteGuid);
    }

    public void removeRecords(String paletteGuid, String subPaletteId) {
        this.removeRecord(paletteGuid, subPaletteId);
    }

    public synchronized void clearColors(String paletteGuid, String patternGuid, String subPaletteId) {
        // The nested getRecord re-enters the lock this method already holds.
        ColorPickerRecord record = this.getRecord(paletteGuid, patternGuid, subPaletteId);
        if (record != null) {
            // List.remove compares with equals, which ColorPickerRecord does not override, so only
            // this very instance is removed.
            this.records.remove(record);
        }
    }

    public synchronized void clear() {
        // Empties the store for every palette; records already handed out stay usable because they
        // are immutable.
        this.records.clear();
    }

    /**
     * The colours picked for one palette (and pattern and sub-palette), with the beauty mode they
     * were picked in and the pattern effects in use then.
     */
    public static final class ColorPickerRecord {
        /**
         * Only paletteGuid, patternGuid and subPaletteId form the key; the other fields do not
         * affect replacement or lookup.
         */
        private final BeautyMode beautyMode;
        private final String paletteGuid;
        private final String patternGuid;
        private final String subPaletteId;
        /**
         * Stays -1 when the builder never set it.
         */
        private final int subPaletteIndex;
        private final List<YMKPrimitiveData.ColorEntry> colors;
        /**
         * effects and mode are untyped; their getters cast to whatever type the caller assigns
         * them to.
         */
        private final Object effects;
        private final Object mode;

        ColorPickerRecord(Builder builder) {
            this.beautyMode = builder.beautyMode;
            this.paletteGuid = builder.paletteGuid;
            this.patternGuid = builder.patternGuid;
            this.subPaletteId = builder.subPaletteId;
            this.subPaletteIndex = builder.subPaletteIndex;
            // Copying and then wrapping keeps later changes to the builder's list from reaching
            // this record.
            this.colors = Collections.unmodifiableList(new ArrayList<>(builder.colors));
            this.effects = builder.effects;
            this.mode = builder.mode;
        }

        boolean isOf(String paletteGuid) {
            // Objects.equals lets a null palette GUID match records saved with a null palette.
            return Objects.equals(paletteGuid, this.paletteGuid);
        }

        boolean sameKey(ColorPickerRecord other) {
            // Only the three key fields are compared, so records that differ only in colours or
            // beauty mode still replace each other.
            return Objects.equals(this.paletteGuid, other.paletteGuid) && Objects.equals(this.patternGuid, other.patternGuid) && Objects.equals(this.subPaletteId, other.subPaletteId);
        }

        public BeautyMode getBeautyMode() {
            return this.beautyMode;
        }

        public String getPaletteGuid() {
            return this.paletteGuid;
        }

        /**
         * getPaletteId, getPatternId and getSubPaletteGuid return the same fields as
         * getPaletteGuid, getPatternGuid and getSubPaletteId.
         */
        public String getPaletteId() {
            return this.paletteGuid;
        }

        public String getPatternGuid() {
            return this.patternGuid;
        }

        public String getPatternId() {
            return this.patternGuid;
        }

        public String getSubPaletteId() {
            return this.subPaletteId;
        }

        public String getSubPaletteGuid() {
            return this.subPaletteId;
        }

        public int getSubPaletteIndex() {
            return this.subPaletteIndex;
        }

        /**
         * The picked colours (read-only).
         */
        @SuppressWarnings("unchecked")
        public <E extends YMKPrimitiveData.ColorEntry> List<E> getColors() {
            // The cast is unchecked: the list holds ColorEntry values, and a wrong E fails only
            // when an element is read as E.
            return (List<E>) this.colors;
        }

        /**
         * The pattern effects saved with the colours, or null.
         */
        @SuppressWarnings("unchecked")
        public <T> T getEffects() {
            // Also unchecked; a ClassCastException surfaces at the caller's assignment if T does
            // not match the stored object.
            return (T) this.effects;
        }

        public <T> T getMakeupEffects() {
            // Alias of getEffects.
            return this.getEffects();
        }

        @SuppressWarnings("unchecked")
        public <T> T getMode() {
            return (T) this.mode;
        }

        public Builder toBuilder() {
            Builder builder = new Builder();
            builder.beautyMode = this.beautyMode;
            builder.paletteGuid = this.paletteGuid;
            builder.patternGuid = this.patternGuid;
            builder.subPaletteId = this.subPaletteId;
            builder.subPaletteIndex = this.subPaletteIndex;
            // The colours go into a fresh mutable list, so setColors or edits on the builder leave
            // this record untouched.
            builder.colors = new ArrayList<>(this.colors);
            builder.effects = this.effects;
            builder.mode = this.mode;
            return builder;
        }

        /**
         * Builds a record; each setter also has a short name.
         */
        public static class Builder {
            /**
             * Defaults are BeautyMode.UNDEFINED, sub-palette index -1, an empty colour list, and
             * null keys, effects and mode.
             */
            BeautyMode beautyMode = BeautyMode.UNDEFINED;
            String paletteGuid;
            String patternGuid;
            String subPaletteId;
            int subPaletteIndex = -1;
            List<YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();
            Object effects;
            Object mode;

            public Builder setBeautyMode(BeautyMode beautyMode) {
                this.beautyMode = beautyMode;
                return this;
            }

            /**
             * The short-named setters here and below only delegate to the matching set method and
             * return the same builder.
             */
            public Builder beautyMode(BeautyMode beautyMode) {
                return this.setBeautyMode(beautyMode);
            }

            public Builder setPaletteGuid(String paletteGuid) {
                this.paletteGuid = paletteGuid;
                return this;
            }

            public Builder setPaletteId(String paletteGuid) {
                return this.setPaletteGuid(paletteGuid);
            }

            public Builder paletteGuid(String paletteGuid) {
                return this.setPaletteGuid(paletteGuid);
            }

            public Builder palette(String paletteGuid) {
                return this.setPaletteGuid(paletteGuid);
            }

            public Builder setPatternGuid(String patternGuid) {
                this.patternGuid = patternGuid;
                return this;
            }

            public Builder setPatternId(String patternGuid) {
                return this.setPatternGuid(patternGuid);
            }

            public Builder patternGuid(String patternGuid) {
                return this.setPatternGuid(patternGuid);
            }

            public Builder pattern(String patternGuid) {
                return this.setPatternGuid(patternGuid);
            }

            public Builder setSubPaletteId(String subPaletteId) {
                this.subPaletteId = subPaletteId;
                return this;
            }

            public Builder subPalette(String subPaletteId) {
                return this.setSubPaletteId(subPaletteId);
            }

            public Builder setSubPaletteIndex(int subPaletteIndex) {
                this.subPaletteIndex = subPaletteIndex;
                return this;
            }

            /**
             * A copy of the colours is kept; null means none.
             */
            public Builder setColors(List<? extends YMKPrimitiveData.ColorEntry> colors) {
                // A null list is stored as an empty one, so a built record never holds null
                // colours; a non-null list is copied, so later changes by the caller are not seen.
                this.colors = colors == null ? new ArrayList<>() : new ArrayList<>(colors);
                return this;
            }

            public Builder colors(List<? extends YMKPrimitiveData.ColorEntry> colors) {
                return this.setColors(colors);
            }

            public Builder setEffects(Object effects) {
                this.effects = effects;
                return this;
            }

            public Builder makeupEffects(Object effects) {
                return this.setEffects(effects);
            }

            public Builder setMode(Object mode) {
                this.mode = mode;
                return this;
            }

            public ColorPickerRecord build() {
                // Each build copies the colours again in the record's constructor, so one builder
                // can make several independent records.
                return new ColorPickerRecord(this);
            }
        }

        /**
         * The builder under its longer name.
         */
        public static final class ColorPickerRecordBuilder extends Builder {
        }
    }
}
