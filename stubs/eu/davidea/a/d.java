// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.a;

import android.animation.Animator;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

/** FlexibleViewHolder under the short name that the app's code uses; u is its adapter. */
public abstract class d extends eu.davidea.viewholders.FlexibleViewHolder {
    protected final FlexibleAdapter u;

    public d(View view, FlexibleAdapter adapter) {
        this(view, adapter, false);
    }

    public d(View view, FlexibleAdapter adapter, boolean stickyHeader) {
        super(view, adapter, stickyHeader);
        this.u = adapter;
    }

    /** scrollAnimators */
    public void a(List<Animator> animators, int position, boolean isForward) {
    }

    @Override
    public void scrollAnimators(List<Animator> animators, int position, boolean isForward) {
        a(animators, position, isForward);
    }
}
