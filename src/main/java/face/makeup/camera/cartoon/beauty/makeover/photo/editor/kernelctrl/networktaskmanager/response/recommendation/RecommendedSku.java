package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.recommendation;

import com.pf.common.annotation.GsonModel;

import java.util.Collections;
import java.util.List;

/** A product the AI recommendation picked: its feature type, SKU and shade, icon and colors. */
@GsonModel
public final class RecommendedSku {
    private final String type = "";
    private final String skuType = "";
    private final String skuGuid = "";
    private final String itemGuid = "";
    private final String productIcon = "";
    private final List<String> hexColorCodes = Collections.emptyList();

    public String getType() {
        return type;
    }

    public String getSkuType() {
        return skuType;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getItemGuid() {
        return itemGuid;
    }

    public String getProductIcon() {
        return productIcon;
    }

    public List<String> getHexColorCodes() {
        return hexColorCodes;
    }
}
