/*
 * Parses a paged category list response: after the base class has parsed the body and set status
 * and json, each "categoryList" entry becomes a MascaraController and "totalCount" is read. On a
 * non-OK status nothing is parsed, categories stays null and the count is 0.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.metadata.MascaraController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CategoryPageResponse extends BaseResponse {
  private static final String TAG = "face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ak";
  private Collection<MascaraController> categories;
  private int totalCount;

  public CategoryPageResponse() {
  }

  public CategoryPageResponse(String response) throws IOException, JSONException {
    super(response);

    if (status != YMKNetworkAPI.ResponseStatus.OK) {
      this.categories = null;
      totalCount = 0;
      return;
    }

    JSONObject json = this.json;
    // getJSONArray here and getInt below throw JSONException when their key is missing, so an OK
    // response without them fails construction.
    JSONArray itemIds = json.getJSONArray("categoryList");
    int length = itemIds.length();
    this.categories = new ArrayList<>(length);
    for (int i = 0; i < length; i++) {
      JSONObject category = (JSONObject) itemIds.get(i);
      try {
        MascaraController item = new MascaraController(category);
        this.categories.add(item);
      } catch (Exception ignore) {
        // keep the position of entries that fail to parse
        this.categories.add(null);
      }
    }
    // Read after the loop, so a missing "totalCount" discards the already built list together with
    // the object.
    this.totalCount = json.getInt("totalCount");
  }

  public Collection<MascaraController> getCategories() {
    return categories;
  }

  public void setCategories(Collection<MascaraController> categories) {
    this.categories = categories;
  }

  public void setTotalCount(int totalCount) {
    this.totalCount = totalCount;
  }
}
