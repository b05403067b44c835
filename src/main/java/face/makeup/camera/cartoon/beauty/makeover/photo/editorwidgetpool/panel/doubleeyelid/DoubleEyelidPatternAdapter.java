/*
 * Feeds the double-eyelid pattern list: a fixed none row at position 0, followed by a row for each
 * available pattern id. Ids are gathered on the calling thread, rows are built on the database
 * query scheduler, and the list is set back on the main thread. The panel reads the current choice
 * through getSelectedPatternId. Each ViewType constant supplies the row layout for one of the two
 * view types.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.doubleeyelid;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

final class DoubleEyelidPatternAdapter extends
        BasePatternAdapter<DoubleEyelidPatternAdapter.PatternItem, DoubleEyelidPatternAdapter.PatternViewHolder> {

    DoubleEyelidPatternAdapter(@NonNull Fragment fragment, @NonNull RecyclerView view) {
        // All ViewType values are registered with the base adapter, so their ordinals serve as
        // view type ids.
        super(fragment, view, Arrays.asList(ViewType.values()));
        loadPatterns();
    }

    private void loadPatterns() {
        // Default patterns are always listed; collection and premium patterns are appended only
        // when the user is entitled.
        final List<String> patternIds = PanelDataCenter.getPatternIdsByMode(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.DEFAULT);
        if (IAPInfo.getInstance().isEntitled()) {
            patternIds.addAll(PanelDataCenter.getPatternIdsByMode(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION));
            patternIds.addAll(PanelDataCenter.getPatternIdsByMode(BeautyMode.DOUBLE_EYELID, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM));
        }
        List<PatternItem> patternItems;

        // The list starts with just the none item, so that row shows at once while the rest load.
        patternItems = new ArrayList<>();
        patternItems.add(new PatternItem.NonePatternItem());
        setItems(patternItems);

        // Build the pattern items in the background, then show them on the main thread
        final List<PatternItem> finalPatternItems = patternItems;
        // buildPatternItems appends to this same list on the query scheduler. doFinally then
        // applies it on the main thread whether the build succeeded or failed, so after an error
        // the list holds whatever was appended.
        Single.fromCallable(() -> buildPatternItems(patternIds, finalPatternItems))
                .subscribeOn(DatabaseAccessor.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(() -> DoubleEyelidPatternAdapter.this.applyItems(finalPatternItems))
                .subscribe(com.pf.common.rx.RxSubscribers.create());
    }

    /**
     * Ids without pattern data in PanelDataCenter are skipped; the remaining ids keep their order
     * after the none item.
     */
    private static List<PatternItem> buildPatternItems(final List<String> localPatternIds, final List<PatternItem> finalPatternItems) throws Exception {
        for (int i = 0; i < localPatternIds.size(); i++) {
            if (PanelDataCenter.hasPattern(localPatternIds.get(i))) {
                finalPatternItems.add(new PatternItem.SkuPatternItem(new SkuUnit2.Pattern2(SkuManager3.perfectMetadata, localPatternIds.get(i))));
            }
        }
        return finalPatternItems;
    }

    private void applyItems(List<PatternItem> patternItems) throws Exception {
        setItems(patternItems);
    }

    @Nullable
    String getSelectedPatternId() {
        String selectionPatternId = null;
        for (Integer p : getSelectedPositions()) {
            PatternItem item = getItem(p);
            selectionPatternId=item.getGuid();
        }
        return selectionPatternId;
    }


    /**
     * The selected position, or none; the list selects one pattern at a time.
     */
    private List<Integer> getSelectedPositions() {
        return hasSelection() ? java.util.Collections.singletonList(getSelectedPosition()) : java.util.Collections.<Integer>emptyList();
    }

    @Override
    public void onBindViewHolder(PatternViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.setTrigger(getItem(position).getTrigger());
    }

    @Override
    protected int getPatternLayout() {
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public int getItemViewType(int position) {
        // Position 0 is always the none item because loadPatterns adds it first; every other row
        // is a pattern.
        final ViewType viewType = position == 0 ? ViewType.NONE : ViewType.PATTERN;
        return viewType.ordinal();
    }

    static final class PatternViewHolder extends BasePatternAdapter.PatternViewHolder {
        PatternViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The private constructor limits items to the two kinds below: SkuPatternItem wraps a loaded
     * pattern, and NonePatternItem wraps Pattern2.NONE.
     */
    static class PatternItem extends BasePatternAdapter.PatternItem {
        private PatternItem(SkuUnit2.Pattern2 pattern) {
            super(pattern);
        }

        static final class SkuPatternItem extends PatternItem {

            SkuPatternItem(SkuUnit2.Pattern2 pattern) {
                super(pattern);
            }
        }

        static final class NonePatternItem extends PatternItem {
            NonePatternItem() {
                super(SkuUnit2.Pattern2.NONE);
            }
        }
    }

    /**
     * Each constant inflates its own row layout from the parent's context; the inflater argument
     * is not used.
     */
    enum ViewType implements RecyclerAdapter.ViewTypeFactory<PatternViewHolder> {
        NONE {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_color_feature_none, parent, false);
                return new PatternViewHolder(view);
            }
        },

        PATTERN {
            @Override
            public PatternViewHolder createViewHolder(LayoutInflater inflater, ViewGroup parent) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pattern_feature, parent, false);
                return new PatternViewHolder(view);
            }
        };
    }
}
