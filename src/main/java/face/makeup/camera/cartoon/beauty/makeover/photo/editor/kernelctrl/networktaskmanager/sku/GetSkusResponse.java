/*
 * Parses a SKU reply into a collection of SkuWithMetadata. The base class takes the raw content
 * and exposes status and json. When the status is OK, each entry of the "skus" array is paired
 * with SkuMetadata built using the given download type. An entry that fails to parse is logged and
 * skipped, so the result can be shorter than the array. Any other status gives an empty list.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.sku;

import com.google.common.collect.Collections2;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BaseResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuWithMetadata;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSkusResponse extends BaseResponse {
    private final Collection<SkuWithMetadata> skus;

    GetSkusResponse(final String content, String downloadType) throws IOException, JSONException {
        super(content);
        // status and json are inherited from BaseResponse; any status other than OK produces an
        // empty list, and the "skus" key is not read.
        if (status != YMKNetworkAPI.ResponseStatus.OK) {
            // An immutable empty list, so callers of getSkus() cannot add to it in this case.
            skus = Collections.emptyList();
        } else {
            // A missing or non-array "skus" field throws JSONException out of the constructor,
            // unlike a bad entry, which is only skipped.
            final JSONArray skuArray = json.getJSONArray("skus");
            final int skuCount = skuArray.length();
            skus = new ArrayList<>(skuCount);

            for (int i = 0; i < skuCount; i++) {
                try {
                    final JSONObject skuObj = skuArray.getJSONObject(i);
                    final SkuMetadata metadata = new SkuMetadata(skuObj, downloadType);
                    skus.add(new SkuWithMetadata(skuObj, metadata));
                } catch (Throwable e) {
                    Log.logError("GetSkusResponse", "", e);
                }
            }
        }
    }

    public Collection<SkuMetadata> getSkuMetadata() {
        // Collections2.transform returns a live view: metadata is read from the pairs on each
        // access and not copied, and a null element throws when it is reached.
        return Collections2.transform(skus, p -> toMetadata(p));
    }

    private static SkuMetadata toMetadata(SkuWithMetadata pair) {
        return Objects.requireNonNull(pair).getMetadata();
    }

    /**
     * Returns the internal collection itself, not a copy.
     */
    public Collection<SkuWithMetadata> getSkus() {
        return skus;
    }
}
