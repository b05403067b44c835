// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.flexibleadapter.items;

import java.util.List;

/** An item with sub items that the adapter shows below it while it is expanded. */
public interface IExpandable<VH extends eu.davidea.viewholders.ExpandableViewHolder, S extends IFlexible>
        extends IFlexible<VH> {
    boolean isExpanded();

    void setExpanded(boolean expanded);

    int getExpansionLevel();

    List<S> getSubItems();
}
