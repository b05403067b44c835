// Adapter for the support library's SnapHelper under the short name that the app's code uses: the short
// methods are SnapHelper's attachToRecyclerView, findSnapView and calculateDistanceToFinalSnap.
package android.support.v7.widget;

import android.view.View;

public abstract class ag extends SnapHelper {
    /** attachToRecyclerView */
    public void a(RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
    }

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        a(recyclerView);
    }

    /** findSnapView */
    public abstract View a(RecyclerView.LayoutManager layoutManager);

    /** calculateDistanceToFinalSnap */
    public abstract int[] a(RecyclerView.LayoutManager layoutManager, View targetView);

    /** findTargetSnapPosition: no fling snapping unless a subclass gives one. */
    public int a(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        return RecyclerView.NO_POSITION;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        return a(layoutManager);
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        return a(layoutManager, targetView);
    }

    @Override
    public int findTargetSnapPosition(RecyclerView.LayoutManager layoutManager, int velocityX, int velocityY) {
        return a(layoutManager, velocityX, velocityY);
    }
}
