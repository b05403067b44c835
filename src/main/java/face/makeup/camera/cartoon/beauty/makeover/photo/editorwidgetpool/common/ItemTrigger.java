package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * The tap contract of the widget pool's adapters: the holder that was tapped (TriggerEvent) and
 * the listener that gets it (TriggerListener). RecyclerAdapter implements this, so the two types
 * are also reached as RecyclerAdapter.TriggerEvent and RecyclerAdapter.TriggerListener.
 */
public interface ItemTrigger {
    /**
     * Gets a tap on an item; the holder tells which item.
     */
    interface TriggerListener {
        TriggerListener NO_OP = event -> false;

        boolean onTrigger(TriggerEvent event);
    }

    /**
     * The view holder of the widget pool's adapters. Passed to trigger listeners on a tap, so
     * they can ask which position was tapped.
     */
    class TriggerEvent extends RecyclerView.ViewHolder {
        public TriggerEvent(View itemView) {
            super(itemView);
        }

        /**
         * The view with this id inside the item, or null.
         */
        @SuppressWarnings("unchecked")
        public final <V extends View> V findView(int id) {
            return (V) this.itemView.findViewById(id);
        }

        public final <V extends View> V findChildView(int id) {
            return this.findView(id);
        }

        /**
         * The adapter position of this holder, or -1 when it is not bound.
         */
        public final int getItemPosition() {
            return this.getAdapterPosition();
        }

        public final int getBoundPosition() {
            return this.getAdapterPosition();
        }

        public final int getItemIndex() {
            return this.getAdapterPosition();
        }

        public Activity getActivity() {
            android.content.Context context = this.itemView.getContext();
            while (context instanceof android.content.ContextWrapper) {
                if (context instanceof Activity) {
                    return (Activity) context;
                }
                context = ((android.content.ContextWrapper) context).getBaseContext();
            }
            return null;
        }

        public void setContentDescription(CharSequence description) {
            this.itemView.setContentDescription(description);
        }

        /**
         * Lets the holder handle a tap itself before the adapter's listeners; true when handled.
         */
        protected boolean onItemClick() {
            return false;
        }

        /**
         * Lets the holder handle a long press; false leaves it to the view's default handling.
         */
        protected boolean onItemLongClick() {
            return false;
        }

        /**
         * Drops clicks that arrive while the holder is not bound to a position.
         */
        protected final View.OnClickListener wrapClickListener(final View.OnClickListener listener) {
            return v -> {
                if (this.getAdapterPosition() != RecyclerView.NO_POSITION && listener != null) {
                    listener.onClick(v);
                }
            };
        }
    }

}
