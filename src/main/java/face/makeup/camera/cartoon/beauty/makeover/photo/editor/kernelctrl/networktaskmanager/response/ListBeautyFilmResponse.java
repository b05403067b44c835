/*
 * Parses a film list response: when the base status is OK, loadFilms turns each "filmList" entry
 * into a VendorLabel and reads "totalCount"; otherwise films is null and totalCount keeps its -1
 * default.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.metadata.VendorLabel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListBeautyFilmResponse extends BaseResponse
{
    private Collection<VendorLabel> films;
    private int totalCount = -1;

    public ListBeautyFilmResponse(String response) throws IOException, JSONException
    {
        super(response);

        if (status != YMKNetworkAPI.ResponseStatus.OK)
        {
            films = null;
            return;
        }

        loadFilms();
    }

    private void loadFilms() throws IOException, JSONException
    {
        JSONObject json = this.json;
        JSONArray filmList = json.getJSONArray("filmList");

        films = new ArrayList<>();

        for (int i = 0; i < filmList.length(); i++)
        {
            try
            {
                // The cast is inside the try, so non-object entries and entries that VendorLabel
                // rejects are logged and skipped; the list can be shorter than "filmList", and its
                // indices need not match the array's.
                VendorLabel item = new VendorLabel((JSONObject)filmList.get(i));
                films.add(item);
            }
            catch (Exception e)
            {
                Log.w("ListBeautyFilmResponse", "parse beauty film metadata exception", e);
            }
        }

        // A missing "totalCount" throws JSONException and fails construction even though the films
        // were already parsed.
        totalCount = json.getInt("totalCount");
    }

    public int getTotalCount()
    {
        return totalCount;
    }

    public Collection<VendorLabel> getFilms()
    {
        return films;
    }
}
