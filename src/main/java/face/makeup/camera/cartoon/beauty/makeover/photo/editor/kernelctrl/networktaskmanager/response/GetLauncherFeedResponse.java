/*
 * Reads the card IDs of a launcher feed reply from its resultList array, but only when the base
 * status is OK.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.List;

import org.json.JSONException;

public class GetLauncherFeedResponse extends BaseResponse {
    private List<ResultListItem> resultList;

    public GetLauncherFeedResponse(String result) throws IOException, JSONException {
        super(result);
        // On any non-OK status the constructor returns early, so getResultList then returns null
        // rather than an empty list.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        // getJSONArray throws JSONException when resultList is absent, and the constructor passes
        // it on.
        resultList = Model.parseListFromJson(ResultListItem.class, json.getJSONArray("resultList"));
    }

    public List<ResultListItem> getResultList() {
        return resultList;
    }

    public static class ResultListItem extends Model {
        public String cardId;
    }
}
