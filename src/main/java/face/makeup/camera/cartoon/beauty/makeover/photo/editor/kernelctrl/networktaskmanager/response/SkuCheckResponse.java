package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.util.ArrayList;
import java.util.List;

/** The skus whose data changed since the sku check key the app sent. */
public class SkuCheckResponse extends ApiResponse {
    public final List<String> skuGuids;

    public SkuCheckResponse() {
        skuGuids = new ArrayList<>();
    }

    public List<String> getSkuGuids() {
        return skuGuids == null ? new ArrayList<>() : skuGuids;
    }
}
