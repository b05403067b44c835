package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/** One page of a list of items keyed by number. */
public class PagedItemsByLongResponse extends BaseResponse {
    public PagedItemsByLongResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
