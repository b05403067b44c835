package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/** The customers (brands) the server describes; GetCustomerInfoResponse reads them. */
public class CustomerInfoResponse extends BaseResponse {
    public CustomerInfoResponse() {
    }

    public CustomerInfoResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
