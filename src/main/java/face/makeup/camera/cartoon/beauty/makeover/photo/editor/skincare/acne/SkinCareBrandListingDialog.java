/*
 * Shows a dialog that pairs a vertical, snapping list of brands with a horizontal row of that
 * brand's products for the current skin score. onCreate binds the views, places the product row,
 * divider and border at productTop, builds the brand adapter, and selects the brand passed in.
 * After that, a brand tap or a scroll that comes to rest changes the selection through
 * selectPosition. When the list settles, products are reloaded for the brand and dialogListener is
 * told. The caller's brandMap and productMap are counted into in place and read back through the
 * getters, and a tap on the full page hands the brand to the host activity.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.acne;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.SkinCareDailyActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.BrandCount;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.Product;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.ProductMenuAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareBrand;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareBrandCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinDiaryBrandListingAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.VisibleItemTracker;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import w.dialogs.BaseDialog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The selected brand is kept twice: currentPosition holds the adapter position and selectedBrand
 * holds the object. selectPosition is the single place that updates both together.
 */
public final class SkinCareBrandListingDialog extends BaseDialog {
    private final ClickGuard clickGuard = new ClickGuard();
    private final List<SkinCareBrand> brands = new ArrayList<>();
    private final SkinCareBrandCenter brandCenter;
    private SkinCareBrand selectedBrand;
    private final SkinCareDaily.SkinRecord skinRecord;
    private SkinCareDaily.Score score;
    private final OnBrandSelectedListener dialogListener;
    private RecyclerView productsRecyclerView;
    private RecyclerView brandsRecyclerView;
    private VisibleItemTracker visibleItemTracker;
    private SkinDiaryBrandListingAdapter brandAdapter;
    private final FinalViewSnapHelper scroller = new FinalViewSnapHelper();
    private final int productTop;
    private final int dividerHeight = ResourceUtils.getDimensionPixelSize(R.dimen.t1dp);
    private View borderView;
    private int currentPosition = -1;
    private int bottomPaddingBase;
    private int bottomPadding;
    private int topPadding;
    private boolean scrolling;
    /**
     * Brand list height above the product row: 4.7 item heights plus five gaps. For example, if
     * t70dp resolved to 70 px and t10dp to 10 px, this is round(329.0) + 50 = 379.
     */
    private final int brandOffset = (int) (Math.round(ResourceUtils.getDimensionPixelSize(R.dimen.t70dp) * 4.7) + ResourceUtils.getDimensionPixelSize(R.dimen.t10dp) * 5);
    private final Map<String, BrandCount> brandMap;
    private final Map<String, BrandCount> productMap;

    /**
     * The host must be a SkinCareDailyActivity or the cast fails. The visible-item tracker is
     * cleared before dismissing, so no items stay recorded once the dialog closes.
     */
    private final View.OnClickListener fullPageClickListener = clickGuard.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final SkinCareDailyActivity activity = (SkinCareDailyActivity) getActivity();
            activity.selectBrand(selectedBrand);
            visibleItemTracker.clearVisibleItems();
            dismiss();
        }
    });

    public SkinCareBrandListingDialog(@NonNull Activity activity, @NonNull final Collection<SkinCareBrand> brands, @NonNull final SkinCareBrand selectedBrand,
                                      @NonNull final SkinCareBrandCenter brandCenter, @NonNull final SkinCareDaily.Score currentScore, @NonNull final SkinCareDaily.SkinRecord skinRecord,
                                      final int yTranslation, final Map<String, BrandCount> brandMap, final Map<String, BrandCount> productMap,
                                      @NonNull final OnBrandSelectedListener dialogListener) {
        super(activity, R.layout.dialog_skin_care_brand_product_listing);
        this.brands.addAll(brands);
        // Only the field is set here, with no counting or scrolling, because the adapter does not
        // exist until onCreate.
        setSelectedBrand(selectedBrand);
        this.productTop = yTranslation;
        this.brandCenter = brandCenter;
        this.skinRecord = skinRecord;
        this.score = currentScore;
        this.dialogListener = dialogListener;
        this.brandMap = brandMap;
        this.productMap = productMap;
    }

    private void setSelectedBrand(SkinCareBrand selectedBrand) {
        this.selectedBrand = selectedBrand;
    }

    /**
     * Runs each time scrolling goes idle and adds one count to brandMap for every BRAND row on
     * screen at that moment. A brand that stays visible across several scrolls is counted each
     * time. Does nothing before onCreate has made the tracker.
     */
    private void recordBrandSelections() {
        if (visibleItemTracker == null) {
            return;
        }
        for (final Integer visibleItem : visibleItemTracker.getVisibleItemPositions()) {
            final SkinDiaryBrandListingAdapter.ListItem listItem = brandAdapter.getItem2(visibleItem);
            if (listItem.getViewType() == SkinDiaryBrandListingAdapter.ViewType.BRAND.ordinal()) {
                BrandCount.countBrand(brandMap, listItem.getBrand());
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        brandsRecyclerView = (RecyclerView) findViewById(R.id.brandsRecyclerView);
        visibleItemTracker = new VisibleItemTracker(brandsRecyclerView);
        productsRecyclerView = (RecyclerView) findViewById(R.id.productsRecyclerView);
        borderView = findViewById(R.id.skinCareSelectedBrandBorder);
        // Must run before the adapter is built, since the adapter takes bottomPaddingBase from it.
        // The layout listener updates the paddings only later.
        layoutViews();

        brandAdapter = new SkinDiaryBrandListingAdapter(getActivity(), brands, new SkinDiaryBrandListingAdapter.ListMargins(productTop, bottomPaddingBase, bottomPadding), score);
        brandsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false));
        brandsRecyclerView.setAdapter(brandAdapter);
        setupBrandListener(brandAdapter);
        attachScrollListener();
        // The brand's list index plus one is used as the adapter position. A brand not in the list
        // gives 0, which passes the pos < 0 guard.
        selectPosition(brands.indexOf(selectedBrand) + 1);
        showProducts(findProducts(selectedBrand));
        findViewById(R.id.fullPage).setOnClickListener(fullPageClickListener);
    }

    private void layoutViews() {
        // Space left above the brand list when the product row sits lower than brandOffset. For
        // example, productTop 500 and brandOffset 379 give 121; any productTop up to 379 gives 0.
        bottomPaddingBase = productTop > brandOffset ? productTop - brandOffset : 0;
        findViewById(R.id.skinCareProductDivider).setTranslationY(productTop);
        productsRecyclerView.setTranslationY(productTop);
        // The border is raised by one divider height so that it covers the divider line above the
        // product row.
        borderView.setTranslationY(productTop - dividerHeight);
        updateBorderBackground();
        getContentView().addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // A bottom of zero means the content view has not been measured yet. The listener
                // stays attached until a real layout arrives.
                if (bottom <= 0) {
                    return;
                }
                // Removed on the first real layout, so the paddings are worked out only once and
                // later relayouts do not change them.
                getContentView().removeOnLayoutChangeListener(this);
                // With a content height of 1200, productTop 500, brandOffset 379 and
                // bottomPaddingBase 121, topPadding is 379 + 700 = 1079 and bottomPadding is 1200
                // - 121 - 1079 = 0.
                topPadding = brandOffset + (bottom - top - productTop);
                bottomPadding = bottom - top - bottomPaddingBase - topPadding;
                brandsRecyclerView.setPadding(0, bottomPaddingBase, 0, bottomPadding);
                brandsRecyclerView.requestLayout();
            }
        });
    }

    private void attachScrollListener() {
        scroller.attachToRecyclerView(brandsRecyclerView);
        // The snap target is the vertical centre of a 72dp row whose top lines up with the border.
        // That row is where a brand counts as selected.
        scroller.setTargetCenter(productTop - dividerHeight + ResourceUtils.getDimensionPixelSize(R.dimen.t72dp) / 2);

        brandsRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(final RecyclerView recyclerView, final int newState) {
                // Selection follows a scroll only once it has stopped, so brands passed during a
                // fling are neither selected nor counted.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    selectCenteredBrand();
                    recordBrandSelections();
                }
                // True only while the user is dragging. scrollToPosition reads it so that a
                // programmatic snap does not fight the finger.
                scrolling = newState == RecyclerView.SCROLL_STATE_DRAGGING;
            }

            private void selectCenteredBrand() {
                final RecyclerView.ViewHolder holder = findCenteredHolder();
                if (holder == null) {
                    return;
                }

                final int pos = holder.getAdapterPosition();
                selectPosition(pos);

                List<Product> products = findProducts(selectedBrand);
                boolean allProducts = false;
                // If this brand has no products for the current score, score switches to ALL for
                // the rest of the dialog's life. The list, the border colour and the product query
                // are then redone with the new score.
                if (CollectionUtils.isEmpty(products)) {
                    // show all score's products.
                    allProducts = true;
                    score = SkinCareDaily.Score.ALL;
                    products = findProducts(selectedBrand);
                    brandAdapter.updateBrands(brands, score);
                    updateBorderBackground();
                }
                showProducts(products);

                // allProducts tells the listener that score was just switched to ALL.
                dialogListener.onSelected(selectedBrand, allProducts);
            }

            RecyclerView.ViewHolder findCenteredHolder() {
                final View centeredView = scroller.findSnapView(brandsRecyclerView.getLayoutManager());
                return centeredView != null ? brandsRecyclerView.getChildViewHolder(centeredView) : null;
            }
        });
    }

    /**
     * Chooses the brandCenter query from the current score. The four single scores filter by one
     * product type and that reading plus skin age. ALL asks for top products across all four
     * readings. A score that matches no case leaves the empty list.
     */
    private List<Product> findProducts(final SkinCareBrand brand) {
        List<Product> filteredProducts = Collections.emptyList();
        switch (score) {
            case SPOT:
                filteredProducts = brandCenter.getFilteredProducts(brand.getId(), Product.Type.SPOT, skinRecord.skinAge, skinRecord.spot);
                break;
            case WRINKLE:
                filteredProducts = brandCenter.getFilteredProducts(brand.getId(), Product.Type.WRINKLE, skinRecord.skinAge, skinRecord.wrinkle);
                break;
            case TEXTURE:
                filteredProducts = brandCenter.getFilteredProducts(brand.getId(), Product.Type.TEXTURE, skinRecord.skinAge, skinRecord.texture);
                break;
            case DARK_CIRCLE:
                filteredProducts = brandCenter.getFilteredProducts(brand.getId(), Product.Type.DARK_CIRCLE, skinRecord.skinAge, skinRecord.darkCircle);
                break;
            case ALL:
                filteredProducts = brandCenter.getTopProducts(brand.getId(), skinRecord.skinAge, skinRecord.spot, skinRecord.wrinkle, skinRecord.texture, skinRecord.darkCircle);
                break;
        }
        return filteredProducts;
    }

    /**
     * A new adapter and layout manager are made on every call, so the old product list is replaced
     * completely and not updated.
     */
    private void showProducts(final List<Product> filteredProducts) {
        final ProductMenuAdapter adapter = new ProductMenuAdapter(getActivity(), filteredProducts, false,
                score, null, null);
        productsRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        productsRecyclerView.setAdapter(adapter);
    }

    /**
     * A tap on a brand row only selects and snaps to it. The product row is reloaded by the
     * idle-scroll handler, not here.
     */
    private void setupBrandListener(@NonNull final SkinDiaryBrandListingAdapter adapter) {
        adapter.setTriggerListener(SkinDiaryBrandListingAdapter.ViewType.BRAND.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                final int pos = event.getBoundPosition();
                selectPosition(pos);
                return true;
            }
        });
    }

    /**
     * Negative positions and a repeat of currentPosition are ignored, so selecting the same row
     * twice neither counts nor scrolls again. productMap gains one count only when the brand at
     * the new position differs from the one held before.
     */
    private void selectPosition(final int pos) {
        Log.debug("SkinCareBrandListingDialog", "changeItemPosition, pos: " + pos);
        if (pos < 0 || pos == currentPosition) {
            return;
        }
        currentPosition = pos;
        brandAdapter.setSelectedPosition(pos);
        // Reads the brand back from the adapter after setSelectedPosition, so the position-to-item
        // mapping is the adapter's own.
        final SkinCareBrand brand = brandAdapter.getCurrentItem().getBrand();
        if (selectedBrand != brand) {
            BrandCount.countBrand(productMap, brand);
        }
        setSelectedBrand(brand);
        scrollToPosition(pos);
    }

    /**
     * Skipped while dragging, so the user's gesture decides where the list stops. stopScroll first
     * cancels any fling still running, so the snap starts from rest.
     */
    private void scrollToPosition(final int pos) {
        if (scrolling) {
            return;
        }
        brandsRecyclerView.stopScroll();
        scroller.snapToPosition(pos);
    }

    /**
     * The border drawable follows the current score, so it must be called again whenever score
     * changes, as in the switch to ALL.
     */
    private void updateBorderBackground() {
        switch (score) {
            case SPOT:
                // red borderColor
                borderView.setBackgroundResource(R.drawable.skin_care_selected_brand_red_border);
                break;
            case WRINKLE:
                // green borderColor
                borderView.setBackgroundResource(R.drawable.skin_care_selected_brand_green_border);
                break;
            case TEXTURE:
                // purple borderColor
                borderView.setBackgroundResource(R.drawable.skin_care_selected_brand_purple_border);
                break;
            case DARK_CIRCLE:
                // yellow borderColor
                borderView.setBackgroundResource(R.drawable.skin_care_selected_brand_yellow_border);
                break;
            case ALL:
                // lightGreen borderColor
                borderView.setBackgroundResource(R.drawable.skin_care_selected_brand_light_green_border);
                break;
        }
    }

    /**
     * Returns the same map the caller passed in, with the counts added while the dialog was open.
     */
    public Map<String, BrandCount> getBrandMap() {
        return brandMap;
    }

    public Map<String, BrandCount> getProductMap() {
        return productMap;
    }

    public interface OnBrandSelectedListener {
        void onSelected(@NonNull final SkinCareBrand brand, boolean allProducts);
    }
}
