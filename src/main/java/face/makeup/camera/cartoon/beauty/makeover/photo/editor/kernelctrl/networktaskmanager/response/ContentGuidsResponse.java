/*
 * Wraps content looked up by guids; BaseResponse parses the body, and its IOException or
 * JSONException reach the caller.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/** Content found by guids. */
public class ContentGuidsResponse extends BaseResponse {
    public ContentGuidsResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
