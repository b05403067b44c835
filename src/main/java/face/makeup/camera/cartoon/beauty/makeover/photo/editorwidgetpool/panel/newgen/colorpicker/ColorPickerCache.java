/*
 * Keeps one shared map from a color or sku set id to a set of palette entries, each holding colors
 * by index. Every method that takes a palette id locks and goes through findEntry, which returns
 * the stored entry with that name or a new entry not in the set. PaletteEntry keeps object
 * identity for equality, so membership checks find only entries that were actually stored. The
 * backup methods are aliases that mark a sku palette or a sku set as edited.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import com.pf.common.utility.CollectionUtils;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Simple color picker cache
 */
public final class ColorPickerCache {
    private final Lock lock = new ReentrantLock();
    /**
     * When filled through addColor, each set holds at most one entry per palette name, because
     * findEntry reuses a stored entry.
     */
    private final Map<String, Set<PaletteEntry>> entries = new ConcurrentHashMap<>();

    private static class PaletteEntry {
        private final Map<Integer, YMKPrimitiveData.ColorEntry> colors = new HashMap<>();
        private final String name;

        PaletteEntry(String name) {
            this.name = name;
        }

        /**
         * The first color stored for an index is kept, and later puts for that index are ignored.
         */
        void putColor(int index, YMKPrimitiveData.ColorEntry color) {
            if (!colors.keySet().contains(index)) {
                colors.put(index, color);
            }
        }

        /**
         * Removes the color only when the stored color string equals the given one. color must be
         * non-null whenever a color is stored at index.
         */
        void removeColor(int index, YMKPrimitiveData.ColorEntry color) {
            YMKPrimitiveData.ColorEntry deleteColor = colors.get(index);
            if (deleteColor != null && deleteColor.getColorString().equals(color.getColorString())) {
                colors.remove(index);
            }
        }
    }

    /**
     * A miss returns a detached entry. Callers that add it create the palette, while callers that
     * only test membership get false.
     */
    private PaletteEntry findEntry(String colorId, String palleteId) {
        Set<PaletteEntry> entries = this.entries.get(colorId);
        if (entries != null) {
            for (PaletteEntry entry : entries) {
                if (entry.name.equals(palleteId)) {
                    return entry;
                }
            }
        }

        return new PaletteEntry(palleteId);
    }

    private static final class ColorPickerCacheHolder {
        private static final ColorPickerCache INSTANCE = new ColorPickerCache();
    }

    private ColorPickerCache() {

    }

    public static ColorPickerCache getInstance() {
        return ColorPickerCacheHolder.INSTANCE;
    }

    /**
     * Creates an empty set for a new key and leaves an existing set intact.
     */
    public void ensureKey(String colorId) {
        try {
            lock.lock();
            if (!entries.containsKey(colorId)) {
                entries.put(colorId, new HashSet<PaletteEntry>());
            }
        } finally {
            lock.unlock();
        }
    }

    public void addEntry(String colorId, String palleteId) {
        addColor(colorId, palleteId, -1, null);
    }

    /**
     * An index of -1 registers the palette without a color. Otherwise the color goes in at index
     * if that slot is free, and a missing key gets a new set.
     */
    public void addColor(String colorId, String palleteId, int index, YMKPrimitiveData.ColorEntry color) {
        try {
            lock.lock();
            Set<PaletteEntry> entry;
            if (entries.containsKey(colorId)) {
                entry = entries.get(colorId);
            } else {
                entry = new HashSet<>();
            }
            if (entry != null) {
                PaletteEntry colors = findEntry(colorId, palleteId);
                if (index > -1) {
                    colors.putColor(index, color);
                }
                // Adding an entry already in the set changes nothing, since it is the same object.
                entry.add(colors);
                entries.put(colorId, entry);
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean hasKey(String colorId) {
        return entries.containsKey(colorId);
    }

    public boolean hasEntry(String colorId, String palleteId) {
        try {
            lock.lock();
            Set<PaletteEntry> entries = this.entries.get(colorId);
            if (CollectionUtils.isEmpty(entries)) {
                return false;
            } else {
                // True only when a palette with this name was stored, since a new entry from
                // findEntry is never in the set.
                return entries.contains(findEntry(colorId, palleteId));
            }
        } finally {
            lock.unlock();
        }
    }

    public boolean hasColor(String colorId, String palleteId, int index) {
        try {
            lock.lock();
            Set<PaletteEntry> entries = this.entries.get(colorId);
            if (CollectionUtils.isEmpty(entries)) {
                return false;
            } else {
                PaletteEntry colors = findEntry(colorId, palleteId);
                // Needs both a stored palette and a color at index.
                return entries.contains(colors) && colors != null && colors.colors.get(index) != null;
            }
        } finally {
            lock.unlock();
        }
    }

    public YMKPrimitiveData.ColorEntry getColor(String colorId, String palleteId, int index) {
        try {
            lock.lock();
            Set<PaletteEntry> entries = this.entries.get(colorId);
            if (CollectionUtils.isEmpty(entries)) {
                return null;
            } else {
                PaletteEntry colors = findEntry(colorId, palleteId);
                return entries.contains(colors) && colors != null ? colors.colors.get(index) : null;
            }
        } finally {
            lock.unlock();
        }
    }

    public void removeKey(String colorId) {
        entries.remove(colorId);
    }

    public void removeEntry(String colorId, String palleteId) {
        removeColor(colorId, palleteId, -1, null);
    }

    public void removeColor(String colorId, String palleteId, int index, YMKPrimitiveData.ColorEntry color) {
        try {
            lock.lock();

            Set<PaletteEntry> entry = entries.get(colorId);
            if (!CollectionUtils.isEmpty(entry)) {
                PaletteEntry colors = findEntry(colorId, palleteId);
                // For a stored palette only the matching color is dropped, and a detached entry
                // leaves the cache unchanged. An index of -1 removes the whole palette entry.
                if (index > -1) {
                    colors.removeColor(index, color);
                } else {
                    entry.remove(colors);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public void clear() {
        entries.clear();
    }

    /** Marks the palette of the sku as edited in the colour picker (see hasEntry). */
    public void backupPalette(String skuId, String paletteId) {
        addEntry(skuId, paletteId);
    }

    /**
     * Undoes backupPalette by removing the palette entry.
     */
    public void removePaletteBackup(String skuId, String paletteId) {
        removeEntry(skuId, paletteId);
    }

    /** Marks the sku set as edited in the colour picker (see hasKey). */
    public void backupSkuSet(String skuSetGuid) {
        ensureKey(skuSetGuid);
    }

    /**
     * Drops the sku set's key together with all of its palette entries.
     */
    public void removeSkuSetBackup(String skuSetGuid) {
        removeKey(skuSetGuid);
    }
}
