// Stand-in for the maker's store (shopping cart) response model, written from the app's call sites: a look
// product, with the products of the look.
package com.perfectcorp.model.network.store;

import java.util.List;

public class QueryProductByLookResponse extends QueryProductBySkuResponse {
    public String sourceType;
    public List<QueryProductBySkuResponse> productRefs;
}
