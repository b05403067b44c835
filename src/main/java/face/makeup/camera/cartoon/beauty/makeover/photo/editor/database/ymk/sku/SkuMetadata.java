package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A product (SKU) as the server describes it, kept as its JSON.
 * JSON keys: skuGUID, skuId, name, longName, localizedName, brandName, vendor, vendorId,
 * customerId, seriesId, type, subType, collectionType, category, displayName, status (OK, NOT_FOUND,
 * NOT_SUPPORT), lastModified, startTime, endTime, version, size, thumbnail, contentZipURL,
 * contentZipMd5, dfpZipURL, dfpZipMd5, imageZipURL, imageZipMd5, enabled, selected,
 * secretInfo, secretOptions, items [{itemGUID, type, shadeId, shoppingURL, moreInfoURL,
 * freeSampleURL, deleted}], subItems [{subItemId, itemSubType}].
 * The download type ("DOWNLOAD" or a request's type) is how the app got the SKU.
 */
public class SkuMetadata {
    /** The server's verdict on a requested SKU. */
    public enum Status {
        OK,
        NOT_FOUND,
        NOT_SUPPORT
    }

    private final JSONObject json;
    private final String downloadType;
    private boolean deleted;
    private boolean selected;
    private String secretInfo;
    private String secretOptions;

    public SkuMetadata(JSONObject json, String downloadType) {
        this.json = json;
        this.downloadType = downloadType == null ? "" : downloadType;
        this.selected = json.optBoolean("selected", false);
        this.secretInfo = json.optString("secretInfo", "");
        this.secretOptions = json.optString("secretOptions", "");
    }

    /** A SKU known only by its id (the app's placeholder SKUs), which is its vendor too: the built-in SKU's vendor is "Perfect". */
    public SkuMetadata(String skuGuid) {
        this(guidOnly(skuGuid), "");
    }

    public SkuMetadata(SkuMetadata other) {
        this(copy(other.json), other.downloadType);
        this.deleted = other.deleted;
        this.selected = other.selected;
        this.secretInfo = other.secretInfo;
        this.secretOptions = other.secretOptions;
    }

    private static JSONObject guidOnly(String skuGuid) {
        JSONObject json = new JSONObject();
        try {
            json.put("skuGUID", skuGuid);
            json.put("vendor", skuGuid);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static JSONObject copy(JSONObject json) {
        try {
            return new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static URI toUri(String url) {
        return TextUtils.isEmpty(url) ? null : URI.create(url);
    }

    public JSONObject getJson() {
        return json;
    }

    public String getGuid() {
        return json.optString("skuGUID", "");
    }

    public String getSkuGuid() {
        return getGuid();
    }

    /** Both null, or both the same SKU (the same guid). */
    public static boolean isSame(SkuMetadata first, SkuMetadata second) {
        if (first == null || second == null) {
            return first == second;
        }
        return first.getGuid().equals(second.getGuid());
    }

    /** The id the SKU is picked by; the guid where no separate id is given. */
    public String getSkuId() {
        return json.optString("skuId", getGuid());
    }

    public long getId() {
        return json.optLong("id", -1L);
    }

    public String getName() {
        return json.optString("name", "");
    }

    public String getSkuName() {
        return getName();
    }

    public String getDisplayName() {
        return json.optString("displayName", "");
    }

    public String getLongName() {
        return json.optString("longName", "");
    }

    public String getLocalizedName() {
        return json.optString("localizedName", getName());
    }

    public String getBrandName() {
        return json.optString("brandName", "");
    }

    public String getVendor() {
        return json.optString("vendor", "");
    }

    public String getVendorId() {
        return json.optString("vendorId", "");
    }

    public Long getCustomerId() {
        return json.optLong("customerId", -1L);
    }

    public String getSeriesId() {
        return json.optString("seriesId", "");
    }

    public String getType() {
        return json.optString("type", "");
    }

    /**
     * The item the metadata stands for in a SKU list: SKU-set entries (SKU_SET_SKU_ID) are keyed by
     * the category their sets are grouped under (see SkuSelection.toMetadata).
     */
    public String getItemGuid() {
        return getCategory();
    }

    public String getSkuType() {
        return getType();
    }

    public String getSubType() {
        return json.optString("subType", "");
    }

    public String getCollectionType() {
        return json.optString("collectionType", "");
    }

    public String getCategory() {
        return json.optString("category", "");
    }

    /** The server's status; a missing or unknown one counts as OK. */
    public Status getStatus() {
        try {
            return Status.valueOf(json.optString("status", "OK"));
        } catch (IllegalArgumentException e) {
            return Status.OK;
        }
    }

    public String getDownloadType() {
        return downloadType;
    }

    public long getLastModified() {
        return json.optLong("lastModified", 0L);
    }

    public long getStartTime() {
        return json.optLong("startTime", 0L);
    }

    /** End of the SKU's validity; none means it doesn't end. */
    public long getEndTime() {
        return json.optLong("endTime", Long.MAX_VALUE);
    }

    public long getVersion() {
        return json.optLong("version", 0L);
    }

    public long getSize() {
        return json.optLong("size", 0L);
    }

    public String getThumbnailUrl() {
        return json.optString("thumbnail", "");
    }

    public URI getContentZipUri() {
        return toUri(json.optString("contentZipURL", ""));
    }

    public String getContentZipMd5() {
        return json.optString("contentZipMd5", "");
    }

    public URI getDfpZipUri() {
        return toUri(json.optString("dfpZipURL", ""));
    }

    public URI getDfpUri() {
        return getDfpZipUri();
    }

    public String getDfpZipMd5() {
        return json.optString("dfpZipMd5", "");
    }

    public URI getImageZipUri() {
        return toUri(json.optString("imageZipURL", ""));
    }

    public String getImageZipMd5() {
        return json.optString("imageZipMd5", "");
    }

    public boolean isEnabled() {
        return json.optBoolean("enabled", true);
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public String getSecretInfo() {
        return secretInfo;
    }

    public void setSecretInfo(String secretInfo) {
        this.secretInfo = secretInfo;
    }

    public String getSecretOptions() {
        return secretOptions;
    }

    public void setSecretOptions(String secretOptions) {
        this.secretOptions = secretOptions;
    }

    /**
     * The hex colour ("RRGGBB") of each palette of the SKU, by palette id: the "paletteColors"
     * object, and the "color" of each item (by its item guid) where that object has none.
     */
    public java.util.Map<String, String> getPaletteColors() {
        java.util.Map<String, String> colors = new java.util.HashMap<>();
        JSONObject object = json.optJSONObject("paletteColors");
        if (object != null) {
            java.util.Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                colors.put(key, object.optString(key, "").replace("#", ""));
            }
        }
        JSONArray items = json.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && item.has("color") && !colors.containsKey(item.optString("itemGUID"))) {
                colors.put(item.optString("itemGUID"), item.optString("color", "").replace("#", ""));
            }
        }
        return colors;
    }

    public List<SkuMetadataEntry> getItems() {
        JSONArray array = json.optJSONArray("items");
        if (array == null) {
            return Collections.emptyList();
        }
        List<SkuMetadataEntry> items = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                items.add(new SkuMetadataEntry(this, item));
            }
        }
        return items;
    }

    public List<SubItem> getSubItems() {
        JSONArray array = json.optJSONArray("subItems");
        if (array == null) {
            return Collections.emptyList();
        }
        List<SubItem> subItems = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); ++i) {
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                subItems.add(new SubItem(item));
            }
        }
        return subItems;
    }

    @Override
    public String toString() {
        return "SkuMetadata{" + getGuid() + ", " + getName() + ", " + getStatus() + "}";
    }

    /** An item (shade) of a SKU. */
    public static class Item {
        final SkuMetadata sku;
        final JSONObject json;

        Item(SkuMetadata sku, JSONObject json) {
            this.sku = sku;
            this.json = json;
        }

        public SkuMetadata getSku() {
            return sku;
        }

        public String getGuid() {
            return json.optString("itemGUID", "");
        }

        public String getItemGuid() {
            return getGuid();
        }

        /** The item's (shade's) display name, or "". */
        public String getName() {
            return json.optString("itemName", json.optString("name", ""));
        }

        /** The item's full name, or its name when none is given. */
        public String getLongName() {
            return json.optString("itemLongName", getName());
        }

        /** The picture of the item (shade), or "". */
        public String getImageUrl() {
            return json.optString("imageURL", json.optString("thumbnailURL", ""));
        }

        /** The name of the item's palette, or its own name when none is given. */
        public String getPaletteName() {
            return json.optString("paletteName", getName());
        }

        public String getShadeId() {
            return json.optString("shadeId", "");
        }

        public String getType() {
            return json.optString("type", sku.getType());
        }
    }

    /** An item with its links to shop and read about it; a link it lacks is the empty URI, as its callers compare. */
    public static class ItemInfo extends Item {
        ItemInfo(SkuMetadata sku, JSONObject json) {
            super(sku, json);
        }

        public URI getShoppingUri() {
            return URI.create(json.optString("shoppingURL", ""));
        }

        public URI getMoreInfoUri() {
            return URI.create(json.optString("moreInfoURL", ""));
        }

        public URI getFreeSampleUri() {
            return URI.create(json.optString("freeSampleURL", ""));
        }

        /** The server marks the item as hot (a best seller); false when not marked. */
        public boolean isHot() {
            return json.optBoolean("isHot", false);
        }

        public boolean isDeleted() {
            return json.optBoolean("deleted", false);
        }
    }

    /** An item of a SKU as the lists hold it. */
    public static class SkuMetadataEntry extends ItemInfo {
        SkuMetadataEntry(SkuMetadata sku, JSONObject json) {
            super(sku, json);
        }
    }

    /** A sub-item of a SKU (one part of a multi-part product). */
    public static class SubItem {
        private final JSONObject json;

        SubItem(JSONObject json) {
            this.json = json;
        }

        public String getSubItemId() {
            return json.optString("subItemId", "");
        }

        public String getItemSubType() {
            return json.optString("itemSubType", "");
        }
    }

    /** Builds a SKU the app makes up itself (e.g. for a SKU set). */
    public static class Builder {
        private final JSONObject json;

        public Builder(String skuGuid) {
            json = guidOnly(skuGuid);
        }

        private Builder put(String key, Object value) {
            try {
                json.put(key, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public Builder name(String name) {
            return put("name", name);
        }

        public Builder lastModified(long lastModified) {
            return put("lastModified", lastModified);
        }

        public Builder category(String category) {
            return put("category", category);
        }

        public SkuMetadata build() {
            return new SkuMetadata(copy(json), "");
        }
    }
}
