/*
 * Logs a barcode scan result. A Builder collects the operation, the barcode and optional campaign,
 * customer, store and SKU values, and send() builds the event. The campaign, customer and store
 * setters also store their ids in FlurryEvent's static state, so they affect other events as well.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

/**
 * YMK_Barcode_Scan: the result of a barcode scan. A successful scan also records the campaign,
 * customer and store ids, which later events with source=barcode_scan report (see
 * FlurryEvent.getCommonParams).
 */
public class YMKBarcodeScanEvent extends FlurryEvent {
    public enum Operation {
        SUCCESS("success"),
        FAILED("failed"),
        ;

        private final String name;

        Operation(String name) {
            this.name = name;
        }
    }

    public static class Builder {
        private final Map<String, String> params = new HashMap<>();

        public Builder(final Operation operation, final String barcode) {
            params.put("operation", operation.name);
            params.put("barcode", barcode);
        }

        /**
         * FlurryEvent.setCampaignId runs when this setter is called, not at send(), so the id is
         * stored even if the builder is never sent.
         */
        public Builder setCampaignId(final String campaignId) {
            params.put("campaign_id", campaignId);
            FlurryEvent.setCampaignId(campaignId);
            return this;
        }

        public Builder setCustomerId(final String customerId) {
            params.put("customer_id", customerId);
            FlurryEvent.setCustomerId(customerId);
            return this;
        }

        public Builder setStoreId(final String storeId) {
            // The key is camelCase "storeId", unlike the snake_case keys beside it.
            params.put("storeId", storeId);
            FlurryEvent.setStoreId(storeId);
            return this;
        }

        /**
         * The feature found for the barcode and its SKU item GUID.
         */
        public Builder setSkuItem(final String featureName, final String skuItemGuid) {
            params.put("feature", featureName);
            params.put("sku_item_guid", skuItemGuid);
            return this;
        }

        /**
         * Builds a new event from the current map on each call, so every call logs again.
         */
        public void send() {
            new YMKBarcodeScanEvent(params).log();
        }
    }

    /**
     * Sends only the operation and barcode and sets no static ids, because no Builder setter runs.
     */
    public YMKBarcodeScanEvent(final Operation operation, final String barcode) {
        // Reads the Builder's private map, which the outer class may do because Builder is nested
        // in it.
        this(new Builder(operation, barcode).params);
    }

    private YMKBarcodeScanEvent(final Map<String, String> builderParams) {
        super("YMK_Barcode_Scan", "1");
        final Map<String, String> params = versionParams();
        // Builder values go in after the version params, so a builder key of the same name
        // replaces a version value.
        params.putAll(builderParams);
        addCommonParams(params);
    }
}
