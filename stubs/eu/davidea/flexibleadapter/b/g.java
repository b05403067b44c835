// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.flexibleadapter.b;

/** IHeader under the short name that the app's code uses. */
public interface g<VH extends eu.davidea.a.d> extends eu.davidea.flexibleadapter.items.IHeader<VH>, f<VH> {
}
