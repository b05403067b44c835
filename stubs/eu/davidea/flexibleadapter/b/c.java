// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.flexibleadapter.b;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.List;

/**
 * AbstractFlexibleItem under the short name that the app's code uses. Each short method and its long
 * name call each other: an item overrides one of the two.
 */
public abstract class c<VH extends RecyclerView.ViewHolder> extends eu.davidea.flexibleadapter.items.AbstractFlexibleItem<VH>
        implements f<VH> {
    /** getLayoutRes */
    public int a() {
        return getLayoutRes();
    }

    @Override
    public int getLayoutRes() {
        return a();
    }

    /** createViewHolder */
    @SuppressWarnings("unchecked")
    public VH b(View view, FlexibleAdapter adapter) {
        if (adapter instanceof eu.davidea.flexibleadapter.a_2) {
            return b(view, (eu.davidea.flexibleadapter.a_2) adapter);
        }
        return createViewHolder(view, (FlexibleAdapter<IFlexible>) adapter);
    }

    /** createViewHolder, for items whose override takes the short-named adapter */
    @SuppressWarnings("unchecked")
    public VH b(View view, eu.davidea.flexibleadapter.a_2 adapter) {
        return createViewHolder(view, (FlexibleAdapter<IFlexible>) (FlexibleAdapter) adapter);
    }

    @Override
    public VH createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
        return b(view, adapter);
    }

    /** bindViewHolder */
    @SuppressWarnings("unchecked")
    public void a(FlexibleAdapter<f> adapter, VH holder, int position, List<Object> payloads) {
        if (adapter instanceof eu.davidea.flexibleadapter.a_2) {
            a((eu.davidea.flexibleadapter.a_2<f>) adapter, holder, position, payloads);
            return;
        }
        bindViewHolder((FlexibleAdapter) adapter, holder, position, payloads);
    }

    /** bindViewHolder, for items whose override takes the short-named adapter */
    @SuppressWarnings("unchecked")
    public void a(eu.davidea.flexibleadapter.a_2<f> adapter, VH holder, int position, List<Object> payloads) {
        bindViewHolder((FlexibleAdapter) adapter, holder, position, payloads);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, VH holder, int position, List<Object> payloads) {
        a((FlexibleAdapter) adapter, holder, position, payloads);
    }

    /** shouldNotifyChange */
    public boolean a(f newItem) {
        return true;
    }

    @Override
    public boolean shouldNotifyChange(IFlexible newItem) {
        return newItem instanceof f ? a((f) newItem) : true;
    }

    /** getItemViewType */
    public int T_() {
        return getLayoutRes();
    }

    @Override
    public int getItemViewType() {
        return T_();
    }

    /** setSelectable */
    public void d(boolean selectable) {
        setSelectable(selectable);
    }

    /** setDraggable */
    public void e(boolean draggable) {
        setDraggable(draggable);
    }
}
