/*
 * Reads a reply's "templates" array into TemplateInfo objects when the status is OK and keeps the
 * list for getTemplates.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the templates parsed from a response; entries that fail to parse are skipped.
 */
public final class TemplateListResponse extends BaseResponse
{
    /**
     * Starts as the immutable empty list, which stays in place for a non-OK status, so callers get
     * an empty list rather than null but cannot add to it.
     */
    private List<TemplateInfo> templates = Collections.emptyList();

    public TemplateListResponse(String response) throws IOException, JSONException
    {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK)
        {
            return;
        }

        templates = parseTemplates(json);
    }

    private static List<TemplateInfo> parseTemplates(JSONObject json) throws JSONException
    {
        // A missing "templates" key throws JSONException out of the constructor; only failures in
        // single entries are swallowed.
        JSONArray array = json.getJSONArray("templates");
        int length = array.length();
        List<TemplateInfo> items = new ArrayList<>(length);
        for (int i = 0; i < length; i++)
        {
            try
            {
                items.add(new TemplateInfo(array.getJSONObject(i)));
            }
            catch (Exception ignore)
            {
            }
        }
        return items;
    }

    public List<TemplateInfo> getTemplates()
    {
        // Returned directly: after an OK reply it is a mutable ArrayList, so a caller's change
        // alters this response's list.
        return templates;
    }
}
