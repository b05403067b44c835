// Stand-in for the maker's store (shopping cart) response model, written from the app's call sites.
package com.perfectcorp.model.network.store;

import android.text.TextUtils;

import com.perfectcorp.model.Model;

public class QueryProductBySkuResponse extends Model {
    public String productId;
    public String productName;
    public String brandName;
    public String imageUrl;
    public String skuGuid;
    public String skuItemGuid;
    public String skuType;
    public String lookGuid;
    public String ycsUrl;
    public String originalPrice;
    public String sellingPrice;
    public String formattedOriginalPrice;
    public String formattedSellingPrice;
    public boolean isSoldOut;
    public boolean isBuyable;
    public boolean isAbleToAddToCart;

    /** True when both prices are numbers and the selling price is below the original. */
    public boolean hasDiscount() {
        return hasDiscount(originalPrice, sellingPrice);
    }

    static boolean hasDiscount(String original, String selling) {
        if (TextUtils.isEmpty(original) || TextUtils.isEmpty(selling)) {
            return false;
        }
        try {
            return Float.parseFloat(selling) < Float.parseFloat(original);
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
