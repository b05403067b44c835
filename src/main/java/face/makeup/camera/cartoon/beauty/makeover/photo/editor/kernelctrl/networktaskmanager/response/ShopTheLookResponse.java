/*
 * Builds ShopItem objects from the "itemList" array of a response, one per entry, through the
 * ShopItem builder. Items are parsed into a fresh list and copied into the final field only when
 * status is OK; otherwise getShopItems returns an empty list.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.shop.ShopItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShopTheLookResponse extends BaseResponse {
    private final List<ShopItem> shopItems = new LinkedList<>();

    public ShopTheLookResponse(final String jsonStr) throws IOException, JSONException {
        super(jsonStr);
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            return;
        }
        shopItems.addAll(parseShopItems(json));
    }

    public List<ShopItem> getShopItems() {
        return  this.shopItems;
    }

    private static List<ShopItem> parseShopItems(JSONObject json) {
        final List<ShopItem> shopItems = new ArrayList<>();
        // A null json yields an empty list rather than an exception.
        if (json == null) {
            return shopItems;
        }

        try {
            JSONArray resultList = json.getJSONArray("itemList");
            for (int i = 0; i < resultList.length(); ++i) {
                // A non-object entry throws JSONException and ends the loop; items built so far
                // are still returned.
                JSONObject item = resultList.getJSONObject(i);
                // Missing string fields become empty strings and a missing inplace becomes false,
                // except promotionPlace, which falls back to the PROMOTE_NATURAL type name.
                shopItems.add(new ShopItem.Builder(item.optString("guid"))
                        .setActionImageURL(item.optString("actionImageURL"))
                        .setThumbnailURL(item.optString("thumbnailURL"))
                        .setActionLink(item.optString("actionLink"))
                        .setPromotionPlace(item.optString("promotionPlace"
                                ,ShopItem.PromotionPlace.PROMOTE_NATURAL.getTypeName()))
                        .setInplace(item.optBoolean("inplace"))
                        .setNotInplaceActionImageURL(item.optString("notInplaceActionImageURL"))
                        .setNotInplaceActionLink(item.optString("notInplaceActionLink"))
                        .build());
            }
        } catch (JSONException e) {
            Log.e("GetShopTheLookResponse", "parseItemList exception", e);
        }

        return shopItems;
    }
}
