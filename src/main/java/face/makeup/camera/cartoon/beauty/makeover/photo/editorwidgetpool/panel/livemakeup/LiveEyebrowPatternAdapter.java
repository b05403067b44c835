/*
 * Builds the eyebrow pattern list as views. loadItems looks up each default EYE_BROW pattern name
 * through PanelDataCenter and keeps only patterns that are found and available. getView creates a
 * PatternItemView subclass based on the view type, or reuses convertView. It then loads the
 * thumbnail by name and sets the new badge.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;

import java.util.List;

class LiveEyebrowPatternAdapter extends LiveMakeupItemAdapter2 {
    enum ViewType {
        ORIGINAL,
        PATTERN,
    }

    public LiveEyebrowPatternAdapter(Activity activity) {
        super(activity, BeautyMode.EYE_BROW);
    }

    @Override
    public int getViewTypeCount() {
        // The count covers both enum constants.
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position reports PATTERN, whatever its content.
        return ViewType.PATTERN.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        int viewType = getItemViewType(position);

        if (convertView != null) {
            view = (PatternItemView) convertView;
        } else {
            if (viewType == ViewType.ORIGINAL.ordinal()) {
                view = new OriginalPatternViewHolder(context);
            } else {
                view = new PatternViewHolder(context);
            }
        }

        view.setTag(position);
        ((PatternItemView) view).loadImage(controller, getItemData(position).name);
        ((PatternItemView) view).setNewIconVisible(getItemData(position).isNew);

        return view;
    }

    @Override
    protected void loadItems() {
        List<String> names = getDefaultNames(beautyMode);
        // Names that don't resolve, or that resolve to unavailable patterns, are skipped, so item
        // positions can drift from name indices. For example, names [a, b, c] with b missing give
        // items [a, c], and position 1 is c.
        for (int i = 0; i < names.size(); i++) {
            YMKPrimitiveData.PatternData pattern = PanelDataCenter.getPattern(names.get(i));
            if (pattern != null && pattern.getStatus().isAvailable()) {
                items.add(new PatternItemView.PatternInfo(pattern));
            }
        }
    }

    private static class PatternViewHolder extends PatternItemView {
        public PatternViewHolder(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_pattern;
        }
    }

    /**
     * This holder differs from PatternViewHolder only in the layout it inflates.
     */
    private static class OriginalPatternViewHolder extends PatternItemView {
        public OriginalPatternViewHolder(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eyebrow_original_pattern;
        }
    }
}
