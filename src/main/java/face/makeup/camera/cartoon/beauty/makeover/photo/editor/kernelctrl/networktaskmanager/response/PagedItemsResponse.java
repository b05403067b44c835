package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/** One page of a list of items: the items and whether more follow. */
public class PagedItemsResponse extends BaseResponse {
    public PagedItemsResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
