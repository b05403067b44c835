package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Base RecyclerView adapter of the widget pool. Each view type is built by the factory at the
 * same index in the list given to the constructor (an enum's ordinal is its view type). A tap on
 * an item view is handed to the trigger listener registered for the item's view type, or to the
 * adapter-wide listener when that view type has none. The adapter also keeps one selected
 * position (-1 for none), which bound holders show as their selected state.
 */
public abstract class RecyclerAdapter<VH extends ItemTrigger.TriggerEvent> extends RecyclerView.Adapter<VH> implements SelectableAdapter {
    public static final int NO_POSITION = -1;

    private final Activity activity;
    private final List<? extends ViewTypeFactory<VH>> factories;
    private final SparseArray<TriggerListener> viewTypeListeners = new SparseArray<>();
    private TriggerListener triggerListener = TriggerListener.NO_OP;
    private int selectedPosition = NO_POSITION;

    public RecyclerAdapter(Activity activity, List<? extends ViewTypeFactory<VH>> factories) {
        this.activity = activity;
        this.factories = factories == null ? new ArrayList<ViewTypeFactory<VH>>() : factories;
    }

    public final Activity getActivity() {
        return this.activity;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final VH holder = this.factories.get(viewType).createViewHolder(inflater, parent);
        holder.itemView.setOnClickListener(holder.wrapClickListener(v -> {
            if (!holder.onItemClick()) {
                this.dispatchTrigger(holder);
            }
        }));
        holder.itemView.setOnLongClickListener(v -> holder.getAdapterPosition() != NO_POSITION && holder.onItemLongClick());
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        holder.itemView.setSelected(position == this.selectedPosition);
    }

    /**
     * The number of data items. Subclasses holding a list return its size; getItemCount follows
     * it.
     */
    public int getDataCount() {
        return 0;
    }

    @Override
    public int getItemCount() {
        return this.getDataCount();
    }

    /**
     * Hands a tap on the holder to the listener of its view type, else to the adapter-wide one.
     * Taps on holders no longer bound to a position are dropped.
     */
    protected boolean dispatchTrigger(VH holder) {
        if (holder.getAdapterPosition() == NO_POSITION) {
            return false;
        }
        TriggerListener listener = this.viewTypeListeners.get(holder.getItemViewType());
        if (listener == null) {
            listener = this.triggerListener;
        }
        return listener.onTrigger(holder);
    }

    // ---- trigger listeners ----------------------------------------------------------------

    public void setTriggerListener(TriggerListener listener) {
        this.triggerListener = wrap(listener);
    }

    public void setTriggerListener(int viewType, TriggerListener listener) {
        this.viewTypeListeners.put(viewType, wrap(listener));
    }

    public final void setOnTriggerListener(TriggerListener listener) {
        this.setTriggerListener(listener);
    }

    public final void setOnTriggerListener(int viewType, TriggerListener listener) {
        this.setTriggerListener(viewType, listener);
    }

    public final void setOnItemTriggerListener(TriggerListener listener) {
        this.setTriggerListener(listener);
    }

    public final void setOnItemTriggerListener(int viewType, TriggerListener listener) {
        this.setTriggerListener(viewType, listener);
    }

    public final void registerTrigger(int viewType, TriggerListener listener) {
        this.setTriggerListener(viewType, listener);
    }

    public final void setTriggerHandler(int viewType, TriggerListener listener) {
        this.setTriggerListener(viewType, listener);
    }

    public final void addViewTypeListener(int viewType, TriggerListener listener) {
        this.setTriggerListener(viewType, listener);
    }

    public final void setViewTypeTriggerListener(int viewType, TriggerListener listener) {
        this.setTriggerListener(viewType, listener);
    }

    public final void setViewTypeClickListener(int viewType, TriggerListener listener) {
        this.setTriggerListener(viewType, listener);
    }

    /**
     * Null becomes NO_OP, so a stored listener is never null.
     */
    public static TriggerListener wrap(TriggerListener listener) {
        return listener == null ? TriggerListener.NO_OP : listener;
    }

    /**
     * True when the listener is one of the candidates (null candidates stand for NO_OP).
     */
    public static boolean anyEquals(TriggerListener listener, TriggerListener... candidates) {
        for (TriggerListener candidate : candidates) {
            if (wrap(candidate) == wrap(listener)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Hands the event to each listener in turn (null stands for NO_OP); true once one handles it.
     */
    public static boolean anyEquals(TriggerEvent event, TriggerListener... listeners) {
        for (TriggerListener listener : listeners) {
            if (wrap(listener).onTrigger(event)) {
                return true;
            }
        }
        return false;
    }

    // ---- selection -------------------------------------------------------------------------

    public int itemCount() {
        return this.getItemCount();
    }

    public boolean isValidPosition(int position) {
        return position >= 0 && position < this.getItemCount();
    }

    public int getSelectedPosition() {
        return this.selectedPosition;
    }

    public final int getCurrentPosition() {
        return this.getSelectedPosition();
    }

    public final int selectedPosition() {
        return this.getSelectedPosition();
    }

    public boolean hasSelection() {
        return this.isValidPosition(this.getSelectedPosition());
    }

    /**
     * Moves the selection and rebinds the old and new rows. An invalid position clears it.
     */
    public void setSelectedPosition(int position) {
        int old = this.selectedPosition;
        this.selectedPosition = this.isValidPosition(position) ? position : NO_POSITION;
        if (old != this.selectedPosition) {
            if (this.isValidPosition(old)) {
                this.notifyItemChanged(old);
            }
            if (this.selectedPosition != NO_POSITION) {
                this.notifyItemChanged(this.selectedPosition);
            }
        }
    }

    public void clearSelection() {
        this.setSelectedPosition(NO_POSITION);
    }

    public final void selectPosition(int position) {
        this.setSelectedPosition(position);
    }

    public final void select(int position) {
        this.setSelectedPosition(position);
    }

    /**
     * Whether the listener does nothing (none set, or the no-op one).
     */
    public static boolean isNoOp(TriggerListener listener) {
        return listener == null || listener == TriggerListener.NO_OP;
    }

    /**
     * The listener, or the no-op one in place of null.
     */
    public static TriggerListener orNone(TriggerListener listener) {
        return listener != null ? listener : TriggerListener.NO_OP;
    }

    /**
     * Rebinds everything after the data changed. A selection beyond the new end is dropped.
     */
    public final void notifyItemsChanged() {
        if (this.selectedPosition >= this.getItemCount()) {
            this.selectedPosition = NO_POSITION;
        }
        this.notifyDataSetChanged();
    }

    /**
     * Rebinds one row; positions outside the list are ignored.
     */
    public final void refreshItem(int position) {
        if (this.isValidPosition(position)) {
            this.notifyItemChanged(position);
        }
    }

    // ---- nested types ----------------------------------------------------------------------

    /**
     * Builds the holder of one view type.
     */
    public interface ViewTypeFactory<VH extends RecyclerView.ViewHolder> {
        VH createViewHolder(LayoutInflater inflater, ViewGroup parent);
    }

    /**
     * A view type factory under its other name.
     */
    public interface Factory<VH extends RecyclerView.ViewHolder> extends ViewTypeFactory<VH> {
    }

    /**
     * A listener that takes the tapped item as an ItemHolder.
     */
    public interface OnTriggerListener extends TriggerListener {
        boolean onTrigger(@NonNull ItemHolder item);

        @Override
        default boolean onTrigger(TriggerEvent event) {
            return this.onTrigger(new ItemHolder(event));
        }
    }

    /**
     * The tapped item as seen by an OnTriggerListener: its holder and position.
     */
    public static final class ItemHolder {
        private final TriggerEvent holder;

        ItemHolder(TriggerEvent holder) {
            this.holder = holder;
        }

        public TriggerEvent getHolder() {
            return this.holder;
        }

        public int getItemPosition() {
            return this.holder.getItemPosition();
        }
    }

    /**
     * Holder base under its other name.
     */
    public static class ViewHolder extends TriggerEvent {
        public ViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Holder of the adapters that show a selectable item.
     */
    public static class BaseViewHolder extends TriggerEvent {
        private final boolean postDelayVisible;

        public BaseViewHolder(View itemView) {
            this(itemView, false);
        }

        /**
         * With postDelayVisible the item view stays invisible until the frame after it is bound,
         * so a row never shows stale content while the list lays out.
         */
        public BaseViewHolder(View itemView, boolean postDelayVisible) {
            super(itemView);
            this.postDelayVisible = postDelayVisible;
        }

        final void showAfterLayout() {
            if (this.postDelayVisible) {
                this.itemView.setVisibility(View.INVISIBLE);
                this.itemView.post(() -> this.itemView.setVisibility(View.VISIBLE));
            }
        }
    }
}
