/*
 * Gson model for a vendor list reply, where each vendor holds a brand name and a luxury flag.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.GsonModel;

import java.util.Collections;
import java.util.List;

@GsonModel
public class VendorListResponse extends ApiResponse {

    private final List<Vendor> vendors = Collections.emptyList();

    public List<Vendor> getVendors() {
        // Falls back to an empty list if Gson has set vendors to null, for example from an
        // explicit JSON null.
        return this.vendors != null ? Collections.unmodifiableList(this.vendors) : Collections.<Vendor>emptyList();
    }

    @GsonModel
    public static final class Vendor {

        Vendor() {
            brand = "";
            luxury = false;
        }

        private final String brand;

        public String getBrand() {
            return brand;
        }

        private final boolean luxury;

        public boolean isLuxury() {
            return luxury;
        }
    }
}
