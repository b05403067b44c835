/*
 * Builds MakeupCategory objects from a reply's "categoryList" array. Entries whose construction
 * fails are logged and skipped, so one bad category doesn't drop the rest.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupCategory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MakeupCategoryResponse  extends BaseResponse {

    List<MakeupCategory> categories;
    private final String responseName = "GetCategoryResponse";

    /**
     * Leaves categories null, so getCategories returns null for such an instance, while an
     * instance built from a response body always has a list.
     */
    public MakeupCategoryResponse() {
        super();
    }

    public MakeupCategoryResponse(
            String responseBody) throws IOException, JSONException {
        super(responseBody);

        // A non-OK status yields an empty list rather than null.
        if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
            this.categories = new ArrayList<>();
            return ;
        }

        // Unlike a failure in a single entry, a missing "categoryList" is not caught, and the
        // JSONException leaves the constructor.
        JSONArray  categoryListJson = this.json.getJSONArray("categoryList");

        int categoryCount = categoryListJson.length();
        // The list is sized to the array length but ends up shorter when entries are skipped; for
        // example, 5 entries with one failure give 4 categories.
        categories = new ArrayList<MakeupCategory>(categoryCount);

        for (int i=0; i < categoryCount; i++) {
            try {
                MakeupCategory category = new MakeupCategory(categoryListJson.getJSONObject(i));
                categories.add(category);
            }
            catch (Exception e) {
                Log.logException(responseName, "makeup category json parsing failed: " + categoryListJson.getJSONObject(i), e);
            }
        }

    }

    public List<MakeupCategory> getCategories() {
        return this.categories;
    }
}
