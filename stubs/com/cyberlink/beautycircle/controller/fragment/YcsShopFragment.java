// Stand-in for the community module's shop page: its handling of the cart links that shop pages open.
package com.cyberlink.beautycircle.controller.fragment;

import android.net.Uri;

import com.cyberlink.beautycircle.utility.ShoppingCart;
import com.cyberlink.beautycircle.utility.js.ScriptDelegate;

public class YcsShopFragment extends BcBaseFragment {
    /** Takes "<app>://shop_cart/update?id=&count=" links and updates the cart with them. */
    public static class ShopScriptDelegate implements ScriptDelegate {
        private final String scheme;
        private final ShoppingCart cart;

        public ShopScriptDelegate(String scheme, ShoppingCart cart) {
            this.scheme = scheme;
            this.cart = cart;
        }

        @Override
        public boolean handleUri(Uri uri) {
            if (uri == null || !scheme.equalsIgnoreCase(String.valueOf(uri.getScheme())) || !"shop_cart".equalsIgnoreCase(uri.getHost())) {
                return false;
            }
            String count = uri.getQueryParameter("count");
            if (cart != null && count != null) {
                try {
                    cart.updateCart(uri.getQueryParameter("id"), Integer.parseInt(count));
                } catch (NumberFormatException e) {
                    return false;
                }
            }
            return true;
        }
    }
}
