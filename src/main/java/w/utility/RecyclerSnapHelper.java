package w.utility;

import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;

/**
 * Snaps a list one page (item) at a time, like a pager.
 */
public class RecyclerSnapHelper extends PagerSnapHelper {
    /**
     * Attaches to the list; null detaches from the list attached before.
     */
    public void attachTo(final RecyclerView recyclerView) {
        attachToRecyclerView(recyclerView);
    }
}
