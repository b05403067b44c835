// Stand-in for the community module's product API.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.Sku;
import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NetworkProduct {
    private NetworkProduct() {
    }

    /** Asks the community server for a page of SKU ids. */
    public static <P> PromisedTask<P, Void, NetworkCommon.ListResult<Sku.SkuId>> listSkuIds(final int offset, final int limit) {
        return BcHttp.task(() -> {
            Map<String, Object> q = new LinkedHashMap<>();
            q.put("offset", offset);
            q.put("limit", limit);
            return BcHttp.GSON.<NetworkCommon.ListResult<Sku.SkuId>>fromJson(BcHttp.get("/api/product/list-sku-id", q),
                    new TypeToken<NetworkCommon.ListResult<Sku.SkuId>>() { }.getType());
        });
    }
}
