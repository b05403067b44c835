/*
 * RecyclerView adapter that shows the SKU series items of a panel as image tiles with a title, a
 * luxury style and a checkmark on the selected item. A single view type inflates the layout given
 * to the constructor, and every holder rotates and scales its view according to a static size mode
 * that starts as the consultation display rotation. Binding picks the normal or highlighted image,
 * sizes the title text for brand mode, and restores the default backgrounds for non-luxury items.
 * indexOfMetadata maps metadata back to an adapter position.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BitmapLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.Collections;
import java.util.List;

class SkuSeriesAdapter extends ItemListAdapter<SkuPanel.SeriesItem, SkuSeriesAdapter.SeriesViewHolder> {
    /**
     * Read once when the class loads and used as the side margin in the default layout.
     */
    private static final int MARGIN = ResourceUtils.getDimensionPixelSize(R.dimen.t4dp);
    /**
     * Static, so one value applies to every adapter. setSizeMode changes it for holders created
     * afterwards; views that already exist keep their rotation.
     */
    private static int sizeMode = ConsultationModeUnit.getInstance().getDisplayRotation();

    private final boolean alternateLayout;

    /**
     * Holds the looked-up child views and saves their original backgrounds, so that bindItem can
     * undo luxury styling when a recycled holder is bound to a plain item.
     */
    static class SeriesViewHolder extends RecyclerAdapter.TriggerEvent {
        private final ImageView normalImage;
        private final ImageView thumbnailImage;
        private final TextView textView;
        private final View backgroundView;
        private final View checkmarkView;
        private final int layoutRes;
        private final Drawable defaultTextBackground;
        private final Drawable defaultBackground;

        SeriesViewHolder(View itemView, int layoutRes) {
            super(itemView);
            // The cast requires the parent to produce margin-capable layout params; createHolder
            // inflates with the parent for that reason.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
            // Modes 1 and 3 turn the item by 90 and 270 degrees without side margins.
            if (1 == getSizeMode()) {
                params.setMargins(0, 0, 0, 0);
                itemView.setLayoutParams(params);
                itemView.setScaleX(0.9f);
                itemView.setScaleY(0.9f);
                itemView.setRotation(90.0f);
            } else if (3 == getSizeMode()) {
                params.setMargins(0, 0, 0, 0);
                itemView.setLayoutParams(params);
                itemView.setScaleX(0.9f);
                itemView.setScaleY(0.9f);
                itemView.setRotation(270.0f);
            } else {
                // Any other mode restores full size, no rotation and the side margins, because a
                // holder is set up only once here.
                params.setMargins(MARGIN, 0, MARGIN, 0);
                itemView.setLayoutParams(params);
                itemView.setScaleX(1.0f);
                itemView.setScaleY(1.0f);
                itemView.setRotation(0.0f);
            }
            this.normalImage = (ImageView) findView(R.id.sku_series_image);
            this.thumbnailImage = (ImageView) findView(R.id.sku_series_thumbnail_image);
            this.textView = (TextView) findView(R.id.sku_series_text);
            this.backgroundView = findView(R.id.sku_series_background);
            this.checkmarkView = findView(R.id.checkmarkIcon);
            this.layoutRes = layoutRes;
            this.defaultTextBackground = this.textView.getBackground();
            this.defaultBackground = this.backgroundView.getBackground();
        }

        void bindItem(SkuSeriesAdapter skuSeriesAdapter, SkuPanel.SeriesItem item, boolean alternate) {
            // The subtitle is the image source; it loads into the thumbnail view when the item is
            // highlighted and into the normal view otherwise.
            BitmapLoader.loadImage(item.highlighted ? this.thumbnailImage : this.normalImage, item.subtitle);
            // The hidden image keeps its space, so switching
            // highlight does not shift the layout.
            this.normalImage.setVisibility(item.highlighted ? View.INVISIBLE : View.VISIBLE);
            this.thumbnailImage.setVisibility(item.highlighted ? View.VISIBLE : View.INVISIBLE);
            // Font sizes are set only in brand mode; in other modes the text keeps the sizes from
            // the layout.
            if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
                float fontSize;
                // Alternate layouts use the smaller sizes over two lines; the two live one-brand
                // layouts use an even smaller step than the others.
                if (alternate) {
                    TextView textView = this.textView;
                    if (this.layoutRes == R.layout.item_live_one_brand_sku_series || this.layoutRes == R.layout.item_live_one_brand_sku_series_accessibility) {
                        fontSize = (float) ResourceUtils.getDimensionPixelSize(R.dimen.t6dp);
                    } else {
                        fontSize = (float) ResourceUtils.getDimensionPixelSize(R.dimen.t7dp);
                    }
                    // The size already comes from getDimensionPixelSize, so it
                    // is not scaled a second time.
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    this.textView.setLines(2);
                } else {
                    TextView textView2 = this.textView;
                    if (this.layoutRes == R.layout.item_live_one_brand_sku_series || this.layoutRes == R.layout.item_live_one_brand_sku_series_accessibility) {
                        fontSize = (float) ResourceUtils.getDimensionPixelSize(R.dimen.t9dp);
                    } else {
                        fontSize = (float) ResourceUtils.getDimensionPixelSize(R.dimen.t10dp);
                    }
                    textView2.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    // The normal layout fits the title on one line and removes the padding.
                    this.textView.setLines(1);
                    this.textView.setPadding(0, 0, 0, 0);
                }
            }
            String title = item.title;
            // An empty or null title hides the text but keeps its space, so the tiles stay
            // aligned.
            if (TextUtils.isEmpty(title)) {
                this.textView.setVisibility(View.INVISIBLE);
            } else {
                this.textView.setText(title);
                this.textView.setVisibility(View.VISIBLE);
                // The accessibility suffix is appended to the title so screen readers announce the
                // item as a button.
                this.textView.setContentDescription(title + Globals.getInstance().getString(R.string.accessibility_button));
            }
            // Luxury items get the luxury text and selector backgrounds; other items get the saved
            // defaults back, so no style carries over between recycled items.
            if (SkuUnit2.isLuxury(item.metadata)) {
                this.textView.setBackgroundResource(R.drawable.bg_item_luxury_template_text);
                this.backgroundView.setBackgroundResource(R.drawable.image_selector_item_sku_series_luxury_selected);
            } else {
                this.textView.setBackground(this.defaultTextBackground);
                this.backgroundView.setBackground(this.defaultBackground);
            }
        }

        void setCheckmarkVisible(boolean visible) {
            if (this.checkmarkView != null) {
                // Does nothing when no checkmark view was found.
                this.checkmarkView.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Exactly one view type is registered, so every row uses layoutRes. The items are supplied
     * once here through replaceItems.
     */
    SkuSeriesAdapter(Activity activity, List<SkuPanel.SeriesItem> itemList, int layoutRes, boolean alternate) {
        super(activity, Collections.singletonList(createViewTypeFactory(layoutRes)));
        this.alternateLayout = alternate;
        replaceItems(itemList);
    }

    @Override
    public final void onBindViewHolder(SeriesViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.bindItem(this, getItem2(position), this.alternateLayout);
        holder.setCheckmarkVisible(position == getSelectedPosition());
    }

    private static RecyclerAdapter.ViewTypeFactory<SeriesViewHolder> createViewTypeFactory(final int layoutRes) {
        return new RecyclerAdapter.ViewTypeFactory<SeriesViewHolder>() {
            @Override
            public SeriesViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public SeriesViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflating against the parent without attaching gives the item the parent's
                // layout params, which the holder constructor then adjusts.
                View itemView = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
                return new SeriesViewHolder(itemView, layoutRes);
            }
        };
    }

    /**
     * Linear scan that compares SKU guids and returns the first match, or -1. For items with guids
     * a, b, b and metadata with guid b, the result is 1.
     */
    int indexOfMetadata(SkuMetadata metadata) {
        for (int i = 0; i < getItemCount(); i++) {
            SkuPanel.SeriesItem item = getItem2(i);
            if (item.metadata.getSkuGuid().equals(metadata.getSkuGuid())) {
                return i;
            }
        }
        return -1;
    }

    public static int getSizeMode() {
        return sizeMode;
    }

    public void setSizeMode(int sizeM) {
        sizeMode = sizeM;
    }
}
