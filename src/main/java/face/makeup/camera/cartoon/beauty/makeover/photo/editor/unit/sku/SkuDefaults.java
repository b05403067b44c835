/*
 * Holds the identity and display data of a SKU vendor. It is built either from plain values or
 * from SKU metadata, and a shared DEFAULT covers the no-SKU case. Equality and hashing use only
 * the id, name and thumbnail URL, so two vendors made from different metadata compare equal when
 * those three values match.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import android.text.TextUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;

public class SkuDefaults {
    /**
     * Built once in the static block from a string resource, so loading this class needs the app
     * context from Globals to be ready. It carries id -1 and an empty thumbnail and localized
     * name.
     */
    public static final SkuDefaults DEFAULT;
    final String name;
    final long id;
    final String thumbnailUrl;
    final String localizedName;
    /** The vendor's customer and series, known only for vendors made from SKU metadata. */
    private long customerId = -1L;
    private String seriesId = "";
    /** The vendor id and feature type of the SKU the vendor was made from, "" otherwise. */
    private String vendorId = "";
    private String type = "";

    /**
     * Leaves the customer id at -1 and the series, vendor id and type at "", since only the
     * metadata constructor sets them.
     */
    public SkuDefaults(String name, long id, String thumbnailUrl, String localizedName) {
        this.name = name;
        this.id = id;
        this.thumbnailUrl = thumbnailUrl;
        this.localizedName = localizedName;
    }

    public SkuDefaults(SkuMetadata meta) {
        this(meta.getName(), meta.getId(), meta.getThumbnailUrl(), meta.getLocalizedName());
        this.customerId = meta.getCustomerId();
        this.seriesId = meta.getSeriesId();
        this.vendorId = meta.getVendorId();
        this.type = meta.getType();
    }

    public String getName() {
        return this.name;
    }

    public long getCustomerId() {
        return this.customerId;
    }

    public String getSeriesId() {
        return this.seriesId;
    }

    public String getVendorId() {
        return this.vendorId;
    }

    public String getType() {
        return this.type;
    }

    /**
     * Uses the localized name only when the brand preference is on and that name is non-empty. For
     * example, with the preference on and localizedName "", the plain name is returned.
     */
    public String getDisplayName() {
        if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            return TextUtils.isEmpty(this.localizedName) ? this.name : this.localizedName;
        } else {
            return this.name;
        }
    }

    public long getId() {
        return this.id;
    }

    public String getThumbnailUrl() {
        return this.thumbnailUrl;
    }

    public String getLocalizedName() {
        return this.localizedName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && this.getClass() == o.getClass()) {
            SkuDefaults that = (SkuDefaults) o;
            if (this.id != that.id) {
                return false;
            } else {
                if (this.name != null) {
                    if (!this.name.equals(that.name)) {
                        return false;
                    }
                } else if (that.name != null) {
                    return false;
                }

                if (this.thumbnailUrl != null) {
                    return this.thumbnailUrl.equals(that.thumbnailUrl);
                } else return that.thumbnailUrl == null;
            }
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        long id = this.id;
        // Folds the 64-bit id into 32 bits by XOR of its two halves: id 0x100000002 gives 2 ^ 1 =
        // 3. The name and thumbnail are then mixed in with factor 31, matching exactly the fields
        // equals compares.
        int result = (int) (id ^ id >>> 32);
        result = 31 * result + (this.name != null ? this.name.hashCode() : 0);
        result = 31 * result + (this.thumbnailUrl != null ? this.thumbnailUrl.hashCode() : 0);
        return result;
    }

    /** Ids with a fixed meaning: no SKU is -1, the id that DEFAULT carries. */
    public static final class Ids {
        public static long noSkuId() {
            return -1L;
        }
    }

    static {
        DEFAULT = new SkuDefaults(Globals.getAppContext().getString(R.string.common_perfect_style), -1L, "", "");
    }
}
