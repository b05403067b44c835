// Stand-in for the community module's list helpers.
package com.cyberlink.beautycircle.utility;

import android.support.v7.widget.RecyclerView;

public final class RecyclerViewUtils {
    private RecyclerViewUtils() {
    }

    /** Scrolls the list to the item, if the list has it. */
    public static void scrollToPosition(RecyclerView view, int position) {
        if (view != null && view.getAdapter() != null && position >= 0 && position < view.getAdapter().getItemCount()) {
            view.scrollToPosition(position);
        }
    }
}
