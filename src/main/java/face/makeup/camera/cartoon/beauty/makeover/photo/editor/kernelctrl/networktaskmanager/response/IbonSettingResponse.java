/*
 * Reads a settings object under "result" holding a list of collage strings and an HTML pack URL.
 * On a non-OK status both fields stay null and nothing is parsed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.perfectcorp.model.Model;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IbonSettingResponse extends ProductInfoResponse {

    private String htmlPackUrl = null;

    private List<String> collages;

    public IbonSettingResponse(final String jsonStr) throws IOException, JSONException{
        super(jsonStr);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            this.htmlPackUrl = null;
            return;
        }
        parseSettings();
    }

    private void parseSettings() throws IOException, JSONException{
        // A missing "result", "collages" or "htmlPackURL" throws JSONException out of the
        // constructor.
        JSONObject result = this.json.getJSONObject("result");

        JSONArray collagesArr = result.getJSONArray("collages");
        try{
            // A failure in list conversion is only logged, leaving collages null while htmlPackUrl
            // is still read below.
            collages = Model.parseList(String.class, collagesArr);
        }catch (Exception e){
            Log.logException("GetIbonSettingResponse", "parse ibon setting exception", e);
        }
        this.htmlPackUrl = result.getString("htmlPackURL");
    }

    public String getHtmlPackUrl(){
        return htmlPackUrl;
    }

    public List<String> getCollages(){
        return collages;
    }
}
