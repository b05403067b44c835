/*
 * Adapter for the face paint pattern list: position 0 holds the default item, followed by one item
 * for each FACE_ART look id that has a pattern. It keeps a multi-selection of positions in
 * insertion order and overrides the base single selection, so getSelectedPosition returns the
 * first selected. Bound rows are marked activated when selected. A separate set of pattern id
 * strings is filled through addSelected and exposed by bindInplaceDownload. getPatternNames turns
 * the selected positions into guids.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facepaint;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.DefaultTextureAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

final class FacePaintPatternAdapter extends DefaultTextureAdapter<BasePatternAdapter.PatternItem, FacePaintPatternAdapter.PatternViewHolder> {
    /**
     * Pattern ids kept apart from selectedPositions; no code here links the two sets.
     */
    private final Set<String> selectedPatterns = new HashSet<String>();
    /**
     * The selected adapter positions, in the order they were selected. Up to three patterns and
     * the default item at 0 can be selected; the single selection of the base adapter follows the
     * first of them.
     */
    private final Set<Integer> selectedPositions = new java.util.LinkedHashSet<Integer>();

    public FacePaintPatternAdapter(Fragment fragment, RecyclerView recyclerView) {
        super(fragment, recyclerView, Arrays.asList(ViewType.values()));
        loadPatterns();
    }

    Set<String> bindInplaceDownload() {
        // Returns the live set rather than a copy, so callers see later changes and can change it.
        return selectedPatterns;
    }

    void clearSelected(){
        selectedPatterns.clear();
    }

    void addSelected(String id){
        selectedPatterns.add(id);
    }

    /**
     * A copy of the selected positions, so later changes to the selection are not seen through it.
     */
    Set<Integer> getSelectedPositions() {
        return new java.util.LinkedHashSet<Integer>(selectedPositions);
    }

    void setSelectedPositions(Set<Integer> positions) {
        // Re-adding through addSelectedPosition drops invalid positions and collapses duplicates.
        // The input's iteration order becomes the selection order.
        selectedPositions.clear();
        for (Integer position : positions) {
            addSelectedPosition(position);
        }
        // A full refresh also redraws rows that lost their selection, since the clear above
        // notifies nothing.
        notifyDataSetChanged();
    }

    boolean isSelectedPosition(int position) {
        return selectedPositions.contains(position);
    }

    /**
     * Positions outside the list are ignored.
     */
    void addSelectedPosition(int position) {
        // Notifies only when the position is valid and newly added, so a repeated position does
        // nothing.
        if (isValidPosition(position) && selectedPositions.add(position)) {
            notifyItemChanged(position);
        }
    }

    void removeSelectedPosition(int position) {
        // Redraws the row only if it was actually selected.
        if (selectedPositions.remove(position)) {
            notifyItemChanged(position);
        }
    }

    int getSelectedCount() {
        return selectedPositions.size();
    }

    void clearSelectedPositions() {
        // Skips the full refresh when nothing was selected.
        if (!selectedPositions.isEmpty()) {
            selectedPositions.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Makes position the only selected one; an invalid position clears the selection.
     */
    @Override
    public void setSelectedPosition(int position) {
        selectedPositions.clear();
        // An invalid position adds nothing, so the selection ends empty.
        addSelectedPosition(position);
        // The base adapter gets the same position, so its single selection matches.
        super.setSelectedPosition(position);
        // Redraws every row, since clear() notified none of the rows that were deselected.
        notifyDataSetChanged();
    }

    /**
     * The first selected position, or NO_POSITION.
     */
    @Override
    public int getSelectedPosition() {
        // Insertion order decides: selecting 3 and then 1 returns 3.
        return selectedPositions.isEmpty() ? NO_POSITION : selectedPositions.iterator().next();
    }

    public void loadPatterns() {
        final List<BasePatternAdapter.PatternItem> items = new ArrayList<BasePatternAdapter.PatternItem>();
        // The default item comes first, so pattern items start at position 1.
        items.add(defaultItem);

        List<String> patternIdsForMode = PanelDataCenter.getLookIdsForMode(BeautyMode.FACE_ART, true);
        for (int i = 0; i < patternIdsForMode.size(); i++) {
            // Look ids without a pattern are skipped. For example, ids a, b, c with b lacking a
            // pattern give items default, a, c, with c at position 2.
            if (PanelDataCenter.hasPattern(patternIdsForMode.get(i))) {
                items.add(new BasePatternAdapter.PatternItem(new SkuUnit2.Pattern2(SkuManager3.perfectMetadata, patternIdsForMode.get(i))));
            }
        }


        setItems(items);
    }

    public List<String> getPatternNames(){
        List<String> selectIds = new ArrayList<String>();
        // Iterates a copy in selection order; items with an empty guid are left out of the result.
        for (Integer selectId:getSelectedPositions()) {
            if(!TextUtils.isEmpty(getItem(selectId).getGuid())){
                selectIds.add(getItem(selectId).getGuid());
            }
        }

        return selectIds;
    }

    @Override
    protected BasePatternAdapter.PatternItem createDefaultItem(SkuUnit2.Pattern2 pattern) {
        return new BasePatternAdapter.PatternItem(pattern);
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Marks whether the row belongs to the multi-selection, which may hold several rows at
        // once.
        holder.itemView.setActivated(isSelectedPosition(position));
        holder.setTrigger(getItem(position).getTrigger());
    }

    @Override
    protected int getPatternLayout() {
        // Returns a view type ordinal, which matches getItemViewType for non-default rows.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Each ordinal equals the type's index in the list given to the superclass, since that
        // list was built from ViewType.values().
        return (isDefaultAt(position) ? ViewType.NONE : ViewType.PATTERN).ordinal();
    }

    static class PatternViewHolder extends BasePatternAdapter.PatternViewHolder {
        public PatternViewHolder(View itemView) {
            super(itemView);
        }
    }

    enum ViewType implements RecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PatternViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                // Inflates with the parent's context and does not attach, because RecyclerView
                // attaches item views itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new PatternViewHolder(view);
            }
        },
        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                return createHolder(inflater, parent);
            }

            public PatternViewHolder createHolder(LayoutInflater inflater, ViewGroup parent) {
                // Pattern rows use the thumbnail layout, while the default row above uses the
                // "none" layout.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_thumbnail_face_paint, parent, false);
                return new PatternViewHolder(view);
            }
        }
    }
}
