package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Builds the "vendor_customer" value of the brand-list impressions: the customer ids of the listed
 * vendors, in list order, joined with commas.
 */
final class VendorCustomerUtils {
    private VendorCustomerUtils() {
    }

    /**
     * @param positions each vendor's position in the brand list
     * @param customers each vendor's customer id
     * @return the customer ids ordered by position; vendors without a customer id are left out
     */
    static String getVendorCustomer(Map<String, Integer> positions, Map<String, String> customers) {
        if (positions == null || customers == null || positions.isEmpty()) {
            return "";
        }
        final List<Map.Entry<String, Integer>> entries = new ArrayList<>(positions.entrySet());
        Collections.sort(entries, (a, b) -> Integer.compare(a.getValue(), b.getValue()));
        final List<String> ids = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : entries) {
            final String customer = customers.get(entry.getKey());
            if (!TextUtils.isEmpty(customer)) {
                ids.add(customer);
            }
        }
        return TextUtils.join(",", ids);
    }
}
