/*
 * Holds one page of a category's content; PagedItemsByLongResponse parses the body, and its
 * IOException or JSONException reach the caller.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import java.io.IOException;

import org.json.JSONException;

/** One page of a category's content. */
public class CategoryContentResponse extends PagedItemsByLongResponse {
    public CategoryContentResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
    }
}
