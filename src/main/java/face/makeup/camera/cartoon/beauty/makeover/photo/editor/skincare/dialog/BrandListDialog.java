/*
 * Lists the given brands in a scrolling popup and marks the selected one. Each listed brand is
 * counted in the shown map as the dialog is built, and each tap is counted in the clicked map. On
 * a tap, the brand center is checked for matching products for the current score and the skin
 * record. The listener then gets the brand with a reset flag before the dialog closes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.BrandCount;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.Product;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareBrand;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareBrandCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;

import java.util.List;
import java.util.Map;

/**
 * The brand filter of the skin diary: a list of the brands below the anchor's top. Each brand shown
 * and each brand tapped is counted in the given maps (for the brand-list events). Picking a brand
 * that has no product for the current score resets the page to the ALL score.
 */
public class BrandListDialog extends Dialog {

    public interface OnBrandSelectedListener {
        /**
         * reset is true when the chosen brand has no product matching the current score type and
         * the record's values.
         */
        void onBrandSelected(SkinCareBrand brand, boolean reset);
    }

    private final SkinCareBrandCenter brandCenter;
    private final SkinCareDaily.Score score;
    private final SkinCareDaily.SkinRecord record;
    /**
     * These are the caller's own map objects, not copies. Counts add to whatever is already in
     * them, and the caller sees them without using the getters.
     */
    private final Map<String, BrandCount> shownBrands;
    private final Map<String, BrandCount> clickedBrands;
    private final OnBrandSelectedListener listener;

    public BrandListDialog(Activity activity, List<SkinCareBrand> brands, SkinCareBrand selected, SkinCareBrandCenter brandCenter,
                           SkinCareDaily.Score score, SkinCareDaily.SkinRecord record, int top,
                           Map<String, BrandCount> shownBrands, Map<String, BrandCount> clickedBrands,
                           OnBrandSelectedListener listener) {
        super(activity);
        this.brandCenter = brandCenter;
        this.score = score;
        this.record = record;
        this.shownBrands = shownBrands;
        this.clickedBrands = clickedBrands;
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout list = new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(Color.WHITE);
        int padding = (int) (activity.getResources().getDisplayMetrics().density * 12);
        // Brands are counted as shown each time a dialog is built, so building it again counts
        // them again.
        for (SkinCareBrand brand : brands) {
            TextView item = new TextView(activity);
            item.setText(brand.getName());
            item.setPadding(padding, padding, padding, padding);
            // The selected brand is found with equals, so a different instance that is equal also
            // shows as selected.
            item.setSelected(brand.equals(selected));
            item.setTextColor(brand.equals(selected) ? Color.BLACK : Color.DKGRAY);
            item.setOnClickListener(v -> onBrandClicked(brand));
            list.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            BrandCount.countBrand(shownBrands, brand);
        }
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(list);
        setContentView(scroll);
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams params = window.getAttributes();
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            // A negative top is clamped to 0, the top of the window.
            params.y = Math.max(0, top);
            window.setAttributes(params);
        }
    }

    /**
     * The tap is counted before the listener runs, so the clicked map already holds this tap when
     * the listener reads it.
     */
    private void onBrandClicked(SkinCareBrand brand) {
        BrandCount.countBrand(clickedBrands, brand);
        if (listener != null) {
            // Asks the brand center during the tap, on the UI thread.
            listener.onBrandSelected(brand, !hasProducts(brand));
        }
        dismiss();
    }

    private boolean hasProducts(SkinCareBrand brand) {
        Product.Type type = typeOf(score);
        // With no product type (the ALL score or a null score), no record, or no brand center, the
        // brand counts as having products, so no reset is asked for.
        if (type == null || record == null || brandCenter == null) {
            return true;
        }
        // Filters by brand id, product type, skin age and the record's value for that type. For
        // example, the WRINKLE score checks the record's wrinkle value.
        return !brandCenter.getFilteredProducts(brand.getId(), type, record.skinAge, scoreOf(record, type)).isEmpty();
    }

    private static Product.Type typeOf(SkinCareDaily.Score score) {
        // A null score is treated as ALL, which maps to no product type.
        switch (score == null ? SkinCareDaily.Score.ALL : score) {
            case SPOT:
                return Product.Type.SPOT;
            case WRINKLE:
                return Product.Type.WRINKLE;
            case TEXTURE:
                return Product.Type.TEXTURE;
            case DARK_CIRCLE:
                return Product.Type.DARK_CIRCLE;
            default:
                return null;
        }
    }

    private static int scoreOf(SkinCareDaily.SkinRecord record, Product.Type type) {
        switch (type) {
            case SPOT:
                return record.spot;
            case WRINKLE:
                return record.wrinkle;
            case TEXTURE:
                return record.texture;
            default:
                // typeOf only ever yields SPOT, WRINKLE, TEXTURE or DARK_CIRCLE, so the default
                // branch serves DARK_CIRCLE.
                return record.darkCircle;
        }
    }

    /** The brands shown (by id), with how often each was shown. */
    public Map<String, BrandCount> getShownBrands() {
        // Returns the same map given to the constructor, with this dialog's counts added.
        return shownBrands;
    }

    /** The brands tapped (by id), with how often each was tapped. */
    public Map<String, BrandCount> getClickedBrands() {
        return clickedBrands;
    }
}
