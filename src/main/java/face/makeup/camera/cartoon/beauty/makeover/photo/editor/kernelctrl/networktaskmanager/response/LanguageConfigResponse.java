/*
 * Wraps the server's language offer; BaseResponse parses the body, and its IOException or
 * JSONException reach the caller unchanged.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/** Which languages the server offers content in. */
public class LanguageConfigResponse extends BaseResponse {
    public LanguageConfigResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
