/*
 * Shows a bottom bar with up to two product color balls, each opening the shopping cart for one
 * palette of the current SKU variant. show makes the bar visible and starts a reactive load. The
 * load pairs the data source's bitmaps with palettes fetched from the SKU manager, keeps those
 * with a shopping link and binds them on the main thread. Any error, a missing pattern or an empty
 * result hides the bar instead. The Builder supplies the views, selection and mode, with a no-op
 * data source unless another is set.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.GenericItemAction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.ItemAction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuSelection;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.net.URI;
import java.util.List;

public final class TwoProductsShoppingCartBottomBar {

    private final SkuSelection skuGroup;
    private final DataSource2 dataSource;
    private final Activity activity;
    private final View bottomBar;
    private final BeautyMode beautyMode;
    private View firstSubProduct;
    private View secondSubProduct;
    private ImageView firstColorBall;
    private ImageView secondColorBall;

    /**
     * Starts out already disposed so the first load can dispose it unconditionally; each load
     * replaces it with its own subscription.
     */
    private Disposable disposable = Disposables.disposed();


    private TwoProductsShoppingCartBottomBar(Builder builder) {
        activity = builder.activity;
        bottomBar = builder.bottomBarView.findViewById(R.id.twoProductsShoppingCartBottomBar);
        skuGroup = builder.skuGroup;
        dataSource = builder.dataSource;
        beautyMode = builder.beautyMode;

        // When the layout has no bottom bar, the sub views stay null and show and hide do nothing,
        // so no load ever runs.
        if (bottomBar == null) {
            return;
        }

        firstSubProduct = bottomBar.findViewById(R.id.firstSubProduct);
        secondSubProduct = bottomBar.findViewById(R.id.secondSubProduct);
        firstColorBall = (ImageView) bottomBar.findViewById(R.id.firstSubProductColorBall);
        secondColorBall = (ImageView) bottomBar.findViewById(R.id.secondSubProductColorBall);
    }

    public void show() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.VISIBLE);
            loadProductBitmaps();
        }
    }

    public void hide() {
        if (bottomBar != null) {
            bottomBar.setVisibility(View.GONE);
        }
    }

    private static boolean isValidUri(URI uri) {
        return (uri != null) && !uri.toString().isEmpty();
    }

    /**
     * The take applies to the flattened stream, so only the first two bitmaps of the first list
     * are used, and zipWith pairs them by position with the first two palettes. With the NO_OP
     * source nothing is emitted, take completes at once, toList yields an empty list and
     * bindProducts hides the bar.
     */
    private void loadProductBitmaps() {
        // Cancels any earlier load so a slower previous result cannot bind over the current one.
        disposable.dispose();

        SkuSetSupportedPattern pattern = skuGroup.getCurrentVariant().getFirstPattern();
        if (pattern == null) {
            hide();
            return;
        }

        TwoProductsShoppingCartBottomBar me = this;

        // Pair the first two bitmaps with the first two palettes and keep only those with a shopping URI
        disposable = dataSource.updateData()
                .flatMapIterable(listOfBitmaps -> {
                    // Each emitted list needs at least two bitmaps; otherwise the error ends the
                    // chain in onDataError and the bar is hidden.
                    if (listOfBitmaps.size() < 2) {
                        throw new IllegalArgumentException("The size of bitmaps is less than 2");
                    }
                    return listOfBitmaps;
                })
                .take(2)
                .zipWith(loadSkus(pattern), BitmapSkuPair::new)
                .filter(bitmapSkuPair -> isValidUri(bitmapSkuPair.sku.getShoppingUri()))
                .toList()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((List<BitmapSkuPair> list) -> me.bindProducts(list), error -> onDataError(error));
    }

    private void bindProducts(List<BitmapSkuPair> list) throws Exception {
        final ItemAction action = new GenericItemAction();

        // An empty list means nothing was emitted or no pair had a shopping link. One surviving
        // pair fills only the first slot, and two fill both.
        if (CollectionUtils.isEmpty(list)) {
            hide();
        } else if (list.size() == 1) {
            firstSubProduct.setVisibility(View.VISIBLE);
            secondSubProduct.setVisibility(View.GONE);

            firstColorBall.setImageBitmap(list.get(0).bitmap);

            firstSubProduct.setOnClickListener(view -> onSingleProductClick(action, list, view));
        } else {
            firstSubProduct.setVisibility(View.VISIBLE);
            secondSubProduct.setVisibility(View.VISIBLE);

            firstColorBall.setImageBitmap(list.get(0).bitmap);
            secondColorBall.setImageBitmap(list.get(1).bitmap);

            TwoProductsShoppingCartBottomBar me = this;

            firstSubProduct.setOnClickListener(view -> me.onFirstProductClick(action, list, view));
            secondSubProduct.setOnClickListener(view -> me.onSecondProductClick(action, list, view));
        }
    }

    private void onSingleProductClick(ItemAction action, List<BitmapSkuPair> list, View view) {
        action.openShoppingCart(activity, list.get(0).sku);
    }

    private void onFirstProductClick(ItemAction action, List<BitmapSkuPair> list, View view) {
        action.openShoppingCart(activity, list.get(0).sku);
    }

    private void onSecondProductClick(ItemAction action, List<BitmapSkuPair> list, View view) {
        action.openShoppingCart(activity, list.get(1).sku);
    }

    /**
     * Every failure in the load, such as too few bitmaps or palette ids or a failed SKU lookup,
     * ends here and hides the bar.
     */
    private void onDataError(Throwable error) throws Exception {
        Log.e("TwoProductsShoppingCartBottomBar", "Something wrong when TwoProductsShoppingCartBottomBar update data.", error);
        hide();
    }

    /**
     * Emits at most the first two palette ids of the pattern, each turned into a palette by a
     * synchronous lookup; fewer than two ids is an error.
     */
    private Observable<SkuUnit2.Palette> loadSkus(SkuSetSupportedPattern pattern) {
        TwoProductsShoppingCartBottomBar me = this;

        return Single.just(pattern)
                .map(SkuSelection.SkuVariant::getPaletteIds)
                .flattenAsObservable(paletteIDs -> {
                    if (paletteIDs.size() < 2) {
                        throw new IllegalArgumentException("The size of paletteIDs is less than 2");
                    }
                    return paletteIDs;
                })
                .take(2)
                .map(skuId -> me.fetchSku(skuId));
    }

    private SkuUnit2.Palette fetchSku(String skuId) throws Exception {
        // The lookup is keyed by the beauty mode's feature type name and the SKU id and restricted
        // by the SKU white list; an exception from it fails the whole load.
        SkuMetadata metadata = SkuManager3.getInstance().getSkuMetadata(beautyMode.getFeatureType().toString(), skuId, SkuUnit2.getWhiteList());
        return new SkuUnit2.Palette(metadata, skuId);
    }

    /**
     * Data Source.
     */
    @FunctionalInterface
    public interface DataSource2 {
        /**
         * An empty stream, so a bar built without a data source ends with an empty list and hides
         * itself.
         */
        DataSource2 NO_OP = Observable::empty;

        Observable<List<Bitmap>> updateData();
    }

    private static final class BitmapSkuPair {
        Bitmap bitmap;
        SkuUnit2.Palette sku;

        BitmapSkuPair(Bitmap bitmap, SkuUnit2.Palette sku) {
            this.bitmap = bitmap;
            this.sku = sku;
        }
    }

    /**
     * Builder.
     */
    public static final class Builder {

        private final Activity activity;
        private final View bottomBarView;
        private final SkuSelection skuGroup;
        private final BeautyMode beautyMode;
        private DataSource2 dataSource = DataSource2.NO_OP;

        public Builder(Activity activity, View bottomBarView, SkuSelection skuGroup, BeautyMode beautyMode) {
            this.activity = activity;
            this.bottomBarView = bottomBarView;
            this.skuGroup = skuGroup;
            this.beautyMode = beautyMode;
        }

        public Builder setDataSource(DataSource2 dataSource) {
            // A null source falls back to NO_OP so the load chain always has a stream to subscribe
            // to.
            if (dataSource == null) {
                this.dataSource = DataSource2.NO_OP;
            } else {
                this.dataSource = dataSource;
            }
            return this;
        }

        public TwoProductsShoppingCartBottomBar build() {
            return new TwoProductsShoppingCartBottomBar(this);
        }
    }
}
