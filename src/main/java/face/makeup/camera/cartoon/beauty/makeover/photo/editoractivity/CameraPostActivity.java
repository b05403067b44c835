/*
 * Gives the post screen the same camera-live mode as the live audience screen, driven by
 * LiveCameraCallback. onCreate creates the CameraPageController, which each lifecycle method
 * forwards to, and finds the cart views; onPostReady then attaches a gesture detector to the
 * draggable panel. onLiveStarted hands the intent to the camera and readIntentExtras picks the
 * cart and panel layout from intent flags; onLiveEnded re-enables interaction, resets the cart and
 * restores the panel. Single taps first close the product panel, then either leave full screen and
 * end camera-live mode or leave the page.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.controller.activity.PostActivity;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.network.store.CheckoutResponse;
import com.pf.common.AppContext;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.CartViewHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPageController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.RestoreStateListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.ProductsBottomBarFragment;

import ycl.livecore.pages.live.LiveCameraCallback;
import ycl.livecore.pages.live.fragment.AudienceFragment;

public class CameraPostActivity extends PostActivity implements RestoreStateListener, LiveCameraCallback {
    /**
     * onDown returns true so the detector keeps tracking the gesture and can report
     * onSingleTapConfirmed, which fires only when the tap is not part of a double tap.
     */
    private final GestureDetector gestureDetector = new GestureDetector(AppContext.get(), new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // If shopping products panel visible, hide panel and return
            boolean isHidePanel = CartViewHelper.slideOutBottom(productPurchaseContainer);
            if (isHidePanel) {
                return true;
            }

            // In full screen, the tap restores the floating window, returns to the previous UI
            // mode, and runs the same cleanup as a live end; outside full screen it leaves the
            // page.
            boolean isFullScreen = audienceFragment.isFullScreen();
            if (isFullScreen) {
                restoreFloatingWindow();
                audienceFragment.setUIMode(audienceFragment.getPreviousUIMode());
                onLiveEnded();
            } else {
                leavePage(true);
            }
            return true;
        }
    });

    private ProductsBottomBarFragment purchaseDialog;
    private ShoppingCartWidget shoppingCart;
    private View productPurchaseContainer;
    private View checkoutButton;
    private TextView cartIndicator;
    private View backButton;
    private CameraPageController cameraController;
    private View cameraPanelContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Passing null makes the superclass start fresh; cart state returns through onRestoreState
        // instead.
        super.onCreate(null);
        // The camera is created first because every lifecycle method below uses cameraController
        // without a null check.
        initCamera();

        findViewById(R.id.CameraArea).setOnClickListener(this::onCameraAreaClick);
        productPurchaseContainer = findViewById(R.id.product_purchase_container);
        cartIndicator = (TextView) findViewById(R.id.live_cam_checkout_cart_indicator);
        checkoutButton = findViewById(R.id.live_cam_checkout_btn);
        cameraPanelContainer = findViewById(R.id.cameraPanelContainer);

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

    private void initCamera() {
        cameraController = new CameraPageController(this, findViewById(R.id.camera_layout));
        cameraController.initialize();
    }

    @Override
    protected void onPostReady() {
        super.onPostReady();
        // Taps on the panel reach the gesture detector only after the post is ready, because the
        // detector is attached here.
        draggablePanel.setGestureDetector(gestureDetector);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Start and resume call super before the camera, while pause, stop and destroy call the
        // camera first.
        cameraController.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraController.onResume();
        // clear current object path
        Globals.getInstance().setCurrentPage((String) null);
        StatusManager.getInstance().setImagePath("cameraView");
    }

    @Override
    protected void onPause() {
        cameraController.onPause();
        // Marks this page as current while in the background; onResume clears it again.
        Globals.getInstance().setCurrentPage("cameraView");
        super.onPause();
    }

    @Override
    protected void onStop() {
        cameraController.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        cameraController.onDestroy();
        super.onDestroy();
    }

    @Override
    protected boolean handleBack() {
        // If product panel visible, hide it
        if (CartViewHelper.slideOutBottom(productPurchaseContainer))
            return true;

        CartViewHelper.updateCartBadge(false, shoppingCart, cartIndicator, checkoutButton);
        return super.handleBack();
    }

    @Override
    public void onLiveStarted(Intent intent) {
        // Interaction stays off for the whole camera-live session until onLiveEnded turns it back
        // on.
        audienceFragment.setInteractionEnabled(false);
        audienceFragment.setCameraLiveMode(true);
        cameraController.handleIntent(intent);
        readIntentExtras(intent);
        if (getContentFragment() != null && getContentFragment().getView() != null) {
            getContentFragment().getView().setVisibility(View.GONE);
        }
    }

    private void readIntentExtras(Intent intent) {
        sponsoredMode = intent.getBooleanExtra("SponsoredMode", false);
        liveCameraMode = intent.getBooleanExtra("LiveCameraMode", false);
        liveIsBradLive = intent.getBooleanExtra("LIVE_IS_BRAD_LIVE", false);

        boolean enableEnterShoppingCart = intent.getBooleanExtra("extra_contain_shopping_cart", false);
        boolean forceShowChatRoom = intent.getBooleanExtra("extra_enable_pip", false);

        if (sponsoredMode) {
            initShoppingCart();
            CartViewHelper.applyPanelVisibility(draggablePanel, forceShowChatRoom);
        } else {
            // Only the intent's liveIsBradLive flag selects the floating window here. The panel is
            // placed 12dp plus the back button height in from the bottom-right; e.g. a 1080x1920
            // panel with ratios 0.6, 12dp = 36px and a 120px button gives x = 396, y = 612.
            if (liveIsBradLive) {
                audienceFragment.setUIMode(AudienceFragment.UIMode.LIVE_FLOATING_WINDOW);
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
        // The badge shows only when the intent asks for the cart and sponsored mode is on.
        CartViewHelper.updateCartBadge(enableEnterShoppingCart && sponsoredMode, shoppingCart, cartIndicator, checkoutButton);
    }

    private void initShoppingCart() {
        // If either view is missing, no widget is made and shoppingCart stays null.
        if (checkoutButton == null || cartIndicator == null)
            return;

        // Built once and registered with the camera; later sponsored starts only refresh it.
        if (shoppingCart == null) {
            shoppingCart = CartViewHelper.createShoppingCartWidget(this, checkoutButton, cartIndicator, this::onCheckoutClick);
            cameraController.setShoppingCartWidget(shoppingCart);
        } else {
            shoppingCart.refresh();
        }
    }

    private void onCheckoutClick(View view) {
        // Checks out the cart items with the account token and opens the returned URL on success;
        // a failed checkout does nothing. The listener exists only once shoppingCart is set.
        FutureHelper.addCallback(createCheckout(shoppingCart.getItems(), null, AccountManager.getAccountToken(), "", ""), new FutureCallback<CheckoutResponse>() {
            @Override
            public void onSuccess(CheckoutResponse result) {
                onCheckoutResponse(result);
            }

            @Override
            public void onFailure(Throwable t) {}
        });
    }

    private void onCheckoutResponse(CheckoutResponse checkoutResponse) {
        browserHelper.openUrl(checkoutResponse.checkoutUrl);
    }

    @Override
    public void onLiveEnded() {
        audienceFragment.setInteractionEnabled(true);
        if (shoppingCart != null) {
            shoppingCart.reset();
        }
        cameraController.hidePreview();
        if (getContentFragment() != null && getContentFragment().getView() != null) {
            getContentFragment().getView().setVisibility(View.VISIBLE);
        }

        CartViewHelper.updateCartBadge(false, shoppingCart, cartIndicator, checkoutButton);
        // With liveIsBradLive the floating window is restored; otherwise the panel, possibly
        // hidden by readIntentExtras, is simply shown again.
        if (liveIsBradLive) {
            restoreFloatingWindow();
        } else {
            draggablePanel.setVisibility(View.VISIBLE);
        }
        cameraPanelContainer.setVisibility(View.VISIBLE);

		// Detaching and clearing the dialog makes the next onRestoreState build a new one around
		// the current cart.
		if (purchaseDialog != null) {
			purchaseDialog.setShoppingCartWidget(null);
			purchaseDialog = null;
		}
    }

    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        // The dialog is created once, while the container slides in on every restore.
        if (purchaseDialog == null) {
            int containerId = R.id.product_purchase_container;
            purchaseDialog = CartViewHelper.showCartDialog(this, containerId, shoppingCart, savedInstanceState);
        }
        CartViewHelper.slideInBottom(this, productPurchaseContainer);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_camera_post;
    }
}
