// Stand-in for the maker's store (shopping cart) response model, written from the app's call sites.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

import java.util.List;

public class QueryProductByLookResponse extends Model {
    public String lookGuid;
    public String productId;
    public String productName;
    public String brandName;
    public String imageUrl;
    public String skuGuid;
    public String skuItemGuid;
    public String skuType;
    public String sourceType;
    public String originalPrice;
    public String sellingPrice;
    public String formattedOriginalPrice;
    public String formattedSellingPrice;
    public boolean isSoldOut;
    public List<QueryProductBySkuResponse> productRefs;

    public boolean hasDiscount() {
        return QueryProductBySkuResponse.hasDiscount(originalPrice, sellingPrice);
    }
}
