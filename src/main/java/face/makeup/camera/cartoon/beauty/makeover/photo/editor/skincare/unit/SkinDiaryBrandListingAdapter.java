/*
 * Shows a list of brand images framed by two blank spacer rows, with each brand tinted by one
 * shared skin score. The constructor computes the spacer heights into static fields, then builds
 * the items: a top padding row, one row per brand and a bottom padding row. updateBrands rebuilds
 * the items the same way. Each ViewType creates its own holder, padding rows as plain Views sized
 * from the static fields. Binding marks the selected row with an indicator and picks a border from
 * the score.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit;

import android.app.Activity;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class SkinDiaryBrandListingAdapter extends ItemListAdapter<SkinDiaryBrandListingAdapter.ListItem, SkinDiaryBrandListingAdapter.ItemViewHolder> {
    private static int topPadding;
    private static int bottomPadding;

    public SkinDiaryBrandListingAdapter(final Activity activity, Iterable<SkinCareBrand> brands, final ListMargins margins, final SkinCareDaily.Score score) {
        super(activity, Arrays.asList(ViewType.values()));
        // Example: topOffset 300 and headerHeight 120 give a 180 pixel top spacer. These fields
        // are static and shared, so a newer adapter changes the spacer heights for holders that
        // any adapter creates afterwards.
        topPadding = margins.topOffset - margins.headerHeight;
        int footerBottomPadding = Globals.getAppContext().getResources().getDisplayMetrics().heightPixels;
        float footerHeight = ResourceUtils.getDimension(R.dimen.t70dp);
        // The bottom spacer fills the screen height left after the top offset, the t70dp dimension
        // and the footer. Example: height 1920, topOffset 300, dimension 210 and footerHeight 150
        // give 1920 - 300 - 210 - 150 = 1260 pixels.
        bottomPadding = Math.round(footerBottomPadding - margins.topOffset - footerHeight - margins.footerHeight);

        buildItems(brands, score);
    }

    public static class ListMargins {
        int topOffset;
        int headerHeight;
        int footerHeight;

        public ListMargins(int topOffset, int headerHeight, int footerHeight) {
            this.topOffset = topOffset;
            this.headerHeight = headerHeight;
            this.footerHeight = footerHeight;
        }
    }

    @Override
    public int getItemViewType(final int i) {
        // The ordinal matches the position of the ViewType in the values() list given to the super
        // constructor.
        final ListItem item = getItem2(i);
        return item.viewType.ordinal();
    }

    @Override
    public final void onBindViewHolder(final ItemViewHolder holder, final int position) {
        super.onBindViewHolder(holder, position);
        final ListItem listItem = getItem2(position);
        // isFocus is true only for the row at the adapter's selected position.
        holder.bind(getActivity(), listItem, getSelectedPosition() == position);
    }

    /**
     * Replaces all rows. The padding rows are shared static instances, and every brand row carries
     * the same score.
     */
    private void buildItems(final Iterable<SkinCareBrand> brands, final SkinCareDaily.Score score) {
        final List<ListItem> items = new ArrayList<>();
        items.add(ListItem.paddingTopItem);
        for (final SkinCareBrand brand : brands) {
            items.add(new ListItem(ViewType.BRAND, brand, score));
        }
        items.add(ListItem.paddingBottomItem);
        replaceItems(items);
    }

    public void updateBrands(final Iterable<SkinCareBrand> brands, final SkinCareDaily.Score score) {
        buildItems(brands, score);
    }


    public static class ListItem implements ItemListAdapter.ListItem {
        /**
         * Spacer rows use NULL_BRAND and a null score. Their holders bind nothing, so applyBorder
         * never reads that null.
         */
        private static final ListItem paddingTopItem =
                new ListItem(ViewType.PADDING_TOP, SkinCareBrand.NULL_BRAND, null);
        private static final ListItem paddingBottomItem =
                new ListItem(ViewType.PADDING_BOTTOM, SkinCareBrand.NULL_BRAND, null);

        private final ViewType viewType;
        private final SkinCareBrand brand;
        private final SkinCareDaily.Score score;

        private ListItem(final ViewType viewType, final SkinCareBrand brand, final SkinCareDaily.Score score) {
            this.viewType = viewType;
            this.brand = brand;
            this.score = score;
        }

        /**
         * Returns the brand's description, which BrandViewHolder parses as the image Uri.
         */
        public String getBrandId() {
            return brand.getDescription();
        }

        public SkinCareBrand getBrand() {
            return brand;
        }

        public SkinCareDaily.Score getScore() {
            return score;
        }

        public int getViewType() {
            return viewType.ordinal();
        }
    }


    /**
     * Base holder whose bind does nothing; padding rows use it as it is.
     */
    static class ItemViewHolder extends RecyclerAdapter.TriggerEvent {
        ItemViewHolder(final View itemView) {
            super(itemView);
        }

        public void bind(final Activity activity, final ListItem item, boolean isFocus) {
        }
    }

    static class PaddingViewHolder extends ItemViewHolder {
        PaddingViewHolder(final View itemView) {
            super(itemView);
        }
    }

    static class BrandViewHolder extends SkinDiaryBrandListingAdapter.ItemViewHolder {
        /**
         * Field initializers run after super(itemView), so findView looks inside the inflated
         * brand layout.
         */
        final ImageView brandIcon = (ImageView) findView(R.id.brandIcon);
        final View indicatorView = findView(R.id.brandIndicator);
        final View borderView = findView(R.id.brandBorder);

        BrandViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final Activity activity, final ListItem item, boolean isFocus) {
            Glide.with(activity)
                    .load(Uri.parse(item.getBrandId()))
                    .into(brandIcon);
            indicatorView.setVisibility(isFocus ? View.VISIBLE : View.GONE);

            applyBorder(item);
        }

        private void applyBorder(ListItem item) {
            // Switching on a null score throws a NullPointerException, and brand rows carry
            // whatever score was passed to the adapter.
            switch (item.getScore()) {
                case ALL:
                    borderView.setBackgroundResource(R.drawable.unit_skincare_light_green_border);
                    break;
                case SPOT:
                    borderView.setBackgroundResource(R.drawable.unit_skincare_brand_border);
                    break;

                case WRINKLE:
                    borderView.setBackgroundResource(R.drawable.unit_skincare_wrinkles_border);
                    break;

                case TEXTURE:
                    borderView.setBackgroundResource(R.drawable.unit_skincare_texture_border);
                    break;

                case DARK_CIRCLE:
                    borderView.setBackgroundResource(R.drawable.unit_skincare_darkcircle_border);
                    break;
            }
        }
    }

    public enum ViewType implements RecyclerAdapter.ViewTypeFactory<SkinDiaryBrandListingAdapter.ItemViewHolder> {
        PADDING_TOP {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View view = new View(parent.getContext());
                // The height is read when the holder is created, so it uses the value set by the
                // most recently constructed adapter.
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topPadding));
                return new PaddingViewHolder(view);
            }
        },
        BRAND {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_skin_care_brand_image, parent, false);
                return new SkinDiaryBrandListingAdapter.BrandViewHolder(view);
            }
        },
        PADDING_BOTTOM {
            @Override
            public ItemViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                final View view = new View(parent.getContext());
                view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, bottomPadding));
                return new PaddingViewHolder(view);
            }
        }
    }
}
