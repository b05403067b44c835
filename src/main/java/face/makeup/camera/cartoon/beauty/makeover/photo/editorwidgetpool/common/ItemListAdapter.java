/*
 * Backs a recycler adapter with a plain list of items. The list is swapped whole through
 * replaceItems or setItems, or emptied through clear, and each call is followed by
 * notifyItemsChanged so the rows rebuild. The list is held by reference, not copied, and
 * removeItem changes that same list. getDataCount reports its size and getItem2 reads it by
 * position.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common;

import android.app.Activity;

import com.pf.common.utility.Log;

import java.util.Collections;
import java.util.List;

public class ItemListAdapter<ITEM extends ItemListAdapter.ListItem, VH extends RecyclerAdapter.TriggerEvent> extends RecyclerAdapter<VH> {
    protected List<? extends ITEM> items;

    public ItemListAdapter(Activity activity, List<? extends RecyclerAdapter.ViewTypeFactory<VH>> createVHFs) {
        this(activity, createVHFs, Collections.emptyList());
    }

    public ItemListAdapter(Activity activity, List<? extends RecyclerAdapter.ViewTypeFactory<VH>> createVHFs, List<? extends ITEM> items) {
        super(activity, createVHFs);
        this.items = items;
    }

    public final void replaceItems(List<? extends ITEM> items) {
        // Replacing a non-empty list only writes a debug warning; the replacement still goes
        // ahead.
        if (!this.items.isEmpty()) {
            Log.d("ListRecyclerViewAdapter", "CAUTION: Reusing Adapter instances is considered a bad practice because it is error prone.\nSupporting of this usage is subject to be removed in near future.");
        }

        this.items = items;
        this.notifyItemsChanged();
    }

    public final void setItems(List<? extends ITEM> items) {
        this.replaceItems(items);
    }

    /** Empties the list, so a later replaceItems starts from nothing; the selection goes too. */
    public final void clear() {
        this.items = Collections.emptyList();
        this.notifyItemsChanged();
    }

    public final ITEM getItem2(int position) {
        // Throws for a position outside the list; the cast to ITEM is unchecked.
        return (ITEM) this.items.get(position);
    }

    @Override
    public final int getDataCount() {
        return this.items.size();
    }

    public final ITEM getCurrentItem() {
        // Call only while a current position exists; -1 would make the list lookup throw.
        return this.getItem2(this.getCurrentPosition());
    }

    public void removeItem(int position) {
        // The list must be modifiable. The empty list from the two-argument constructor, or one
        // set by clear, rejects removal.
        this.items.remove(position);
        this.notifyItemsChanged();
    }

    public interface ListItem {
        /** The view type of the row showing this item; one-type lists keep 0. */
        default int getViewType() {
            return 0;
        }
    }
}
