/*
 * Shows the two colour thumbnails of the selected SKU set tab over the camera preview. show()
 * disposes any earlier subscription, then either hides the two-color view (the root has no such
 * view, or no tab is selected) or calls the tab supplier and subscribes on the main thread. Each
 * emitted list whose first two elements are bitmaps becomes one DualBitmapDrawable background.
 * hide() disposes the subscription and clears the view; the view is looked up once, at build time.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.cyberlink.beautycircle.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuSetUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.skuset.hairdye.DualBitmapDrawable;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * Exclusive-mode unit over the camera preview that shows the colors of the selected SKU set tab:
 * the two color thumbnails the tab supplier reports are drawn side by side into the root view's
 * two-color view. With no tab selected, or no such view, nothing is shown.
 */
public final class SkuSetCameraUnit {
    private static final String TAG = "SkuSetCameraUnit";

    private final Activity activity;
    private final View colorView;
    private final SkuSetUnit skuSetUnit;
    private final BeautyMode beautyMode;
    private final Callable<? extends Observable<?>> tabSupplier;
    /**
     * Starts disposed so the first show() or hide() can dispose it without a null check.
     */
    private Disposable tabDisposable = Disposables.disposed();

    private SkuSetCameraUnit(Builder builder) {
        activity = builder.activity;
        // Null when the root layout lacks the view; show() then only hides, and hideColors() does
        // nothing.
        colorView = builder.rootView.findViewById(R.id.twoColorView);
        skuSetUnit = builder.skuSetUnit;
        beautyMode = builder.beautyMode;
        tabSupplier = builder.tabSupplier;
    }

    public BeautyMode getBeautyMode() {
        return beautyMode;
    }

    /**
     * Follows the selected tab again; an earlier subscription is dropped first.
     */
    public void show() {
        tabDisposable.dispose();
        // Checked before the supplier is called, so a missing view or no selected tab never
        // subscribes.
        if (colorView == null || skuSetUnit.getSelectedTab() == SkuSetUnit.Tab.NONE) {
            hideColors();
            return;
        }
        final Observable<?> tab;
        try {
            tab = tabSupplier.call();
        } catch (Exception e) {
            Log.e(TAG, "[show] no tab to follow", e);
            return;
        }
        colorView.setVisibility(View.VISIBLE);
        // Emissions are moved to the main thread because showColors() sets the view's background.
        tabDisposable = tab.observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showColors, throwable -> Log.e(TAG, "[show] tab colors failed", throwable));
    }

    public void hide() {
        tabDisposable.dispose();
        hideColors();
    }

    private void showColors(Object colors) {
        // Emissions after the activity died, or lists shorter than two, are dropped and the old
        // background stays; a one-bitmap list leaves the previous colours.
        if (!ActivityUtils.isAlive(activity) || !(colors instanceof List) || ((List<?>) colors).size() < 2) {
            return;
        }
        final List<?> bitmaps = (List<?>) colors;
        // Only the first two elements are drawn; any further ones are ignored.
        if (bitmaps.get(0) instanceof Bitmap && bitmaps.get(1) instanceof Bitmap) {
            colorView.setBackground(new DualBitmapDrawable((Bitmap) bitmaps.get(0), (Bitmap) bitmaps.get(1)));
        }
    }

    private void hideColors() {
        if (colorView != null) {
            colorView.setBackground(null);
            colorView.setVisibility(View.GONE);
        }
    }

    public static final class Builder {
        private final Activity activity;
        private final View rootView;
        private final SkuSetUnit skuSetUnit;
        private final BeautyMode beautyMode;
        /**
         * The default supplier completes without emitting, so show() without setTabSupplier makes
         * the view visible but draws no colours.
         */
        private Callable<? extends Observable<?>> tabSupplier = Observable::empty;

        public Builder(Activity activity, View rootView, SkuSetUnit skuSetUnit, BeautyMode beautyMode) {
            this.activity = activity;
            this.rootView = rootView;
            this.skuSetUnit = skuSetUnit;
            this.beautyMode = beautyMode;
        }

        /**
         * The colors of the selected tab, asked for on every show().
         */
        public Builder setTabSupplier(Callable<? extends Observable<?>> tabSupplier) {
            this.tabSupplier = tabSupplier;
            return this;
        }

        public SkuSetCameraUnit build() {
            return new SkuSetCameraUnit(this);
        }
    }
}
