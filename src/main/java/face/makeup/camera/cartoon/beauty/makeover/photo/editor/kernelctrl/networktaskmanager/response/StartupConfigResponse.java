/*
 * Hands the body to BaseResponse unchanged. A failure to read it throws IOException or
 * JSONException to the caller.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/** Settings the app reads at start up. */
public class StartupConfigResponse extends BaseResponse {
    public StartupConfigResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
