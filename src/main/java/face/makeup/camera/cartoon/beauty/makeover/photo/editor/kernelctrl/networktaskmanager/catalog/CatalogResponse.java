package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog;

import com.pf.common.annotation.GsonModel;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;

import java.util.Collections;
import java.util.List;

/** What changed in the skin care catalog: brands updated since a time, and products to fetch. */
@GsonModel
public final class CatalogResponse extends ApiResponse {
    private final List<BrandUpdate> brands = Collections.emptyList();
    private final List<ProductRef> products = Collections.emptyList();

    public List<BrandUpdate> getBrands() {
        return brands;
    }

    public List<ProductRef> getProducts() {
        return products;
    }

    @GsonModel
    public static final class BrandUpdate {
        private final String brandId = "";
        private final long lastModified = 0L;

        public String getBrandId() {
            return brandId;
        }

        public long getLastModified() {
            return lastModified;
        }
    }

    @GsonModel
    public static final class ProductRef {
        private final String productId = "";

        public String getProductId() {
            return productId;
        }
    }
}
