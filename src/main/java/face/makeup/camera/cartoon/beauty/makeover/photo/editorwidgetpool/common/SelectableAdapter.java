package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.view.View;

/**
 * An adapter with one selected position whose item taps go to trigger listeners. Every
 * RecyclerAdapter is one.
 */
public interface SelectableAdapter extends TriggerableAdapter {
    int itemCount();

    int getSelectedPosition();

    void setSelectedPosition(int position);

    void clearSelection();

    /**
     * Positions a fling never lands on (dividers, the "none" item); none unless the adapter says.
     */
    default java.util.Set<Integer> getSkipPositions() {
        return java.util.Collections.emptySet();
    }

    default boolean hasSkipPositions() {
        return !this.getSkipPositions().isEmpty();
    }

    /**
     * A tap listener; the holder tells which item was tapped.
     */
    interface OnItemClickListener extends TriggerListener {
    }

    /**
     * Holder of a selectable item.
     */
    class ItemViewHolder extends TriggerEvent {
        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
