package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The SKU-set patterns the colour picker edited in this session, one per SKU set (the last one
 * stored wins).
 */
public final class SkuSetPatternCache {
    private static final SkuSetPatternCache INSTANCE = new SkuSetPatternCache();

    private final Map<String, SkuSetSupportedPattern> patterns = new ConcurrentHashMap<>();

    private SkuSetPatternCache() {
    }

    public static SkuSetPatternCache getInstance() {
        return INSTANCE;
    }

    /**
     * Stores the pattern under its SKU set's GUID; patterns without one are ignored.
     */
    public void put(SkuSetSupportedPattern pattern) {
        if (pattern != null && pattern.getSkuSetGuid() != null) {
            this.patterns.put(pattern.getSkuSetGuid(), pattern);
        }
    }

    /**
     * The stored pattern of this SKU set, or null.
     */
    public SkuSetSupportedPattern get(String skuSetGuid) {
        return skuSetGuid == null ? null : this.patterns.get(skuSetGuid);
    }

    public void remove(String skuSetGuid) {
        if (skuSetGuid != null) {
            this.patterns.remove(skuSetGuid);
        }
    }

    public void clear() {
        this.patterns.clear();
    }
}
