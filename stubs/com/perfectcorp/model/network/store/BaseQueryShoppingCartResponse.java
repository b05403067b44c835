// Stand-in for the maker's store (shopping cart) response model, written from the app's call sites.
package com.perfectcorp.model.network.store;

import com.perfectcorp.model.Model;

public class BaseQueryShoppingCartResponse extends Model {
    public String cartId;
    public Integer totalQuantity;
}
