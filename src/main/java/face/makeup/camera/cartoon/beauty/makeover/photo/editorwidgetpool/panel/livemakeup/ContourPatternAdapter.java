/*
 * Lists the contour patterns in a RecyclerView that uses a single view type. setPatterns wraps
 * each Pattern2 in a PatternItem and passes the whole list to setItems. On bind, each holder gets
 * its item's trigger after the base binding has run.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultTextureAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ContourPatternAdapter extends DefaultTextureAdapter<BasePatternAdapter.PatternItem, BasePatternAdapter.PatternViewHolder> {

    ContourPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
    }

    @Override
    protected int getPatternLayout() {
        // This returns the PATTERN view-type ordinal (0), not a layout resource id.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    protected BasePatternAdapter.PatternItem createDefaultItem(SkuUnit2.Pattern2 pattern) {
        // There is no default item; callers of this hook receive null.
        return null;
    }

    @Override
    public int getItemViewType(int position) {
        return ViewType.PATTERN.ordinal();
    }

    public final void setPatterns(Iterable<SkuUnit2.Pattern2> patterns) {
        // An empty iterable produces an empty list, which is still passed to setItems.
        List<BasePatternAdapter.PatternItem> list = new ArrayList<>();

        for (SkuUnit2.Pattern2 pattern : patterns) {
            list.add(new BasePatternAdapter.PatternItem(pattern));
        }

        setItems(list);
    }

    @Override
    public void onBindViewHolder(BasePatternAdapter.PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // The trigger is set after super.onBindViewHolder, so it is applied on top of whatever the
        // base binding did.
        holder.setTrigger(this.getItem(position).getTrigger());
    }

    /**
     * PATTERN is the only constant, so its ordinal 0 is also its index in the list given to the
     * constructor.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<BasePatternAdapter.PatternViewHolder> {
        PATTERN {
            @Override
            public BasePatternAdapter.PatternViewHolder createViewHolder(LayoutInflater layoutInflater, ViewGroup viewGroup) {
                return new BasePatternAdapter.PatternViewHolder(layoutInflater.inflate(R.layout.item_contour_pattern, viewGroup, false));
            }
        }
    }
}
