/*
 * Turns a list of makeup categories into the rows of a recycler list: optional section titles and
 * a premium-collections entry, followed by one row per category. buildItems produces ListItem
 * values tagged with a ViewType. getItemViewType reports that type's ordinal, and the matching
 * ViewType constant inflates the holder. onBindViewHolder then calls the holder's bind with the
 * same ListItem, so each holder class only gets items of its own type.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.AppContext;
import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoreMakeupAdapter extends ItemListAdapter<MoreMakeupAdapter.ListItem, MoreMakeupAdapter.BaseViewHolder> {

    public MoreMakeupAdapter(Activity activity, List<CategoryInfo> category) {
        // The view type factories are passed in declaration order, so the ordinal returned by
        // getItemViewType is also the index of the matching factory.
        super(activity, Arrays.asList(ViewType.values()));
        buildItems(category);
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        final ListItem item = getItem2(position);
        holder.bind(item);
        // Stores the adapter position on the row view as its tag.
        holder.itemView.setTag(position);
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = getItem2(position);
        return item.type.ordinal();
    }

    /**
     * Rebuilds the whole list on each call rather than appending.
     */
    public void setItems(final Iterable<CategoryInfo> category) {
        buildItems(category);
    }

    /**
     * Builds a fresh list and replaces all rows at once; categories keep the order they were given
     * in.
     */
    private void buildItems(final Iterable<CategoryInfo> category) {
        List<ListItem> local = new ArrayList<>();
        // Outside the China store, and when the brand preference is off, three rows lead the list:
        // the premium-collections title, the premium entry and the free-template title. With three
        // categories this gives six rows; otherwise it gives three.
        if (!StoreProvider.CURRENT.isChina() && !QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            // Premium collections section
            ListItem titleLocalColleaction = new ListItem(ViewType.TITLE, AppContext.get().getString(R.string.premium_collections));
            local.add(titleLocalColleaction);
            ListItem premiumCollection = new ListItem(ViewType.PREMIUM_COLLECTIONS);
            local.add(premiumCollection);
            ListItem freeTemplate = new ListItem(ViewType.TITLE, AppContext.get().getString(R.string.free_template));
            local.add(freeTemplate);
        }
        // A category becomes a one-column row only when its id equals the single id tested here;
        // every other category becomes a two-column row.
        for (CategoryInfo c : category) {
            // This category is laid out in a single column
            if (c.getId() == 1420059L) {
                local.add(new ListItem(ViewType.ONE_COLUMN_CATEGORY, c));
            } else {
                local.add(new ListItem(ViewType.TWO_COLUMN_CATEGORY, c));
            }
        }
        replaceItems(local);
    }


    /**
     * Each constant creates the holder for its rows, and the constant's ordinal is the view type
     * number.
     */
    public enum ViewType implements RecyclerAdapter.ViewTypeFactory<BaseViewHolder> {

        /**
         * Both category types inflate the same layout into a CategoryViewHolder; they differ only
         * in the view type they report.
         */
        ONE_COLUMN_CATEGORY {
            @Override
            public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                //One column
                View schoolview = inflater.from(parent.getContext()).inflate(R.layout.makeup_download_category_item, parent, false);
                return new CategoryViewHolder(schoolview);
            }
        },
        TWO_COLUMN_CATEGORY {
            @Override
            public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                //Two columns
                View schoolview = inflater.from(parent.getContext()).inflate(R.layout.makeup_download_category_item, parent, false);
                return new CategoryViewHolder(schoolview);
            }
        },
        PREMIUM_COLLECTIONS {
            @Override
            public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                View premiumview = inflater.from(parent.getContext()).inflate(R.layout.item_premium_collection_view, parent, false);
                return new PremiumViewHolder(premiumview);
            }
        },
        TITLE() {
            @Override
            public BaseViewHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                View localView = inflater.from(parent.getContext()).inflate(R.layout.item_store_title_view, parent, false);
                return new TitleViewHolder(localView);
            }
        }
    }

    /**
     * Row model: type is always set, title only for title rows and category only for category
     * rows, so getCategory returns null for the other rows.
     */
    public static class ListItem implements ItemListAdapter.ListItem {
        private final ViewType type;

        private String title;
        private CategoryInfo category;

        private ListItem(final ViewType type) {
            this.type = type;
        }

        private ListItem(final ViewType type, String title) {
            this.type = type;
            this.title = title;
        }

        private ListItem(final ViewType type, CategoryInfo category) {
            this.type = type;
            this.category = category;
        }

        /**
         * Returns an empty string rather than null for rows built without a title.
         */
        public String getTitle() {
            return TextUtils.isEmpty(title) ? "" : title;
        }

        public CategoryInfo getCategory() {
            return category;
        }
    }

    /**
     * Base holder whose bind does nothing; each subclass fills its views from the ListItem.
     */
    static class BaseViewHolder extends RecyclerAdapter.TriggerEvent {

        BaseViewHolder(final View itemView) {
            super(itemView);

        }

        public void bind(final ListItem item) {

        }
    }

    /**
     * Binds a category row; its views are looked up by id when the holder is created.
     */
    static class CategoryViewHolder extends MoreMakeupAdapter.BaseViewHolder {
        final ImageView categoryImage = findView(R.id.categoryImage);
        final TextView categoryName = findView(R.id.categoryName);
        final ImageView newIcon = findView(R.id.categoryNewIcon);

        CategoryInfo category;

        CategoryViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final ListItem item) {
            category = item.getCategory();
            // A category that is not visible is collapsed with GONE so it takes no space, while
            // the new icon uses INVISIBLE and keeps its place.
            itemView.setVisibility(category.isVisible() ? View.VISIBLE : View.GONE);
            categoryImage.setImageDrawable(ResourceUtils.getDrawable(category.getImage()));
            categoryName.setText(category.getName());
            newIcon.setVisibility(category.isNew() ? View.VISIBLE : View.INVISIBLE);
        }
    }

    static class PremiumViewHolder extends MoreMakeupAdapter.BaseViewHolder {
        final ImageView newIcon = findView(R.id.categoryNewIcon);

        PremiumViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final ListItem item) {
            // The new badge stays shown until PreferenceHelper reports the premium collection as
            // visited.
            newIcon.setVisibility(PreferenceHelper.isPremiumCollectionVisited() ? View.GONE : View.VISIBLE);
        }
    }

    static class TitleViewHolder extends MoreMakeupAdapter.BaseViewHolder {
        final TextView titleView = findView(R.id.title);

        TitleViewHolder(final View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final ListItem item) {
            // Visibility is set again on every bind, and the text comes from getTitle, so a row
            // without a title shows empty text.
            itemView.setVisibility(View.VISIBLE);
            titleView.setText(item.getTitle());
        }
    }
    /** A makeup category row: its id, icon, name and whether it is shown and marked new. */
    public static class CategoryInfo {
        private final long id;
        private final int image;
        private final String name;
        private final boolean visible;
        private final boolean isNew;

        public CategoryInfo(long id, int image, String name, boolean visible, boolean isNew) {
            this.id = id;
            this.image = image;
            this.name = name;
            this.visible = visible;
            this.isNew = isNew;
        }

        public long getId() {
            return id;
        }

        /** The drawable resource of the category's icon. */
        public int getImage() {
            return image;
        }

        public String getName() {
            return name;
        }

        public boolean isVisible() {
            return visible;
        }

        public boolean isNew() {
            return isNew;
        }
    }
}
