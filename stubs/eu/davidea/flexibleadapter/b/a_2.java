// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.flexibleadapter.b;

/** AbstractExpandableHeaderItem under the short name that the app's code uses. */
public abstract class a_2<VH extends eu.davidea.a.c, S extends f> extends b_2<VH, S> implements g<VH> {
}
