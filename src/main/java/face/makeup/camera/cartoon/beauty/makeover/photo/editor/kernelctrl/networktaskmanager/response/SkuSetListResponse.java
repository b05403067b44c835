/*
 * Gson model for a list of SKU set references. Each reference has a guid read into skuSetId, a
 * type and a lastModified value.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.GsonModel;

import java.util.Collections;
import java.util.List;

@GsonModel
public final class SkuSetListResponse extends ApiResponse {

    /**
     * Starts as an empty list, so a reply without result still gives an empty list, which
     * getSkuSets wraps as read-only.
     */
    private final List<SkuSetRef> result = Collections.emptyList();

    public List<SkuSetRef> getSkuSets() {
        return Collections.unmodifiableList(result);
    }

    @GsonModel
    public static final class SkuSetRef {

        SkuSetRef() {
            skuSetId = "";
            type = "";
        }

        @SerializedName("guid")
        public final String skuSetId;
        public final String type;
        public final Long lastModified = Long.valueOf(0L);
    }
}
