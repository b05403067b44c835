/*
 * Gson model for a SKU list reply: a list of SkuInfo2 entries, each holding a SKU GUID read from
 * "skuGUID" and a last-modified time. The fields are final and get defaults in the constructor or
 * the initializer; Gson then sets the values it finds in the JSON.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.sku;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.GsonModel;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ApiResponse;

import java.util.Collections;
import java.util.List;

@GsonModel
public class SkuListResponse extends ApiResponse {

    private final String message;
    /**
     * Stays an immutable empty list when the reply has no "skus" field.
     */
    private final List<SkuInfo2> skus = Collections.emptyList();

    SkuListResponse() {
        message = "";
    }

    public List<SkuInfo2> getSkus() {
        return skus;
    }

    @GsonModel
    public static final class SkuInfo2 {
        @SerializedName("skuGUID")
        private final String skuGuid;

        /**
         * Keeps the -1 default from the constructor when the entry has no lastModified value.
         */
        private final long lastModified;

        // Assigned here rather than as constant initializers so the values Gson sets are not inlined away.
        SkuInfo2() {
            skuGuid = "";
            lastModified = -1L;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public long getLastModified() {
            return lastModified;
        }
    }
}
