/*
 * Hands the body to BaseResponse unchanged; any IOException or JSONException from that reading
 * goes straight to the caller.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/** Product (store) settings; IbonSettingResponse reads them. */
public class ProductInfoResponse extends BaseResponse {
    public ProductInfoResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
