/*
 * Parses a reply of EC links. For an OK status the whole JSON maps onto Response, whose eclinks
 * list groups items under an id, and each item has an item guid, a guid and a link URI.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import android.net.Uri;

import com.perfectcorp.model.Model;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;

public class GetReplacedECLinkResponse extends BaseResponse {
    private Response response;

    public GetReplacedECLinkResponse(String result) throws IOException, JSONException {
        super(result);
        // Non-OK replies skip parsing and leave response null.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }

        response = Model.parseFromJson(Response.class, json);
    }

    public ArrayList<ECLink> getEcLinks() {
        // Checks both the status and a null response before using eclinks. An OK reply without
        // eclinks still returns null here.
        if (status == YMKNetworkAPI.ResponseStatus.OK && response != null) {
            return response.eclinks;
        } else {
            // Each fallback is a new empty list, so adding to it does not change this response.
            return new ArrayList<>();
        }
    }

    public static class Response extends Model {
        public String status;
        public ArrayList<ECLink> eclinks;
    }

    public static class ECLink extends Model {
        public String id;
        public ArrayList<ECLinkItem> items;
    }

    public static class ECLinkItem extends Model {
        public String itemGuid;
        public String guid;
        public Uri link;
    }
}
