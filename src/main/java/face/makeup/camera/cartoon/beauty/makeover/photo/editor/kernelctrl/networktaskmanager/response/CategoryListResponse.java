/*
 * Exposes a list of AdConfig entries; the field starts as the shared immutable empty list, and
 * getResult returns it directly without copying it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.VendorLabel;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ads.AdConfig;

import java.util.Collections;
import java.util.List;

@VendorLabel
public class CategoryListResponse extends BannerAdsResponse {
    private final List<AdConfig> result = Collections.emptyList();

    public List<AdConfig> getResult() {
        return result;
    }
}
