/*
 * Wraps pages found by id; BaseResponse parses the body, and its IOException or JSONException
 * reach the caller unchanged.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/** Pages found by id; PageListResponse reads them. */
public class IdsInfoResponse extends BaseResponse {
    public IdsInfoResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
