// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.flexibleadapter.b;

/** IExpandable under the short name that the app's code uses: p() is isExpanded, c() setExpanded, q() the level. */
public interface d<VH extends eu.davidea.a.c, S extends f> extends eu.davidea.flexibleadapter.items.IExpandable<VH, S>, f<VH> {
    /** isExpanded */
    boolean p();

    /** setExpanded */
    void c(boolean expanded);

    /** getExpansionLevel */
    int q();

    /** addSubItem */
    default d<VH, S> b(S item) {
        java.util.List<S> list = getSubItems();
        if (list != null) {
            list.add(item);
        }
        return this;
    }

    @Override
    default boolean isExpanded() {
        return p();
    }

    @Override
    default void setExpanded(boolean expanded) {
        c(expanded);
    }

    @Override
    default int getExpansionLevel() {
        return q();
    }
}
