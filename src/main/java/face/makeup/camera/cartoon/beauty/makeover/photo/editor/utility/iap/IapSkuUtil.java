/*
 * Supplies billing identifiers: the product id to purchase, which a stored preference can switch
 * to alternative ids, and the license key decoded from a string resource.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap;

import com.perfectcorp.billing.KeyDecoder;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

public class IapSkuUtil {

    public static String getProductId() {
        String productId = "ymk_pro_version";

        // Status 1 and status 2 each select a different alternative id; any other value keeps the
        // default.
        switch (IAPPreferences.getIapIdStatus()) {
            case 1:
                productId = "android.test.cancel";
                break;
            case 2:
                productId = "android.test.refunded";
        }

        return productId;
    }

    public static String getLicenseKey() {
        // Decodes the resource string with KeyDecoder.DEFAULT_KEY on each call; nothing is cached.
        return KeyDecoder.decode(Globals.getAppContext().getString(R.string.iap_key_generic), KeyDecoder.DEFAULT_KEY);
    }

}
