package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/** Content found by guids, as the content list describes it. */
public class ContentByGuidsResponse extends ContentGuidsResponse {
    public ContentByGuidsResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
