package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.content.Context;
import android.widget.BaseAdapter;

/**
 * List adapter of the live makeup swatch and pattern strips, with one selected position (-1 for
 * none); views read it when they are built to show themselves checked.
 */
public abstract class SelectableAdapter extends BaseAdapter implements BaseLivePatternAdapter {
    public static final int NO_SELECTION = -1;

    protected final Context context;
    private int selectedPosition = NO_SELECTION;

    protected SelectableAdapter(Context context) {
        this.context = context;
    }

    @Override
    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public final int getSelectedIndex() {
        return this.getSelectedPosition();
    }

    public boolean isSelected(int position) {
        return position != NO_SELECTION && position == this.selectedPosition;
    }

    /**
     * Selects the position (an out-of-range one clears the selection) and redraws the list.
     */
    @Override
    public void setSelectedPosition(int position) {
        int next = position >= 0 && position < this.getCount() ? position : NO_SELECTION;
        if (next != this.selectedPosition) {
            this.selectedPosition = next;
            this.notifyDataSetChanged();
        }
    }

    public final void setSelectedIndex(int position) {
        this.setSelectedPosition(position);
    }

    public void clearSelection() {
        this.setSelectedPosition(NO_SELECTION);
    }
}
