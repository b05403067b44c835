/*
 * Hands the body to BaseResponse unchanged. Any IOException or JSONException from reading it
 * passes to the caller.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/** The template version the server has. */
public class TemplateVersionResponse extends BaseResponse {
    public TemplateVersionResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
