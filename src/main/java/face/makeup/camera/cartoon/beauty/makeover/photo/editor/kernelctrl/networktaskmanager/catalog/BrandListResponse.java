/*
 * Holds the brands returned by a brand-list reply as BrandEntry items, each pairing a brand id and
 * a modification time with a BrandDetail that carries the brand name and image. The Gson parser
 * from NetworkRequests.getBrandListParser fills the final fields after the package-private
 * no-argument constructors run, so those constructors set what a key missing from the JSON leaves
 * behind.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.catalog;

import com.pf.common.annotation.GsonModel;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;

import java.util.Collections;
import java.util.List;

@GsonModel
public final class BrandListResponse extends ApiResponse {
    private final List<BrandEntry> brandIds;

    public BrandListResponse() {
        // An empty default means a reply without the list still yields an empty list, not null,
        // from getBrandIds.
        brandIds = Collections.emptyList();
    }

    public BrandListResponse(final List<BrandEntry> brandIds) {
        this.brandIds = brandIds;
    }

    public List<BrandEntry> getBrandIds() {
        // Callers get a read-only view. A null list, such as one passed to the second constructor,
        // reads as empty.
        return brandIds != null ? Collections.unmodifiableList(brandIds) : Collections.emptyList();
    }

    @GsonModel
    public static final class BrandDetail {
        private final String brandId;
        private final String brandName;
        private final String brandImage;

        BrandDetail() {
            brandId = "";
            brandName = "";
            brandImage = "";
        }

        public String getBrandId() {
            return brandId;
        }

        public String getBrandName() {
            return brandName;
        }

        public String getBrandImage() {
            return brandImage;
        }
    }

    @GsonModel
    public static final class BrandEntry {
        private final String brandId;
        private final BrandDetail payload;
        private final long lastModified;

        BrandEntry() {
            brandId = "";
            payload = new BrandDetail();
            lastModified = 0;
        }

        public String getBrandId() {
            return brandId;
        }

        public BrandDetail getPayload() {
            return payload;
        }

        public long getLastModified() {
            return lastModified;
        }
    }
}
