// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.a;

import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

/** ExpandableViewHolder under the short name that the app's code uses. */
public abstract class c extends eu.davidea.viewholders.ExpandableViewHolder {
    public c(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    public c(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
    }

    /** isViewExpandableOnClick */
    protected boolean W_() {
        return true;
    }

    /** isViewCollapsibleOnClick */
    protected boolean z() {
        return true;
    }

    /** isViewCollapsibleOnLongClick */
    protected boolean A() {
        return true;
    }

    @Override
    protected final boolean isViewExpandableOnClick() {
        return W_();
    }

    @Override
    protected final boolean isViewCollapsibleOnClick() {
        return z();
    }

    @Override
    protected final boolean isViewCollapsibleOnLongClick() {
        return A();
    }
}
