// Stand-in for the community module's shopping cart: cart id and item count, kept in step with the community server's cart calls.
package com.cyberlink.beautycircle.utility;

import com.cyberlink.beautycircle.model.network.BcHttp;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ShoppingCart {
    /** The state of the cart as the server last reported it. */
    public static final class Info {
        public String cartId;
        public int totalQuantity;

        public int getItemCount() {
            return totalQuantity;
        }

        public int getQuantity() {
            return totalQuantity;
        }
    }

    private final Info info = new Info();
    private CartUtils.AffiliateInfo affiliateInfo;
    private String cookies;

    public synchronized Info getCartInfo() {
        Info copy = new Info();
        copy.cartId = info.cartId;
        copy.totalQuantity = info.totalQuantity;
        return copy;
    }

    /** The server id of the cart, or null before the first item is added. */
    public synchronized Long getCartId() {
        try {
            return info.cartId != null ? Long.valueOf(info.cartId) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Takes the cart id and item count that the server reported. */
    public synchronized void updateCart(String cartId, int totalQuantity) {
        if (cartId != null) {
            info.cartId = cartId;
        }
        info.totalQuantity = Math.max(0, totalQuantity);
    }

    public synchronized void reset() {
        info.cartId = null;
        info.totalQuantity = 0;
    }

    public CartUtils.AffiliateInfo getAffiliateInfo() {
        return affiliateInfo;
    }

    void setAffiliateInfo(CartUtils.AffiliateInfo affiliateInfo) {
        this.affiliateInfo = affiliateInfo;
    }

    /** Keeps the shop page's cookies, sent with the next cart calls. */
    public synchronized void updateCookies(String cookies) {
        this.cookies = cookies;
    }

    // --- server calls (blocking; call off the main thread) ---

    /** Asks the server for the cart's item count. */
    public Info fetch() throws IOException {
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("cartId", info.cartId);
        q.put("cookies", cookies);
        Info answer = BcHttp.parse(BcHttp.get("/api/cart/info", q), Info.class);
        updateCart(answer.cartId, answer.totalQuantity);
        return getCartInfo();
    }

    /** Adds a product; the server answers with the cart id and new item count. */
    public Info add(String productId, int quantity) throws IOException {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("cartId", info.cartId);
        f.put("productId", productId);
        f.put("quantity", quantity);
        if (affiliateInfo != null) {
            f.put(affiliateInfo.getName(), affiliateInfo.getValue());
        }
        Info answer = BcHttp.parse(BcHttp.postForm("/api/cart/add", f), Info.class);
        updateCart(answer.cartId, answer.totalQuantity);
        return getCartInfo();
    }

    /** Asks the server for the checkout page of the cart; returns its URL. */
    public String checkout() throws IOException {
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("cartId", info.cartId);
        Checkout answer = BcHttp.parse(BcHttp.postForm("/api/cart/checkout", f), Checkout.class);
        if (answer.url == null || answer.url.isEmpty()) {
            throw new IOException("the server gave no checkout page");
        }
        return answer.url;
    }

    static final class Checkout {
        String url;
    }
}
