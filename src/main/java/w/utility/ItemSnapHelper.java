package w.utility;

import android.support.v7.widget.LinearSnapHelper;

/**
 * Snaps a scrolled list so that one item stops in the middle. Attach with
 * attachToRecyclerView(list); attaching null detaches it.
 */
public class ItemSnapHelper extends LinearSnapHelper {
}
