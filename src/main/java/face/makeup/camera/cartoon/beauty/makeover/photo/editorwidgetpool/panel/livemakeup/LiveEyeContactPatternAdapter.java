/*
 * Builds the eye-contact pattern list as views. loadItems puts one shared "none" entry first and
 * then adds the base items. getItemViewType maps position 0 to NULL and every other position to
 * PATTERN. getView creates the matching PatternItemView subclass when no view can be reused. It
 * then loads the thumbnail by item name and sets the new badge.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

public class LiveEyeContactPatternAdapter extends LiveMakeupItemAdapter2 {
    enum ViewType {
        NULL,
        PATTERN,
    }

    public LiveEyeContactPatternAdapter(Activity activity, BeautyMode beautyMode) {
        super(activity, beautyMode);
    }

    @Override
    protected void loadItems() {
        // The none entry is added before super.loadItems so it lands at position 0, which is the
        // position getItemViewType treats as NULL.
        items.add(NullPatternViewHolder.nullItemInfo);
        super.loadItems();
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the list keep recycled "none" cells and pattern cells apart.
        return ViewType.values().length;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? ViewType.NULL.ordinal() : ViewType.PATTERN.ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        int viewType = getItemViewType(position);

        if (convertView != null) {
            // A reused view is passed back for the same view type, so it already has the right
            // layout and only its data is refreshed below.
            view = (PatternItemView) convertView;
        } else {
            if (viewType == ViewType.NULL.ordinal()) {
                view = new NullPatternViewHolder(context);
            } else {
                view = new PatternViewHolder(context);
            }
        }

        // The tag holds the current position and is overwritten each time the view is reused.
        view.setTag(position);
        ((PatternItemView) view).loadImage(controller, getItemData(position).name);
        ((PatternItemView) view).setNewIconVisible(getItemData(position).isNew);

        return view;
    }

    private static class PatternViewHolder extends PatternItemView {
        public PatternViewHolder(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eye_contact_pattern;
        }
    }

    private static class NullPatternViewHolder extends PatternItemView {
        /**
         * One PatternInfo built from PatternData.NONE is shared by every adapter instance.
         */
        public final static PatternInfo nullItemInfo;
        static
        {
            final YMKPrimitiveData.PatternData patternData = YMKPrimitiveData.PatternData.NONE;
            nullItemInfo = new PatternItemView.PatternInfo(patternData);
        }

        public NullPatternViewHolder(Context context) {
            super(context);
        }

        @Override
        protected int getLayoutId() {
            return R.layout.item_live_eye_contact_null_pattern;
        }
    }
}
