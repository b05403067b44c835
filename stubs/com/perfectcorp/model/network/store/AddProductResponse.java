// Stand-in for the maker's store (shopping cart) response model, written from the app's call sites.
package com.perfectcorp.model.network.store;

public class AddProductResponse extends BaseQueryShoppingCartResponse {
}
