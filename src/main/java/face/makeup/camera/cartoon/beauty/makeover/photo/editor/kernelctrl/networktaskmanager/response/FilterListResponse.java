/*
 * Reads the "templates" array of a reply into TemplateInfo objects once, at construction;
 * CollageTemplateRequest uses it for collage template lists too.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Filter templates: {"templates": [TemplateInfo json, ...]}; entries that don't parse are left out. */
public class FilterListResponse extends BaseResponse {
    private final List<TemplateInfo> templates = new ArrayList<>();

    public FilterListResponse(String responseBody) throws IOException, JSONException {
        super(responseBody);
        // The json field is already filled by the BaseResponse constructor; a missing array leaves
        // the list empty.
        JSONArray array = json.optJSONArray("templates");
        for (int i = 0; array != null && i < array.length(); ++i) {
            JSONObject template = array.optJSONObject(i);
            if (template != null) {
                // An exception from the TemplateInfo constructor is not caught here and aborts the
                // whole response.
                templates.add(new TemplateInfo(template));
            }
        }
    }

    /**
     * Returns the internal list itself, so a caller's changes show in this response.
     */
    public List<TemplateInfo> getTemplates() {
        return templates;
    }
}
