package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

/**
 * A horizontal strip of a live makeup panel's items, built from a list adapter. Tapping an item
 * selects it and tells the listener. For pattern strips, each item's pattern is read back as an
 * EffectFilterListener (its pattern id).
 */
public class BasePanel extends HorizontalScrollView {
    private final LinearLayout row;
    private BaseLivePatternAdapter adapter;
    private OnItemSelectedListener listener;

    public BasePanel(Context context) {
        super(context);
        this.setHorizontalScrollBarEnabled(false);
        this.row = new LinearLayout(context);
        this.row.setOrientation(LinearLayout.HORIZONTAL);
        this.addView(this.row);
    }

    public void setAdapter(BaseLivePatternAdapter adapter) {
        this.adapter = adapter;
        this.rebuild();
    }

    public BaseLivePatternAdapter getAdapter() {
        return this.adapter;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Rebuilds the item views from the adapter (e.g. after its data changed).
     */
    public void rebuild() {
        this.row.removeAllViews();
        if (this.adapter == null) {
            return;
        }
        for (int i = 0; i < this.adapter.getCount(); ++i) {
            final int position = i;
            View item = this.adapter.getView(i, null, this.row);
            item.setOnClickListener(v -> this.select(position, true));
            this.row.addView(item);
        }
    }

    public int getCount() {
        return this.adapter == null ? 0 : this.adapter.getCount();
    }

    public int getSelectedPosition() {
        return this.adapter == null ? -1 : this.adapter.getSelectedPosition();
    }

    public final int getSelectedIndex() {
        return this.getSelectedPosition();
    }

    /**
     * Selects the item; from a tap, the listener is told.
     */
    public void select(int position, boolean fromUser) {
        if (this.adapter == null) {
            return;
        }
        this.adapter.setSelectedPosition(position);
        for (int i = 0; i < this.row.getChildCount(); ++i) {
            this.row.getChildAt(i).setSelected(i == position);
        }
        if (fromUser && this.listener != null) {
            this.listener.onItemSelected(position, this);
        }
    }

    /**
     * The adapter's item at this position, or null.
     */
    public Object getItemAt(int position) {
        return this.adapter != null && position >= 0 && position < this.adapter.getCount() ? this.adapter.getItem(position) : null;
    }

    /**
     * The pattern item at this position, or null when it is not one.
     */
    public PatternItemView.PatternInfo getItem(int position) {
        Object item = this.getItemAt(position);
        return item instanceof PatternItemView.PatternInfo ? (PatternItemView.PatternInfo) item : null;
    }

    /**
     * The pattern of the item at this position as a filter, or null when there is none.
     */
    public EffectFilterListener getFilterListener(int position) {
        PatternItemView.PatternInfo info = this.getItem(position);
        return info == null ? null : new EffectFilterListener(info.key);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int position, BasePanel panel);
    }

    /**
     * The pattern an effect is filtered with.
     */
    public static final class EffectFilterListener {
        public final String patternId;

        public EffectFilterListener(String patternId) {
            this.patternId = patternId;
        }
    }
}
