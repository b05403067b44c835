/*
 * Hands the body to BaseResponse unchanged; reading errors reach the caller as the declared
 * exceptions.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/** The server's settings for this app. */
public class SettingsResponse extends BaseResponse {
    public SettingsResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
