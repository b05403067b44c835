/*
 * Builds the hair-cam brand list impression event, adding a vendor_customer value derived from the
 * two maps by VendorCustomerUtils.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import java.util.HashMap;
import java.util.Map;

public class HairCamBrandListImpression extends FlurryEvent {
    public HairCamBrandListImpression(Map<String, Integer> map, Map<String, String> map2) {
        super("YMK_Impression_HairCam_Brand_List");
        Map hashMap = new HashMap();
        String vendorCustomer = VendorCustomerUtils.getVendorCustomer(map, map2);
        // The key is omitted entirely when the derived string is null or empty, so the event then
        // carries only "ver".
        if (vendorCustomer != null && !vendorCustomer.isEmpty()) {
            hashMap.put("vendor_customer", vendorCustomer);
        }
        hashMap.put("ver", "2");
        addCommonParams(hashMap);
    }
}
