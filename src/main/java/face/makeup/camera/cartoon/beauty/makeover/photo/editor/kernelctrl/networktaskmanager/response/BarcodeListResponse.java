/*
 * Gson model for a barcode list reply, where each Barcode links a barcode string to SKU and SKU
 * item GUIDs plus a type.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.annotation.GsonModel;

import java.util.Collections;
import java.util.List;

@GsonModel
public class BarcodeListResponse extends ApiResponse {

    private final String message;

    private final List<Barcode> barcodes;

    /**
     * The no-argument constructors set empty defaults, so fields absent from the JSON read as
     * empty strings or an empty list rather than null.
     */
    public BarcodeListResponse() {
        message = "";
        barcodes = Collections.emptyList();
    }

    public List<Barcode> getBarcodes() {
        return barcodes;
    }

    @GsonModel
    public static final class Barcode {

        private Barcode() {
            barcode = "";
            skuGUID = "";
            skuItemGUID = "";
            type = "";
        }

        public final String barcode;
        public final String skuGUID;
        public final String skuItemGUID;
        public final String type;
    }
}
