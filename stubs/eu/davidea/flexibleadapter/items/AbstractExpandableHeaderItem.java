// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.flexibleadapter.items;

/** An expandable item that is also a section header. */
public abstract class AbstractExpandableHeaderItem<VH extends eu.davidea.viewholders.ExpandableViewHolder, S extends IFlexible>
        extends AbstractExpandableItem<VH, S> implements IHeader<VH> {
}
