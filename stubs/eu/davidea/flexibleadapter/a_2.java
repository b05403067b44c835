// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.flexibleadapter;

import java.util.List;

public class a_2<T extends eu.davidea.flexibleadapter.items.IFlexible> extends FlexibleAdapter<T> {
    public a_2(List<T> items) { super(items); }
    public a_2(List<T> items, Object listeners) { super(items, listeners); }
}
