/*
 * Each call to getVisibleItemPositions reports the adapter positions that have come on screen
 * since the previous call. A BitSet stores the last seen state of each position. For example, if
 * items 0 to 3 are shown first and 2 to 5 later, the calls return [0, 1, 2, 3] and then [4, 5].
 * Items 0 and 1 would be reported again if they come back, and clearVisibleItems makes every shown
 * item count as new.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.support.v7.widget.RecyclerView;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;

public class VisibleItemTracker {
    private final RecyclerView recyclerView;
    private final BitSet visibleItems = new BitSet();

    public VisibleItemTracker(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public final void clearVisibleItems() {
        visibleItems.clear();
    }

    public final Collection<Integer> getVisibleItemPositions() {
        Collection<Integer> visibleItemPositions = new ArrayList<>();
        if (this.recyclerView.getAdapter() == null) {
            return visibleItemPositions;
        }
        int count = this.recyclerView.getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            // A position counts only when it was not marked at the last call and is shown now.
            if (!this.visibleItems.get(i) && RecyclerViewUtils.isItemShown(this.recyclerView, i)) {
                visibleItemPositions.add(i);
            }
            // Records the current state, so items that scroll away are cleared and can be reported
            // again.
            this.visibleItems.set(i, RecyclerViewUtils.isItemShown(this.recyclerView, i));
        }
        StringBuilder log = new StringBuilder();
        for (Integer i2 : visibleItemPositions) {
            log.append(i2);
            log.append(", ");
        }
        return visibleItemPositions;
    }
}
