// Stand-in for the community module's post screen: shows the post id it was opened with; the post content and live stream are not served.
package com.cyberlink.beautycircle.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.LinearLayout;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;

import ycl.livecore.pages.live.fragment.AudienceFragment;

public class PostActivity extends BaseActivity {
    public static final String EXTRA_POST_ID = "PostId";

    /** Opens the web pages that a post links to (e.g. a checkout page) in the web viewer. */
    public static final class BrowserHelper {
        private final BaseActivity activity;

        BrowserHelper(BaseActivity activity) {
            this.activity = activity;
        }

        public void openUrl(String url) {
            if (url == null || url.isEmpty()) {
                return;
            }
            activity.startActivity(new Intent(activity, WebViewerActivity.class).putExtra(WebViewerActivity.EXTRA_URL, url));
        }
    }

    /** The live audience part of the post (the stream itself is not served). */
    protected AudienceFragment audienceFragment = new AudienceFragment();
    protected final BrowserHelper browserHelper = new BrowserHelper(this);
    protected DraggableLivePanel draggablePanel;
    protected View overlayView;
    protected boolean liveCameraMode;
    protected boolean liveIsBradLive;
    protected boolean sponsoredMode;
    protected boolean keepFloatingWindow;
    private Fragment contentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layoutId = getLayoutId();
        if (layoutId != 0) {
            setContentView(layoutId);
        } else {
            LinearLayout root = buildPlainScreen("Post");
            long postId = getIntent() != null ? getIntent().getLongExtra(EXTRA_POST_ID, 0L) : 0L;
            addLine(root, postId != 0L ? "Post " + postId : "No post");
            setContentView(root);
        }
        draggablePanel = new DraggableLivePanel(this);
        overlayView = new View(this);
        onPostReady();
    }

    /** The layout of the screen; 0 means the plain screen of this module. */
    protected int getLayoutId() {
        return 0;
    }

    /** Called once the post screen is built. */
    protected void onPostReady() {
    }

    /** The fragment that shows the post content; null while none is shown. */
    protected Fragment getContentFragment() {
        return contentFragment;
    }

    /**
     * Asks the community server for the checkout page of the products; the answer carries the
     * page's URL. cartId may be null for a new cart.
     */
    protected com.google.common.util.concurrent.ListenableFuture<com.perfectcorp.model.network.store.CheckoutResponse> createCheckout(
            java.util.List<String> productIds, String cartId, String accountToken, String affiliateType, String affiliateId) {
        final java.util.Map<String, Object> fields = new java.util.LinkedHashMap<>();
        fields.put("productIds", productIds == null ? "" : android.text.TextUtils.join(",", productIds));
        if (cartId != null) {
            fields.put("cartId", cartId);
        }
        fields.put("token", accountToken == null ? "" : accountToken);
        fields.put("affiliateType", affiliateType == null ? "" : affiliateType);
        fields.put("affiliateId", affiliateId == null ? "" : affiliateId);
        return com.google.common.util.concurrent.MoreExecutors.listeningDecorator(com.cyberlink.beautycircle.model.network.BcHttp.EXECUTOR).submit(() -> {
            com.perfectcorp.model.network.store.CheckoutResponse response = new com.perfectcorp.model.network.store.CheckoutResponse();
            response.checkoutUrl = com.cyberlink.beautycircle.model.network.BcHttp.parse(
                    com.cyberlink.beautycircle.model.network.BcHttp.postForm("/api/cart/checkout", fields), CheckoutAnswer.class).url;
            return response;
        });
    }

    private static final class CheckoutAnswer {
        String url;
    }

    /** Leaves the post screen; keepFloatingWindow keeps a live stream playing in its floating window. */
    protected void leavePage(boolean keepFloatingWindow) {
        this.keepFloatingWindow = keepFloatingWindow;
        finish();
    }

    /** Puts the floating live window back in its corner. */
    protected void restoreFloatingWindow() {
        if (draggablePanel != null) {
            draggablePanel.setVisibility(View.VISIBLE);
        }
    }
}
