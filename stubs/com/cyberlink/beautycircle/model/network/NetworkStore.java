// Stand-in for the community module's store API: cart and product queries on the community server, as futures.
package com.cyberlink.beautycircle.model.network;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.reflect.TypeToken;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductByLookResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.perfectcorp.model.network.store.QueryShoppingCartResponse;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public enum NetworkStore {
    INSTANCE;

    private final ListeningExecutorService executor = MoreExecutors.listeningDecorator(BcHttp.EXECUTOR);

    /** Adds a product to the cart (a new cart when cartId is null). */
    public ListenableFuture<AddProductResponse> addProduct(final Object productId, final Long cartId) {
        return executor.submit(() -> {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("productId", productId);
            f.put("cartId", cartId);
            return BcHttp.parse(BcHttp.postForm("/api/store/add-product", f), AddProductResponse.class);
        });
    }

    public ListenableFuture<QueryShoppingCartResponse> queryShoppingCart(final Long cartId, final String cookies) {
        return executor.submit(() -> {
            Map<String, Object> q = new LinkedHashMap<>();
            q.put("cartId", cartId);
            q.put("cookies", cookies);
            return BcHttp.parse(BcHttp.get("/api/store/query-cart", q), QueryShoppingCartResponse.class);
        });
    }

    public ListenableFuture<List<QueryProductBySkuResponse>> queryProductBySkus(final Iterable<String> skuGuids) {
        return executor.submit(() -> BcHttp.GSON.<List<QueryProductBySkuResponse>>fromJson(
                BcHttp.get("/api/store/query-product-by-sku", joined("skuGuids", skuGuids)),
                new TypeToken<List<QueryProductBySkuResponse>>() { }.getType()));
    }

    public ListenableFuture<List<QueryProductBySkuResponse>> queryProductBySku(final Iterable<String> skuGuids) {
        return queryProductBySkus(skuGuids);
    }

    public ListenableFuture<List<QueryProductByLookResponse>> queryProductByLooks(final Iterable<String> lookGuids) {
        return executor.submit(() -> BcHttp.GSON.<List<QueryProductByLookResponse>>fromJson(
                BcHttp.get("/api/store/query-product-by-look", joined("lookGuids", lookGuids)),
                new TypeToken<List<QueryProductByLookResponse>>() { }.getType()));
    }

    private static Map<String, Object> joined(String key, Iterable<String> values) {
        List<String> list = new ArrayList<>();
        if (values != null) {
            for (String v : values) {
                list.add(v);
            }
        }
        Map<String, Object> q = new LinkedHashMap<>();
        q.put(key, String.join(",", list));
        return q;
    }
}
