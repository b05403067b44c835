// Stand-in for the community module's cart button: shows the cart's item count and asks the community server for adds and checkout.
package com.cyberlink.beautycircle.utility;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.WebViewerActivity;
import com.cyberlink.beautycircle.model.network.BcHttp;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.google.common.util.concurrent.FutureCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class ShoppingCartWidget {
    /** Where the cart button sits; reported with cart calls. */
    public enum SourceType {
        UNDEFINE, SHOPCART_CAM, LIVE, POST
    }

    /** Which feature the cart belongs to; reported as the cart's affiliate tag. */
    public enum AffiliateType {
        NONE, ONE_ON_ONE_DURING_CALL, ONE_ON_ONE_AFTER_CALL, LIVE
    }

    private static final ExecutorService NETWORK = BcHttp.EXECUTOR;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Activity activity;
    private final View container;
    private final TextView countView;
    private final FutureCallback<String> checkoutCallback;
    private final SourceType sourceType;
    private final ShoppingCart cart = new ShoppingCart();
    private final List<String> items = Collections.synchronizedList(new ArrayList<>());
    private long beautyAdvisorId;
    private long baUserId;
    private String meetingId;
    private final Long sessionId = System.currentTimeMillis();

    public static final class Builder {
        private final Activity activity;
        private final View container;
        private TextView countView;
        private FutureCallback<String> checkoutCallback;
        private View.OnClickListener clickListener;
        private SourceType sourceType = SourceType.UNDEFINE;
        private AffiliateType affiliateType = AffiliateType.NONE;
        private String meetingId;

        public Builder(Activity activity, View container) {
            this.activity = activity;
            this.container = container;
        }

        public Builder setCountView(TextView view) {
            countView = view;
            return this;
        }

        public Builder setIndicatorView(TextView view) {
            return setCountView(view);
        }

        public Builder setBadgeView(TextView view) {
            return setCountView(view);
        }

        public Builder setCheckoutCallback(FutureCallback<String> callback) {
            checkoutCallback = callback;
            return this;
        }

        /** Replaces the default tap action (checkout) of the cart button. */
        public Builder setOnClickListener(View.OnClickListener listener) {
            clickListener = listener;
            return this;
        }

        public Builder setOnCartClickListener(View.OnClickListener listener) {
            return setOnClickListener(listener);
        }

        public Builder setSourceType(SourceType type) {
            sourceType = type;
            return this;
        }

        public Builder setAffiliateType(AffiliateType type) {
            affiliateType = type;
            return this;
        }

        public Builder setMeetingId(String id) {
            meetingId = id;
            return this;
        }

        public Builder setMeetingId(long id) {
            return setMeetingId(String.valueOf(id));
        }

        public ShoppingCartWidget build() {
            return new ShoppingCartWidget(this);
        }
    }

    private ShoppingCartWidget(Builder b) {
        activity = b.activity;
        container = b.container;
        countView = b.countView;
        checkoutCallback = b.checkoutCallback;
        sourceType = b.sourceType;
        meetingId = b.meetingId;
        if (b.affiliateType != AffiliateType.NONE) {
            cart.setAffiliateInfo(new CartUtils.AffiliateInfo("affiliate", b.affiliateType.name() + (meetingId != null ? ":" + meetingId : "")));
        }
        if (container != null) {
            container.setOnClickListener(b.clickListener != null ? b.clickListener : v -> checkout());
        }
        showCount();
    }

    /** Opens the shop's checkout page in the web viewer. */
    public static void openCheckoutPage(Activity activity, String url, int source, long sourceId, String title) {
        activity.startActivity(new Intent(activity, WebViewerActivity.class)
                .putExtra(WebViewerActivity.EXTRA_URL, url)
                .putExtra("Title", title));
    }

    public ShoppingCart getCart() {
        return cart;
    }

    public ShoppingCart getCartManager() {
        return cart;
    }

    public Long getCartId() {
        return cart.getCartId();
    }

    public Long getSessionId() {
        return sessionId;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    /** The product ids added through this widget. */
    public List<String> getItems() {
        synchronized (items) {
            return new ArrayList<>(items);
        }
    }

    /** The products added during a consultation, as reported when the call ends. */
    public DoNetworkCall.Products getProducts() {
        return DoNetworkCall.Products.of(getItems());
    }

    public boolean isEmpty() {
        return cart.getCartInfo().getItemCount() == 0;
    }

    public boolean isNothingSelected() {
        return items.isEmpty();
    }

    public void setBeautyAdvisorId(long id) {
        beautyAdvisorId = id;
    }

    public void setBaUserId(long id) {
        baUserId = id;
    }

    /** Takes the cart id and count that the server reported after an add made elsewhere. */
    public void updateCart(String cartId, int totalQuantity) {
        cart.updateCart(cartId, totalQuantity);
        showCount();
    }

    /** Adds one of the product to the server cart (the count shows the server's answer). */
    public void addProduct(String productId) {
        addToCart(productId);
    }

    private void record(String productId) {
        if (productId != null && !items.contains(productId)) {
            items.add(productId);
        }
    }

    public void addProduct(long productId) {
        addProduct(String.valueOf(productId));
    }

    /** Shows the change after a product was added. */
    public void notifyProductAdded(String productId) {
        showCount();
    }

    public void notifyProductAdded(long productId) {
        notifyProductAdded(String.valueOf(productId));
    }

    /** Adds one of the product to the server cart. */
    public void addToCart(final String productId) {
        NETWORK.execute(() -> {
            try {
                cart.add(productId, 1);
                record(productId);
            } catch (Exception e) {
                android.util.Log.w("ShoppingCartWidget", "add to cart failed: " + e.getMessage());
            }
            MAIN.post(this::showCount);
        });
    }

    /** Asks the server for the current item count. */
    public void refresh() {
        if (cart.getCartId() == null) {
            showCount();
            return;
        }
        NETWORK.execute(() -> {
            try {
                cart.fetch();
            } catch (Exception e) {
                android.util.Log.w("ShoppingCartWidget", "cart refresh failed: " + e.getMessage());
            }
            MAIN.post(this::showCount);
        });
    }

    public void reset() {
        cart.reset();
        items.clear();
        showCount();
    }

    /** Asks the server for the checkout page and reports it (or the error) to the checkout callback. */
    public void checkout() {
        NETWORK.execute(() -> {
            try {
                final String url = cart.checkout();
                MAIN.post(() -> {
                    if (checkoutCallback != null) {
                        checkoutCallback.onSuccess(url);
                    } else {
                        openCheckoutPage(activity, url, 0, 0L, null);
                    }
                });
            } catch (final Exception e) {
                MAIN.post(() -> {
                    if (checkoutCallback != null) {
                        checkoutCallback.onFailure(e);
                    } else {
                        android.util.Log.w("ShoppingCartWidget", "checkout failed: " + e.getMessage());
                    }
                });
            }
        });
    }

    private void showCount() {
        if (countView != null) {
            int count = cart.getCartInfo().getItemCount();
            countView.setText(String.valueOf(count));
            countView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
        }
    }
}
