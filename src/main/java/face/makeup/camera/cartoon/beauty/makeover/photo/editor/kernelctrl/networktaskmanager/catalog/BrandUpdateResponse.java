/*
 * Describes a brand sync result as a list of BrandUpdate records. Each record has a brand id, a
 * modification time, a default flag and ProductRef entries that name products with their own
 * modification times. NetworkRequests.getBrandSyncParser parses it, and the package-private
 * constructors set the values kept when the JSON omits a key.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.GsonModel;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;

import java.util.Collections;
import java.util.List;

@GsonModel
public final class BrandUpdateResponse extends ApiResponse {
    private final String message;
    private final List<BrandUpdate> brandIds;

    public BrandUpdateResponse() {
        message = "";
        brandIds = Collections.emptyList();
    }

    public List<BrandUpdate> getBrandIds() {
        return brandIds != null ? Collections.unmodifiableList(brandIds) : Collections.emptyList();
    }

    @GsonModel
    public static final class ProductRef {
        private final String productId;
        private final long lastModified;

        /*packaging*/ ProductRef() {
            productId = "";
            lastModified = 0L;
        }

        public String getProductId() {
            return productId;
        }

        public long getLastModified() {
            return lastModified;
        }
    }

    @GsonModel
    public static final class BrandUpdate {
        private final String brandId;
        private final long lastModified;
        private final List<ProductRef> products;
        /**
         * Read from the JSON key "def" rather than from the field name, and false when that key is
         * missing.
         */
        @SerializedName("def") private final boolean isDefault;

        /*packaging*/ BrandUpdate() {
            brandId = "";
            lastModified = 0L;
            products = Collections.emptyList();
            isDefault = false;
        }

        public String getBrandId() {
            return brandId;
        }

        public long getLastModified() {
            return lastModified;
        }

        public List<ProductRef> getProducts() {
            // Same guard as getBrandIds: a read-only view, or an empty list when products ended up
            // null.
            return products != null ? Collections.unmodifiableList(products) : Collections.emptyList();
        }

        public boolean isDefault() {
            return isDefault;
        }
    }
}
