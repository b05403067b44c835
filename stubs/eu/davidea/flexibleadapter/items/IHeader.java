// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.flexibleadapter.items;

/** A section header. */
public interface IHeader<VH extends eu.davidea.viewholders.FlexibleViewHolder> extends IFlexible<VH> {
}
