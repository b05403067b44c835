/*
 * Passes the response body to PagedItemsResponse, which does all the reading; this class adds only
 * its own type.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/** One page of the content list. */
public class PagedContentResponse extends PagedItemsResponse {
    public PagedContentResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
