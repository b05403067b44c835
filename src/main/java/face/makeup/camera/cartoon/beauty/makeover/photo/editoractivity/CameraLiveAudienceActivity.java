/*
 * Runs a live-stream audience screen on top of a camera preview and switches between a camera-live
 * layout and the normal live layout. onCreate looks up the cart views and back button and creates
 * the CameraPageController, which every lifecycle callback then forwards to. onLiveStarted hides
 * the overlay and content fragment, hands the intent to the camera, and lets readIntentExtras
 * decide from intent flags whether the cart and draggable panel show or the panel is parked near
 * the bottom-right corner. onLiveEnded reverses this, resets the cart, and either animates the
 * floating window back or shows the panel directly.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.LiveAudienceActivity;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.store.CheckoutResponse;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.CartViewHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPageController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.RestoreStateListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.ProductsBottomBarFragment;

import ycl.livecore.pages.live.LiveCameraCallback;
import ycl.livecore.pages.live.fragment.AudienceFragment;

public class CameraLiveAudienceActivity extends LiveAudienceActivity implements RestoreStateListener, LiveCameraCallback {

    protected final BaseFragmentActivity.Support support = new BaseFragmentActivity.Support(this);

    /**
     * Created lazily by onRestoreState and set back to null in onLiveEnded, so the next restore
     * after a live session builds a new dialog.
     */
    private ProductsBottomBarFragment purchaseDialog;
    private CameraPageController cameraController;
    /**
     * Only created by initShoppingCart, which runs in sponsored mode, so it may still be null when
     * handed to CartViewHelper.updateCartBadge or onLiveEnded.
     */
    private ShoppingCartWidget shoppingCart;
    private View productPurchaseContainer;
    private View checkoutButton;
    private TextView cartIndicator;
    private View backButton;
    private View cameraPanelContainer;
    /**
     * Acts once per animation: resumeFloatingWindow registers it just before playAnimation, and it
     * unregisters itself on completion, so later panel animations do not re-show the live
     * controls.
     */
    private DraggableLivePanel.AnimationCompleteCallback panelAnimationListener = new DraggableLivePanel.AnimationCompleteCallback() {
        @Override
        public void onAnimationComplete() {
            if (audienceFragment != null) {
                audienceFragment.onFloatingWindowRestored();
                audienceFragment.showLiveControls();
            }
            if (draggablePanel != null) {
                draggablePanel.setAnimationCompleteCallback(null);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null instead of savedInstanceState makes the superclass start fresh every time;
        // cart state comes back through onRestoreState instead.
        super.onCreate(null);

        findViewById(R.id.CameraArea).setOnClickListener(this::onCameraAreaClick);
        productPurchaseContainer = findViewById(R.id.product_purchase_container);
        checkoutButton = findViewById(R.id.live_cam_checkout_btn);
        cameraPanelContainer = findViewById(R.id.cameraPanelContainer);
        cartIndicator = (TextView) findViewById(R.id.live_cam_checkout_cart_indicator);

        // Init camera
        cameraController = new CameraPageController(this, findViewById(R.id.camera_layout));
        // The controller must exist before onStart, because every lifecycle method below calls it
        // without a null check.
        cameraController.initialize();

        // make back button visible
        backButton = findViewById(R.id.backButton);
        backButton.setVisibility(View.VISIBLE);
        backButton.setOnClickListener(this::onBackClick);
    }

    private void onCameraAreaClick(View view) {
        CartViewHelper.slideOutBottom(productPurchaseContainer);
    }

    private void onBackClick(View view) {
        handleBack();
    }

    private void initShoppingCart() {
        // If either view is missing from the layout, no widget is made and shoppingCart stays
        // null.
        if (checkoutButton == null || cartIndicator == null)
            return;

        // The widget is built only on the first sponsored live start and registered with the
        // camera; later starts reuse it and only refresh its contents.
        if (shoppingCart == null) {
            shoppingCart = CartViewHelper.createShoppingCartWidget(this, checkoutButton, cartIndicator, this::onCheckoutClick);
            cameraController.setShoppingCartWidget(shoppingCart);
        } else {
            shoppingCart.refresh();
        }
    }

    private void onCheckoutClick(View view) {
        // Sends the cart items with the current account token to createCheckout; on success the
        // returned checkout URL opens in the browser, and a failure is only logged. The click
        // listener exists only after shoppingCart is created, so shoppingCart is non-null here.
        FutureHelper.addCallback(createCheckout(shoppingCart.getItems(), null, AccountManager.getAccountToken(), "", ""), new FutureCallback<CheckoutResponse>() {
            @Override
            public void onSuccess(CheckoutResponse result) {
                onCheckoutResponse(result);
            }

            @Override
            public void onFailure(Throwable t) {
                Log.debug("CameraLiveAudienceActivity", "", t);
            }
        });
    }

    private void onCheckoutResponse(CheckoutResponse checkoutResponse) {
        browserHelper.openUrl(checkoutResponse.checkoutUrl);
    }

    @Override
    protected void onStart() {
        Log.debug("CameraLiveAudienceActivity", "onStart");
        super.onStart();
        // Start and resume call super before the camera, while pause, stop and destroy call the
        // camera first, so the camera is always active inside the superclass's started window.
        cameraController.onStart();
    }

    @Override
    protected void onResume() {
        Log.debug("CameraLiveAudienceActivity", "onResume");
        super.onResume();
        cameraController.onResume();
        // clear current object path
        Globals.getInstance().setCurrentPage((String) null);
        StatusManager.getInstance().setImagePath("cameraView");
    }

    @Override
    protected void onPause() {
        Log.debug("CameraLiveAudienceActivity", "onPause");
        cameraController.onPause();
        // Marks this page as current while the activity is in the background; onResume clears it
        // again.
        Globals.getInstance().setCurrentPage("cameraView");
        super.onPause();

    }

    @Override
    protected void onStop() {
        Log.debug("CameraLiveAudienceActivity", "onStop");
        cameraController.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.debug("CameraLiveAudienceActivity", "onDestroy");
        cameraController.onDestroy();
        super.onDestroy();
    }

    // Finish without a transition animation
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onLiveStarted(Intent intent) {
        // The intent goes to the camera before readIntentExtras, so the camera sees it before the
        // panel and cart layout is chosen.
        overlayView.setVisibility(View.GONE);
        audienceFragment.setCameraLiveMode(true);
        audienceFragment.setInteractionEnabled(false);
        cameraController.handleIntent(intent);
        readIntentExtras(intent);
        if (getContentFragment() != null && getContentFragment().getView() != null) {
            getContentFragment().getView().setVisibility(View.GONE);
        }
    }

    @Override
    public void onLiveEnded() {
        if (shoppingCart != null) {
            shoppingCart.reset();
        }

        audienceFragment.setCameraLiveMode(false);
        cameraController.hidePreview();

        if (getContentFragment() != null && getContentFragment().getView() != null) {
            getContentFragment().getView().setVisibility(View.VISIBLE);
        }
        CartViewHelper.updateCartBadge(false, shoppingCart, cartIndicator, checkoutButton);

        // liveIsBradLive holds the value read by the last readIntentExtras; when it is true the
        // panel animates back from the floating window, otherwise it is simply made visible again
        // because readIntentExtras may have hidden it.
        if (liveIsBradLive) {
            resumeFloatingWindow();
        } else {
            draggablePanel.setVisibility(View.VISIBLE);
        }

        cameraPanelContainer.setVisibility(View.VISIBLE);

		// Detaching the widget keeps the old dialog from acting on the reset cart, and clearing
		// the field lets onRestoreState create a fresh dialog.
		if (purchaseDialog != null) {
			purchaseDialog.setShoppingCartWidget(null);
			purchaseDialog = null;
		}
    }

    private void readIntentExtras(Intent intent) {
        // Stored in inherited fields so that onLiveEnded can later choose how to restore the
        // panel.
        sponsoredMode = intent.getBooleanExtra("SponsoredMode", false);
        liveCameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        liveIsBradLive = intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);

        boolean isShoppingCartVisible = intent.getBooleanExtra("extra_contain_shopping_cart", false);
        boolean isChatVisible = intent.getBooleanExtra("extra_enable_pip", false);
        if (sponsoredMode) {
            // keepFloatingWindow is set here and never cleared in this class, so after one
            // sponsored session a later non-sponsored start still takes the floating-window
            // branch.
            keepFloatingWindow = true;
            initShoppingCart();
            CartViewHelper.applyPanelVisibility(draggablePanel, isChatVisible);
        } else {
            if (liveIsBradLive || keepFloatingWindow) {
                audienceFragment.setUIMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
                // Places the panel near the bottom-right corner, inset by 12dp and the back button
                // height. Example: panel 1080x1920, both ratios 0.6, 12dp = 36px, back button
                // 120px: extraRightMargin 648, extraBottomMargin 1152, x = 1080-648-36 = 396, y =
                // 1920-1152-36-120 = 612.
                int viewWidth = draggablePanel.getWidth();
                int viewHeight = draggablePanel.getHeight();
                int extraRightMargin = (int) (draggablePanel.getWidth() * draggablePanel.getXScaleRatio());
                int extraBottomMargin = (int) (draggablePanel.getHeight() * draggablePanel.getYScaleRatio());
                int x = viewWidth - extraRightMargin - ResourceUtils.getDimensionPixelSize(R.dimen.t12dp);
                int y = viewHeight - extraBottomMargin - ResourceUtils.getDimensionPixelSize(R.dimen.t12dp) - backButton.getHeight();
                draggablePanel.moveTo(x, y);
            } else {
                draggablePanel.setVisibility(View.GONE);
            }
            cameraPanelContainer.setVisibility(View.GONE);
        }
        // The badge shows only when the intent asks for the cart and sponsored mode is on; a cart
        // extra without sponsored mode shows nothing.
        CartViewHelper.updateCartBadge(isShoppingCartVisible && sponsoredMode, shoppingCart, cartIndicator, checkoutButton);
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        // The dialog is built once, but the container slides in on every restore.
        if (purchaseDialog == null) {
			int containerId = R.id.product_purchase_container;
            purchaseDialog = CartViewHelper.showCartDialog(this, containerId, shoppingCart, savedInstanceState);
        }
        CartViewHelper.slideInBottom(this, productPurchaseContainer);
    }

    @Override
    protected boolean handleBack() {
        // When the product panel was open, back only closes it and consumes the event; otherwise
        // the badge is cleared and the superclass handles back.
        if (CartViewHelper.slideOutBottom(productPurchaseContainer))
            return true;

        CartViewHelper.updateCartBadge(false, shoppingCart, cartIndicator, checkoutButton);
        return super.handleBack();
    }

    private void resumeFloatingWindow() {
        // Without a panel there is nothing to animate, and the audience fragment is left
        // untouched.
        if (draggablePanel == null)
            return;

        if (audienceFragment != null) {
            // Controls stay hidden while the panel animates back; panelAnimationListener shows
            // them again once the animation ends.
            audienceFragment.setUIMode(audienceFragment.getPreviousUIMode());
            audienceFragment.hideLiveControls();
        }

        draggablePanel.setAnimationCompleteCallback(panelAnimationListener);
        draggablePanel.playAnimation();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera_live_audience;
    }
}
