/*
 * Lists eyelash patterns in a recycler view, with the inherited default item first and one
 * PatternItem for each pattern after it. All three inherited onBindViewHolder overloads cast the
 * holder and delegate to the PatternViewHolder overload. That overload runs the base binding and
 * then copies the item's trigger onto the holder. getItemViewType gives the "original" layout only
 * to the default row, and only when its pattern is supported; every other row uses the regular
 * pattern layout.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.eyelashes;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultTextureAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class EyelashesPatternAdapter extends DefaultTextureAdapter {
    @Override
    protected BasePatternAdapter.PatternItem createDefaultItem(SkuUnit2.Pattern2 pattern) {
        // The default item is built the same way as the others, so the PatternItem casts in
        // binding and in getItemViewType also hold at position 0.
        return createPatternItem(pattern);
    }

    // Every inherited binding overload is routed to the eyelash pattern binding below.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The casts rely on every holder coming from the ViewType enum, which only creates
        // PatternViewHolder. A holder of another class would throw ClassCastException.
        onBindViewHolder((PatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(BasePatternAdapter.PatternViewHolder holder, int position) {
        onBindViewHolder((PatternViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(RecyclerAdapter.BaseViewHolder holder, int position) {
        onBindViewHolder((PatternViewHolder) holder, position);
    }

    EyelashesPatternAdapter(Fragment fragment, RecyclerView rv) {
        super(fragment, rv, Arrays.asList(ViewType.values()));
    }

    /**
     * For example, two patterns give three items with the default at index 0. An empty input gives
     * a list holding only the default item.
     */
    List<PatternItem> buildPatternList(List<SkuUnit2.Pattern2> list) {
        List itemList = new ArrayList<>();
        itemList.add(defaultItem);
        for (SkuUnit2.Pattern2 pattern : list) {
            itemList.add(createPatternItem(pattern));
        }
        return itemList;
    }

    protected PatternItem createPatternItem(SkuUnit2.Pattern2 pattern) {
        return new PatternItem(pattern);
    }

    public void onBindViewHolder(PatternViewHolder holder, int position) {
        // The base binding runs before the trigger is set, so the trigger is applied on top of
        // whatever the base binding wrote.
        super.onBindViewHolder(holder, position);
        holder.setTrigger(((PatternItem) getItem(position)).getTrigger());
    }

    @Override
    protected int getPatternLayout() {
        // Returns a view-type ordinal rather than a layout resource id. The superclass uses it to
        // pick the pattern holder.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Traced: for a default row with a supported pattern, this returns NONE (0). For an
        // unsupported default row, a null item, or any non-default row, it returns PATTERN (1).
        return getItem(position) == null || !((PatternItem) getItem(position)).getData().isSupported() ? ViewType.PATTERN.ordinal() : (isDefaultAt(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    @Override
    public BasePatternAdapter.PatternItem getSelectedItem() {
        // Every item of this list is a pattern item (see buildPatternList).
        return (BasePatternAdapter.PatternItem) super.getSelectedItem();
    }

    static class PatternItem extends BasePatternAdapter.PatternItem {
        PatternItem() {
        }

        PatternItem(SkuUnit2.Pattern2 data) {
            super(data);
        }
    }

    /**
     * Declaration order fixes the ordinals, NONE as 0 and PATTERN as 1, which getItemViewType and
     * getPatternLayout return.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PatternViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_original_feature, parent, false));
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return new PatternViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false));
            }
        }
    }

    static class PatternViewHolder extends BasePatternAdapter.PatternViewHolder {
        PatternViewHolder(View itemView) {
            super(itemView);
        }
    }
}
