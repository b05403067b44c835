/*
 * Immutable set of SKU query options, assembled through the nested SkuQueryBuilder and read by
 * same-package code through package-private fields. The builder starts from an empty type, empty
 * collections, includeNonDeletedSkus true and the other flags false. Its setters ignore null, so a
 * default or earlier value survives.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import com.pf.ymk.model.ItemSubType;

import java.util.Collection;
import java.util.Collections;

public class SkuFilter {

    final String type;

    final Collection<ItemSubType> subTypes;

    final Collection<String> whiteList;

    final Collection<SupportedMode> skuSupportedMode;

    final boolean includeNonDeletedSkus;

    final boolean useOnlyWhiteListSkus;

    final boolean ignoreDeleted;

    /** SKUs of the MAKEUP_COLLECTION kind are left out of filtered lists; no query asks for them. */
    final boolean includeMakeupCollections = false;

    /**
     * Copies the builder's current values; the collections are stored by reference, so later
     * changes to a collection passed to a setter show in every filter built from it.
     */
    private SkuFilter(SkuQueryBuilder builder) {
        type = builder.type;
        subTypes = builder.subTypes;
        whiteList = builder.whiteList;
        skuSupportedMode = builder.skuSupportedMode;
        includeNonDeletedSkus = builder.includeNonDeletedSkus;
        useOnlyWhiteListSkus = builder.useOnlyWhiteListSkus;
        ignoreDeleted = builder.ignoreDeleted;
    }

    /**
     * Lists the settings for logging; ignoreDeleted and includeMakeupCollections are not printed.
     */
    @SuppressWarnings("NullableProblems")
    @Override
    public String toString() {
        return "SkuFilterSetting type " + type + " subtypes " + subTypes +" whiteList "+whiteList+" skuSupportedMode "+skuSupportedMode
                +" includeNonDeletedSkus "+includeNonDeletedSkus+" useOnlyWhiteListSkus "+useOnlyWhiteListSkus;
    }

    /**
     * QueryBuilder for creating filter configuration
     */
    @SuppressWarnings("unused")
    public static final class SkuQueryBuilder {

        private String type;

        private Collection<String> whiteList;

        private Collection<ItemSubType> subTypes;

        private Collection<SupportedMode> skuSupportedMode;

        private boolean useOnlyWhiteListSkus;

        private boolean includeNonDeletedSkus;

        private boolean ignoreDeleted;

        /**
         * Defaults: an empty type string and empty immutable sets, so a filter built without
         * setters has no whitelist, sub-types or modes, and includeNonDeletedSkus is on.
         */
        public SkuQueryBuilder() {
            type = "";
            whiteList = Collections.emptySet();
            subTypes = Collections.emptySet();
            skuSupportedMode = Collections.emptySet();
            includeNonDeletedSkus = true;
        }

        /**
         * A null argument keeps the current value instead of clearing it; the other collection
         * setters follow the same rule.
         */
        public SkuQueryBuilder setType(String type) {
            this.type = type == null ? this.type : type;
            return this;
        }

        public SkuQueryBuilder setSubTypes(Collection<ItemSubType> subTypes) {
            this.subTypes = subTypes == null ? this.subTypes : subTypes;
            return this;
        }

        public SkuQueryBuilder setWhiteList(Collection<String> whiteList) {
            this.whiteList = whiteList == null ? this.whiteList : whiteList;
            return this;
        }

        public SkuQueryBuilder setSkuSupportedMode(Collection<SupportedMode> supportedMode) {
            this.skuSupportedMode = supportedMode == null ? this.skuSupportedMode : supportedMode;
            return this;
        }

        public SkuQueryBuilder setIncludeNonDeletedSkus(boolean include) {
            this.includeNonDeletedSkus = include;
            return this;
        }

        public SkuQueryBuilder setUseOnlyWhiteListSkus(boolean useOnly) {
            this.useOnlyWhiteListSkus = useOnly;
            return this;
        }

        public SkuQueryBuilder setIgnoreDeleted(boolean ignored) {
            ignoreDeleted = ignored;
            return this;
        }

        /**
         * Each call makes a new filter from the builder's state at that moment, so one builder can
         * yield several filters.
         */
        public SkuFilter build() {
            return new SkuFilter(this);
        }
    }
}
