/*
 * Shows blush patterns in a list with a single view type. Each Pattern2 becomes a BlushPatternItem
 * in the iterable's order. Binding lets the base class fill the row first, then passes the item's
 * trigger to the holder.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.blush;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter.ViewTypeFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class BlushPatternAdapter
        extends BasePatternAdapter<BlushPatternAdapter.BlushPatternItem, BlushPatternAdapter.BlushPatternViewHolder> {
    /**
     * With PATTERN as the only constant, every position reports ordinal 0.
     */
    enum ViewType implements ViewTypeFactory<BlushPatternViewHolder> {
        PATTERN {
            @Override
            public BlushPatternViewHolder createViewHolder(LayoutInflater factory, ViewGroup parent) {
                return createHolder(factory, parent);
            }

            public BlushPatternViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                return new BlushPatternViewHolder(view);
            }
        };
    }

    public BlushPatternAdapter(Fragment fragment, RecyclerView recyclerView, Iterable<SkuUnit2.Pattern2> patterns) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        List<BlushPatternItem> item = new ArrayList<>();
        for (SkuUnit2.Pattern2 pattern : patterns) {
            item.add(new BlushPatternItem(pattern));
        }
        setItems(item);
    }

    @Override
    public void onBindViewHolder(BlushPatternViewHolder holder, int position) {
        // The base binding runs first, and the trigger is set afterward from the item at this
        // position.
        super.onBindViewHolder(holder, position);
        BlushPatternItem item = getItem(position);
        holder.setTrigger(item.getTrigger());
    }

    @Override
    protected int getPatternLayout() {
        // Returns the PATTERN ordinal, the same value getItemViewType returns.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        return ViewType.PATTERN.ordinal();
    }

    /**
     * Narrows the base pattern item type for this adapter without adding state.
     */
    public static final class BlushPatternItem extends BasePatternAdapter.PatternItem {
        BlushPatternItem(SkuUnit2.Pattern2 pattern) {
            super(pattern);
        }
    }

    /**
     * Narrows the base pattern holder type so the adapter's generic parameters match.
     */
    public static class BlushPatternViewHolder extends BasePatternAdapter.PatternViewHolder {
        BlushPatternViewHolder(View itemView) {
            super(itemView);
        }
    }
}
