/*
 * Backs the eye-colour lens strip. Position 0 is the original, no-lens row using the no-colour
 * layout, and every later position is an editable pattern tile. Items load as in the eyebrow
 * pattern adapter: loadItems builds them off the main thread with defaultItem at the front, then
 * replaces them into the adapter when the Single ends. Callers can then ask for the selected
 * item's GUID through bindInplaceDownload, whether a lens's masks carry colours through
 * hasColorAt, and the first pattern row through findPatternPosition.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyecolor;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultTextureAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

final class EyeColorPatternAdapter extends DefaultTextureAdapter {

    EyeColorPatternAdapter(Fragment owner, RecyclerView list) {
        super(owner, list, Arrays.asList(ViewType.values()));
    }

    @Override
    protected BasePatternAdapter.PatternItem createDefaultItem(SkuUnit2.Pattern2 pattern) {
        return createItem(pattern);
    }

    String bindInplaceDownload() {
        String sku = null;
        // The set holds at most one position, so the result is the selected item's GUID. It is
        // null when nothing is selected, and the default item's GUID when position 0 is selected.
        for (Integer position : getSelectedPositions()) {
            final PatternItem item = (PatternItem) getItem2(position);
            sku = item.getGuid();
        }
        return sku;
    }

    /**
     * The selected positions: the one selected item, or none.
     */
    private java.util.Set<Integer> getSelectedPositions() {
        return hasSelection() ? java.util.Collections.singleton(getSelectedPosition()) : java.util.Collections.<Integer>emptySet();
    }

    @Override
    public void onBindViewHolder(BasePatternAdapter.PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        BasePatternAdapter.PatternItem item = (BasePatternAdapter.PatternItem) getItem2(position);
        // Casts only to the base item type, so the trigger is attached to every row, the original
        // one included.
        holder.setTrigger(item.getTrigger());
    }

    @Override
    protected int getPatternLayout() {
        // Returns a view-type id (the PATTERN ordinal, 1), not a layout resource.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Decided by position alone, so row 0 is ORIGINAL even before items load and whatever item
        // sits there.
        final ViewType viewType = position == 0 ? ViewType.ORIGINAL : ViewType.PATTERN;
        return viewType.ordinal();
    }

    /** Whether the lens at the position carries colours of its own (its masks' colours); the original (0) carries none. */
    boolean hasColorAt(int position) {
        // Position 0 is the original, and out-of-range positions return false instead of throwing:
        // with 5 items, position 5 gives false.
        if (position <= 0 || position >= getDataCount()) {
            return false;
        }
        // Colours are looked up by the pattern data's id. The loop returns true at the first mask
        // whose colour list is non-empty, and false when there are no masks or all their lists are
        // empty.
        final PanelDataCenter.MaskColorList masks = PanelDataCenter.getMaskColors(((PatternItem) getItem2(position)).getData().getId());
        for (int i = 0; i < masks.getMaskCount(); i++) {
            if (!masks.getColorsAt(i).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only position 0 is ORIGINAL, so this returns 1 whenever there are at least two items. It
     * returns 0 when there is one item or none, because the loop either hits ORIGINAL at 0 or
     * never runs.
     */
    int findPatternPosition() {
        for (int i = 0; i < getDataCount(); i++) {
            final int type = getItemViewType(i);
            if (type == ViewType.PATTERN.ordinal()) {
                return i;
            }
        }
        return 0;
    }

    final Single<List<PatternItem>> loadItems(List<SkuUnit2.Pattern2> units) {
        List items = new ArrayList<>();
        // The Single is cold, and doFinally submits the shared list after success, error or
        // disposal, so a partly built list can be shown.
        return Single.fromCallable(() -> collectItems(items, units))
                .subscribeOn(DatabaseAccessor.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> submitItems(items));
    }

    private List<PatternItem> collectItems(List items, List<SkuUnit2.Pattern2> units) throws Exception {
        // The default entry goes first to match the ORIGINAL row that getItemViewType gives to
        // position 0.
        items.add(defaultItem);
        for (SkuUnit2.Pattern2 unit : units) {
            items.add(createItem(unit));
        }
        return items;
    }

    private void submitItems(List items) throws Exception {
        replaceItems(items);
    }

    protected PatternItem createItem(SkuUnit2.Pattern2 pattern) {
        return new PatternItem(pattern);
    }


    static class PatternItem extends BasePatternAdapter.PatternItem {
        PatternItem(SkuUnit2.Pattern2 pattern) {
            super(pattern);
        }
    }

    /**
     * Order fixes the ids: ORIGINAL is 0 and PATTERN is 1, each indexing the factory list passed
     * to the base constructor.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<BaseViewHolder> {
        ORIGINAL(){
            @Override
            public BaseViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_color_feature_none, parent, false);
                return new BaseViewHolder.OriginalViewHolder(view);
            }
        },
        PATTERN(){
            @Override
            public BaseViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_pattern_eye_color_pattern_edit, parent, false);
                return new BaseViewHolder.PatternViewHolder(view);
            }
        };
    }

    /**
     * The two nested subclasses only pass the view through, so the rows are told apart by holder
     * class and by layout.
     */
    static class BaseViewHolder extends BasePatternAdapter.PatternViewHolder {
        BaseViewHolder(View itemView) {
            super(itemView);
        }

        private static final class OriginalViewHolder extends BaseViewHolder {
            OriginalViewHolder(View itemView) {
                super(itemView);
            }
        }

        private static final class PatternViewHolder extends BaseViewHolder {
            PatternViewHolder(View itemView) {
                super(itemView);
            }
        }
    }
}
