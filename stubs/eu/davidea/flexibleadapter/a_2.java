// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.flexibleadapter;

import android.view.View;

import java.util.List;

/** FlexibleAdapter under the short name that the app's code uses, with its listener types. */
public class a_2<T extends eu.davidea.flexibleadapter.items.IFlexible> extends FlexibleAdapter<T> {
    public a_2(List<T> items) {
        super(items);
    }

    public a_2(List<T> items, Object listeners) {
        super(items, listeners);
    }

    /** EndlessScrollListener */
    public interface c {
        /** noMoreLoad */
        void a(int newItemsSize);

        /** onLoadMore */
        void a(int lastPosition, int currentPage);
    }

    /** OnItemClickListener */
    public interface j {
        boolean a(View view, int position);
    }
}
