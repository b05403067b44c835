// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// the subset that the app calls, on the support library RecyclerView.
package eu.davidea.flexibleadapter.b;

import android.support.v7.widget.RecyclerView;

/** ISectionable under the short name that the app's code uses: d() is getHeader, a(header) setHeader. */
public interface h<VH extends RecyclerView.ViewHolder, T extends g> extends f<VH> {
    /** getHeader */
    T d();

    /** setHeader */
    void a(T header);
}
