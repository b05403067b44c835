/*
 * Wraps a collection of SKU series keys, with EMPTY as a shared holder of none. A null collection
 * reads as empty.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import com.pf.common.utility.CollectionUtils;

import java.util.Collection;
import java.util.Collections;

public final class SkuSeriesHolder {
    static final SkuSeriesHolder EMPTY = new SkuSeriesHolder(Collections.emptyList());
    private final Collection<String> skus;

    public SkuSeriesHolder(Collection<String> skus) {
        this.skus = skus;
    }
    boolean hasMultipleSkus()
    {
        // True only for two or more keys; null or empty gives false.
        return !CollectionUtils.isEmpty(skus) && skus.size() > 1;
    }

    /** The languages (SKU series keys) of the setting. */
    public Collection<String> getKeyLanguages() {
        return skus == null ? Collections.<String>emptyList() : skus;
    }
}
