/*
 * Static helpers that wire a cart into a screen: they build a ShoppingCartWidget with a guarded
 * click listener, refresh its count badge and container, host a ProductsBottomBarFragment bound to
 * that widget in a layout slot, slide views in and out from the bottom, and place a
 * DraggableLivePanel near the lower-right corner. The methods keep no state of their own;
 * updateCartBadge and showCartDialog both take the ShoppingCartWidget type that
 * createShoppingCartWidget returns.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel.DraggableLivePanel;
import com.pf.common.AppContext;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.ProductsBottomBarFragment;

import java.util.concurrent.TimeUnit;

/*cart widget helper*/
public class CartViewHelper {

    /**
     * Showing sets the panel VISIBLE and repositions it. Example: width 1080, x scale 0.3 and t15dp
     * at 45 px give x = 1080 - 45 - 324 = 711. Hiding sets GONE.
     */
    public static void applyPanelVisibility(final DraggableLivePanel panel, boolean show) {
        if (show) {
            // Offsets are the panel's own size times its scale ratios, read before the visibility
            // change. The y coordinate mirrors x with the t65dp margin: height 1920, y scale 0.2
            // and t65dp at 195 px give 1920 - 195 - 384 = 1341.
            final float XRatio = panel.getWidth() * panel.getXScaleRatio();
            final float YRatio = panel.getHeight() * panel.getYScaleRatio();
            panel.setVisibility(View.VISIBLE);

            panel.moveTo(panel.getWidth() - ResourceUtils.getDimensionPixelSize(R.dimen.t15dp) - (int) XRatio, panel.getHeight() - ResourceUtils.getDimensionPixelSize(R.dimen.t65dp) - (int) YRatio);
        } else {
            panel.setVisibility(View.GONE);
        }
    }

    public static ShoppingCartWidget createShoppingCartWidget(Activity activity, View panel, TextView cartBadge, View.OnClickListener onCartClickListener) {
        // Each call makes its own ClickGuard, which wraps the cart listener with a 600 ms setting,
        // so widgets from separate calls never share a guard.
        final ClickGuard clickGuard = new ClickGuard();
        return
                new ShoppingCartWidget.Builder(activity, panel)
                        .setBadgeView(cartBadge)
                        .setOnCartClickListener(clickGuard.guard(600, TimeUnit.MILLISECONDS, onCartClickListener))
                        .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                        .build();
    }

    public static void updateCartBadge(boolean showCart, ShoppingCartWidget shoppingCartWidget, TextView cartBadge, View cartLayout) {
        try {
            // If any step of the count lookup throws, the badge is hidden and cartLayout is still
            // set below. A count of 0 sets the text "0" but leaves the badge GONE, as does any
            // count when showCart is false.
            cartBadge.setText(String.valueOf(shoppingCartWidget.getCartManager().getCartInfo().getItemCount()));
            cartBadge.setVisibility(showCart && shoppingCartWidget.getCartManager().getCartInfo().getItemCount() > 0 ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            cartBadge.setVisibility(View.GONE);
        }

        // The container follows showCart alone, so it can be VISIBLE while the badge is hidden.
        cartLayout.setVisibility(showCart ? View.VISIBLE : View.GONE);
    }

    /**
     * The activity must be a FragmentActivity or the cast throws ClassCastException. replace drops
     * any fragment already in layoutId, commitAllowingStateLoss still commits after the state is
     * saved, and the commit is only scheduled, so the returned fragment may not be attached yet.
     */
    public static ProductsBottomBarFragment showCartDialog(Activity activity, int layoutId, ShoppingCartWidget shoppingCartWidget, Bundle bundle) {
        ProductsBottomBarFragment productsBottomBarFragment = new ProductsBottomBarFragment();
        productsBottomBarFragment.setShoppingCartWidget(shoppingCartWidget);
        productsBottomBarFragment.setArguments(bundle);
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        fragmentManager.beginTransaction()
                .replace(layoutId, productsBottomBarFragment).commitAllowingStateLoss();
        return productsBottomBarFragment;
    }

    public static void slideInBottom(Activity activity, View target) {
        // The animation is loaded before the guard check; when the activity fails the check, the
        // view is left untouched.
        Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_in_bottom);
        if (ActivityGuard.check(activity).pass()) {
            target.setVisibility(View.VISIBLE);
            target.startAnimation(animation);
        }
    }

    public static boolean slideOutBottom(final View target) {
        // Returns true when a slide-out starts and also for a null target, where nothing animates;
        // returns false for a target that is INVISIBLE or GONE.
        if (target == null || target.getVisibility() == View.VISIBLE) {
            final Animation animation = AnimationUtils.loadAnimation(AppContext.getContext(), R.anim.slide_out_bottom);
            animation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // GONE waits for the animation end so the view stays drawn while it slides
                    // out.
                    if (target != null) {
                        target.setVisibility(View.GONE);
                    }
                }
            });
            if (target != null)
                target.startAnimation(animation);
            return true;
        }
        return false;
    }
}
