/*
 * Gson model for a reply listing SKU set entries, where each entry wraps a SkuSet2 payload with
 * its own guid, type, expiry string and timestamp. getPayloads strips the wrappers and returns the
 * payloads in entry order. SkuSet2 holds set metadata plus item references and supported patterns,
 * and exposes those lists only as read-only views. The argument constructors let code build the
 * same objects by hand, while the no-argument constructors give Gson empty defaults.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.GsonModel;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@GsonModel
public final class SkuSetsResponse extends ApiResponse {

    private final List<SkuSetEntry> result = Collections.emptyList();

    /**
     * Builds a new list on each call. An entry whose payload was never filled adds null to it.
     */
    public List<SkuSet2> getPayloads() {
        List<SkuSet2> ret = new ArrayList<>();
        for(SkuSetEntry e : result) {
            ret.add(e.payload);
        }
        return ret;
    }

    @GsonModel
    public static final class SkuSetEntry {

        public SkuSetEntry() {
            guid = "";
            type = "";
            expiredDate = "";
            lastModified = 0;
        }

        public final String guid;
        public final String type;
        /**
         * Starts null, so it has a value only when Gson fills it from the JSON.
         */
        public final SkuSet2 payload = null;
        public final String expiredDate;
        public final long lastModified;
    }

    @GsonModel
    public static final class SkuSet2 {

        SkuSet2() {
            skuSetId = "";
            type = "";
            name = "";
            thumbnail = "";
            shoppingUrl = "";
            vendor = "";
            customerId = "";
            makeupVersion = 0;
            lastModified = 0L;
            items = Collections.emptyList();
            supportedPatterns = Collections.emptyList();
        }

        /**
         * Keeps the passed lists directly rather than copying them, so later changes to them show
         * through getItems and getSupportedPatterns. Passing null makes those getters throw
         * NullPointerException.
         */
        public SkuSet2(String skuSetId,
                      String type,
                      String name,
                      String thumbnailUrl,
                      String shoppingUrl,
                      String vendorId,
                      String customerId,
                      int remoteMakeupVersion,
                      long lastModified,
                      List<SkuItemRef> items,
                      List<SupportedPattern> patterns) {
            this.skuSetId = skuSetId;
            this.type = type;
            this.name = name;
            this.thumbnail = thumbnailUrl;
            this.shoppingUrl = shoppingUrl;
            this.vendor = vendorId;
            this.customerId = customerId;
            // remoteMakeupVersion lands in the field that Gson reads from makeup_version.
            this.makeupVersion = remoteMakeupVersion;
            this.lastModified = lastModified;
            this.items = items;
            this.supportedPatterns = patterns;
        }

        @SerializedName("skuset_id")
        public final String skuSetId;
        public final String type;
        public final String name;
        public final String thumbnail;
        @SerializedName("shopping_url")
        public final String shoppingUrl;
        public final String vendor;
        @SerializedName("customer_id")
        public final String customerId;
        @SerializedName("makeup_version")
        public final int makeupVersion;
        public final long lastModified;

        private final List<SkuItemRef> items;

        /**
         * Returns a view, not a copy, so callers cannot change the list but do see later changes
         * to it.
         */
        public List<SkuItemRef> getItems() {
            return Collections.unmodifiableList(this.items);
        }

        @SerializedName("supported_patterns")
        private final List<SupportedPattern> supportedPatterns;

        public List<SupportedPattern> getSupportedPatterns() {
            return Collections.unmodifiableList(this.supportedPatterns);
        }
    }

    @GsonModel
    public static final class SkuItemRef {

        SkuItemRef() {
            skuGuid = "";
            itemGuid = "";
        }

        public SkuItemRef(String skuGUID, String itemGUID) {
            skuGuid = skuGUID;
            itemGuid = itemGUID;
        }

        @SerializedName("sku_guid")
        public final String skuGuid;
        @SerializedName("item_guid")
        public final String itemGuid;
    }

    @GsonModel
    public static final class SupportedPattern {

        SupportedPattern() {
            patternGuid = "";
            thumbnail = "";
            // The empty default lets getColorReferences work when the JSON omits color_references.
            colorReferences = Collections.emptyList();
            // Without ombre_range or ombre_line_offset in the JSON, the range stays 0.4 and the
            // offset stays 0.
            ombreRange = 0.4f;
            ombreLineOffset = 0.0f;
        }

        public SupportedPattern(String patternId, String patternImageURL, float ombreRange, float ombreLineOffset, List<SkuSetSupportedPattern.ColorReference> colorReferences) {
            this.patternGuid = patternId;
            this.thumbnail = patternImageURL;
            this.ombreRange = ombreRange;
            this.ombreLineOffset = ombreLineOffset;
            this.colorReferences = colorReferences;
        }

        @SerializedName("pattern_guid")
        public final String patternGuid;
        public final String thumbnail;
        @SerializedName("ombre_range")
        public final float ombreRange;
        @SerializedName("ombre_line_offset")
        public final float ombreLineOffset;
        @SerializedName("color_references")
        private final List<SkuSetSupportedPattern.ColorReference> colorReferences;

        public List<SkuSetSupportedPattern.ColorReference> getColorReferences() {
            return Collections.unmodifiableList(this.colorReferences);
        }
    }
}
