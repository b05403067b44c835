/*
 * Builds the live-cam brand list impression event from a vendor_customer string produced by
 * VendorCustomerUtils, the feature name and version "5".
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import com.pf.ymk.model.YMKFeatures;

import java.util.HashMap;
import java.util.Map;

public class LiveCamBrandListImpression extends FlurryEvent {
    public LiveCamBrandListImpression(Map<String, Integer> map, Map<String, String> map2, YMKFeatures.EventFeature eventFeature) {
        super("YMK_Impression_LiveCam_Brand_List");
        Map hashMap = new HashMap();
        String vendorCustomer = VendorCustomerUtils.getVendorCustomer(map, map2);
        // vendor_customer is left out when null or empty, while FeatureName and ver are always
        // set.
        if (vendorCustomer != null && !vendorCustomer.isEmpty()) {
            hashMap.put("vendor_customer", vendorCustomer);
        }
        hashMap.put("FeatureName", eventFeature.getFeatureName());
        hashMap.put("ver", "5");
        addCommonParams(hashMap);
    }
}
