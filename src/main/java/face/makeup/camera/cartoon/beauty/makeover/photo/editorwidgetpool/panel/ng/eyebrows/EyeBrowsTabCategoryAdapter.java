/*
 * Supplies the eyebrows panel's five tab headers, in the order colour, pattern, arch, thickness
 * and placement, as a list with one view type. The constructor builds one TabItem per
 * EyebrowsPanel.TabCategory and passes them to replaceItems, the TAB factory inflates each header,
 * and onBindViewHolder sets the header's text from the category's text resource. Callers may push
 * per-position widths through setWidths before binding. Positions that have no width entry keep
 * the width their layout gives them.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyebrows;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class EyeBrowsTabCategoryAdapter extends ItemListAdapter<EyeBrowsTabCategoryAdapter.TabItem, EyeBrowsTabCategoryAdapter.TabViewHolder> {
    /**
     * Per-position widths, empty until setWidths is called. While it is empty, no tab has its
     * layout width touched.
     */
    private List<Integer> widths = Collections.emptyList();

    EyeBrowsTabCategoryAdapter(Activity context) {
        super(context, Arrays.asList(ViewType.values()));
        final ArrayList<TabItem> items = new ArrayList();
        items.add(new TabItem(EyebrowsPanel.TabCategory.COLOR));
        items.add(new TabItem(EyebrowsPanel.TabCategory.PATTERN));
        items.add(new TabItem(EyebrowsPanel.TabCategory.ARCH));
        items.add(new TabItem(EyebrowsPanel.TabCategory.THICKNESS));
        items.add(new TabItem(EyebrowsPanel.TabCategory.PLACEMENT));
        // This list order fixes the tab positions: COLOR is at position 0 and PLACEMENT is at
        // position 4.
        replaceItems(items);
    }

    @Override
    public final void onBindViewHolder(TabViewHolder holder, int position) {
        // The width is set before the base bind runs. The size guard avoids an out-of-range read
        // when there are fewer widths than tabs: with 3 widths, tabs 3 and 4 are left unchanged.
        if (position < widths.size()) {
            holder.itemView.getLayoutParams().width = widths.get(position);
        }
        super.onBindViewHolder(holder, position);
        holder.bind(getItem2(position));
    }

    /**
     * Keeps the caller's list itself rather than a copy, and takes effect on the next bind.
     */
    void setWidths(List<Integer> widths) {
        this.widths = widths;
    }

    /**
     * TAB is the only constant, so its ordinal 0 is the single view type, indexing the factory
     * list handed to the base constructor.
     */
    public enum ViewType implements RecyclerAdapter.ViewTypeFactory<TabViewHolder> {
        TAB {
            @Override
            public TabViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                // The supplied inflater is not used; an inflater is built from the parent's
                // context instead. attachToRoot is false so that the RecyclerView adds the view
                // itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_feature_room_tab_item, parent, false);
                return new TabViewHolder(view);
            }
        };
    }

    public static class TabItem implements ItemListAdapter.ListItem {
        private final EyebrowsPanel.TabCategory category;
        private final int textResId;

        private TabItem(EyebrowsPanel.TabCategory category) {
            this.category = category;
            // The text resource is read from the category once, at construction.
            this.textResId = category.textRes;
        }

        public int getTextResId() {
            return textResId;
        }

        public EyebrowsPanel.TabCategory getCategory() {
            return category;
        }
    }

    static class TabViewHolder extends RecyclerAdapter.TriggerEvent {
        final TextView titleView;

        TabViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) findView(R.id.tabText);
        }

        public void bind(TabItem item) {
            titleView.setText(item.getTextResId());
        }
    }
}
