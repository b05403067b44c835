// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.flexibleadapter.b;

import java.util.ArrayList;
import java.util.List;

/** AbstractExpandableItem under the short name that the app's code uses. */
public abstract class b_2<VH extends eu.davidea.a.c, S extends f> extends c<VH> implements d<VH, S> {
    protected boolean mExpanded = false;
    protected List<S> mSubItems;

    @Override
    public boolean p() {
        return mExpanded;
    }

    @Override
    public void c(boolean expanded) {
        mExpanded = expanded;
    }

    @Override
    public int q() {
        return 0;
    }

    @Override
    public List<S> getSubItems() {
        return mSubItems;
    }

    public S getSubItem(int position) {
        return mSubItems != null && position >= 0 && position < mSubItems.size() ? mSubItems.get(position) : null;
    }

    /** addSubItem */
    public b_2 b(S item) {
        if (mSubItems == null) {
            mSubItems = new ArrayList<>();
        }
        mSubItems.add(item);
        return this;
    }
}
