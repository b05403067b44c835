/*
 * Parses a template list response: on an OK status, parseTemplates builds TemplateInfo objects
 * from the "templates" array and "totalCount" is read; otherwise templates stays null and
 * totalCount is -1.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TemplateListResponse extends BaseResponse {

    private List<TemplateInfo>  templates;
    private int                 totalCount;

    public TemplateListResponse(String responseBody)
            throws IOException, JSONException {

        super(responseBody);

        if (this.status != YMKNetworkAPI.ResponseStatus.OK) {
            this.totalCount = -1;
            return ;
        }

        JSONObject json = this.json;
        this.templates = parseTemplates(json);

        // Read after parsing, so a missing key throws and fails the constructor.
        this.totalCount = json.getInt("totalCount");
    }

    /**
     * Throws JSONException if "templates" is missing, but any entry that is not an object or that
     * TemplateInfo rejects is dropped silently, so the result can be shorter than the array and
     * its indices may not match.
     */
    public static List<TemplateInfo> parseTemplates(JSONObject json) throws JSONException {
        JSONArray   templates = json.getJSONArray("templates");
        int dataCount = templates.length();
        List<TemplateInfo> result = new ArrayList(dataCount);
        for (int i=0; i < dataCount; i++) {
            try {
                TemplateInfo    t = new TemplateInfo(templates.getJSONObject(i));
                result.add(t);
            }
            catch (Exception e) {
            }
        }

        return result;
    }

    public List<TemplateInfo> getTemplates() {
        return this.templates;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
