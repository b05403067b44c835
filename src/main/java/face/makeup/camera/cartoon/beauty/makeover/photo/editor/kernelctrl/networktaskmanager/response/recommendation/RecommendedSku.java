/*
 * Holds one recommended product as read into its private fields. Getters return those fields as
 * they are. Each field starts empty, so a key the JSON leaves out reads as an empty string or an
 * empty list.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.recommendation;

import com.pf.common.annotation.GsonModel;

import java.util.Collections;
import java.util.List;

/** A product the AI recommendation picked: its feature type, SKU and shade, icon and colors. */
@GsonModel
public final class RecommendedSku {
    private String type = "";
    private String skuType = "";
    private String skuGuid = "";
    private String itemGuid = "";
    private String productIcon = "";
    /**
     * The default is an immutable empty list, so callers should copy it before adding to it.
     */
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
