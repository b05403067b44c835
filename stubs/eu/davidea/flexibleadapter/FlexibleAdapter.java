// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.flexibleadapter;

import android.support.v7.widget.RecyclerView;
import java.util.List;

public class FlexibleAdapter<T extends eu.davidea.flexibleadapter.items.IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public FlexibleAdapter(List<T> items) {}
    public FlexibleAdapter(List<T> items, Object listeners) {}
    @Override public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup p, int t) { return null; }
    @Override public void onBindViewHolder(RecyclerView.ViewHolder h, int p) {}
    @Override public int getItemCount() { return 0; }
}
