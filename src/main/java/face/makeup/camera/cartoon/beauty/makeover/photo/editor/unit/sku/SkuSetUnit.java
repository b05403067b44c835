package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import android.app.Activity;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A SkuSelection that also keeps the selected tab: one sku set variant together with one of its
 * patterns. Tab.NONE stands for "no sku set".
 */
public class SkuSetUnit extends SkuSelection {
    private volatile Tab selectedTab = Tab.NONE;
    private volatile SkuUnit.SkuSetInfo skuSetInfo;

    public static final class Tab {
        public static final Tab NONE = new Tab(SkuVariant.EMPTY, null);

        private final SkuVariant sku;
        private final SkuSetSupportedPattern pattern;

        public Tab(SkuVariant sku, SkuSetSupportedPattern pattern) {
            this.sku = sku;
            this.pattern = pattern;
        }

        public SkuVariant getSku() {
            return sku;
        }

        /**
         * The pattern given at creation, else the set's first pattern once prepare() has loaded it.
         */
        public SkuSetSupportedPattern getPattern() {
            if (pattern != null) {
                return pattern;
            }
            final Collection<SkuSetSupportedPattern> patterns = sku.getPatterns();
            return patterns == null || patterns.isEmpty() ? null : sku.getFirstPattern();
        }

        /**
         * Loads the patterns of the tab's sku set; completes at once for NONE.
         */
        public io.reactivex.Completable prepare() {
            return sku.loadPatterns();
        }

        public static List<String> guidsOf(SkuSetSupportedPattern pattern) {
            return SkuVariant.getPaletteIds(pattern);
        }
    }

    public static class Builder extends SkuSelection.Builder {
        public Builder(Activity activity, BeautyMode featureMode) {
            super(activity, featureMode);
        }

        @Override
        public Builder setListener(OnSeriesChangeListener listener) {
            super.setListener(listener);
            return this;
        }

        @Override
        public SkuSetUnit build() {
            return new SkuSetUnit(this);
        }
    }

    SkuSetUnit(Builder builder) {
        super(builder);
    }

    public static List<YMKPrimitiveData.ColorEntry> colorsOf(SkuSetSupportedPattern pattern) {
        return getColorEntries(pattern);
    }

    public static SkuMetadata skuOf(Tab tab) {
        return metadataOf(tab.getSku());
    }

    /**
     * Starts loading the sku sets of the feature; the same load is shared by every caller.
     */
    public io.reactivex.Completable init() {
        return getLoadCompletable();
    }

    /**
     * Blocks until the sku sets are loaded, then returns the sku set ids registered under the
     * given key, in load order. An unknown key gives an empty list.
     */
    public List<String> loadSkus(String skuSetGuid) {
        getLoadCompletable().blockingAwait();
        final List<SkuVariant> variants = getVariantsBySkuSetId(skuSetGuid);
        if (variants == null) {
            return Collections.emptyList();
        }
        final List<String> ids = new ArrayList<>();
        for (SkuVariant variant : variants) {
            ids.add(variant.getId());
        }
        return ids;
    }

    /**
     * The registered variants of the given ids, in the same order; unknown ids are skipped.
     */
    public List<SkuVariant> variantsOf(List<String> ids) {
        final List<SkuVariant> variants = new ArrayList<>();
        for (String id : ids) {
            final SkuVariant variant = getVariantBySkuId(id);
            if (variant != null) {
                variants.add(variant);
            }
        }
        return variants;
    }

    public Tab getSelectedTab() {
        return selectedTab;
    }

    /**
     * Also makes the tab's sku set the current variant, so the product info follows the tab.
     */
    public void setSelectedTab(Tab tab) {
        selectedTab = tab == null ? Tab.NONE : tab;
        setCurrentVariant(selectedTab.getSku());
    }

    /**
     * Resetting the sku set also drops the selected tab.
     */
    @Override
    public void reset() {
        selectedTab = Tab.NONE;
        super.reset();
    }

    public SkuUnit.SkuSetInfo getSkuSetInfo() {
        return skuSetInfo;
    }

    public void setSkuSetInfo(SkuUnit.SkuSetInfo skuSetInfo) {
        this.skuSetInfo = skuSetInfo;
    }
}
