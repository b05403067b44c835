/*
 * Snaps a RecyclerView so that the child nearest a chosen pixel position, targetCenter, lands
 * there, rather than centring it in the view. findSnapView picks that child and
 * calculateDistanceToFinalSnap measures how far its centre is from targetCenter, both along the
 * scrolling axis. snapToPosition adds a programmatic path: jump to the item, then once its view
 * exists, smooth-scroll it onto the target. attachToRecyclerView must have run before
 * snapToPosition, which otherwise only logs and returns.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.acne;

import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.LinearSnapHelper;
import android.view.View;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

public class FinalViewSnapHelper extends LinearSnapHelper {

    private OrientationHelper horizontalHelper;
    private OrientationHelper verticalHelper;
    /**
     * Stays 0 until setTargetCenter is called, in which case items snap against the start edge.
     */
    private int targetCenter;   // target position of view center
    private RecyclerView recyclerView;

    @Override
    public void attachToRecyclerView(RecyclerView recyclerView) throws IllegalStateException {
        super.attachToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public void setTargetCenter(int center) {
        this.targetCenter = center;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        // Vertical scrolling measures with getHorizontalHelper, which builds a vertical-axis
        // helper, and horizontal scrolling with getVerticalHelper, which builds a horizontal one,
        // so each distance is taken along the scroll axis.
        if (layoutManager.canScrollVertically()) {
            return findClosestChild(layoutManager, getHorizontalHelper(layoutManager));
        } else if (layoutManager.canScrollHorizontally()) {
            return findClosestChild(layoutManager, getVerticalHelper(layoutManager));
        }
        return null;
    }

    /**
     * Returns the child whose centre is nearest targetCenter; on a tie the earlier child wins,
     * since only a strictly smaller distance replaces it.
     */
    private View findClosestChild(RecyclerView.LayoutManager layoutManager, OrientationHelper helper) {
        int childCount = layoutManager.getChildCount();
        if (childCount == 0) {
            return null;
        }

        View closestChild = null;
        int closestDistance = Integer.MAX_VALUE;

        // find the child closest to the target
        for (int i = 0; i < childCount; i++) {
            final View child = layoutManager.getChildAt(i);
            int distance = Math.abs((helper.getDecoratedStart(child) + helper.getDecoratedMeasurement(child) / 2 - this.targetCenter));
            if (distance < closestDistance) {
                closestDistance = distance;
                closestChild = child;
            }
        }
        return closestChild;
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        // Rebuilt whenever the layout manager changes, so a cached helper never measures the wrong
        // manager.
        if (horizontalHelper == null || horizontalHelper.getLayoutManager() != layoutManager) {
            horizontalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return horizontalHelper;
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (verticalHelper == null || verticalHelper.getLayoutManager() != layoutManager) {
            verticalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return verticalHelper;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(RecyclerView.LayoutManager layoutManager, View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distanceToCenter(targetView, getVerticalHelper(layoutManager));
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distanceToCenter(targetView, getHorizontalHelper(layoutManager));
        }
        return out;
    }

    /**
     * A positive result means the centre lies past the target; e.g. start 200, size 100, target
     * 300 gives 200 + 50 - 300 = -50, so scrolling by -50 brings the centre to 300.
     */
    private int distanceToCenter(View targetView, OrientationHelper helper) {
        // find the distance from the view to the target
        return Math.round(helper.getDecoratedStart(targetView) + helper.getDecoratedMeasurement(targetView) * 0.5f - targetCenter);
    }

    public void snapToPosition(final int position) {
        // start pre-scrolling to the target position
        if (recyclerView == null) {
            Log.logDebug("FinalViewSnapHelper", "recyclerView null");
            return;
        }
        // The jump makes the item's view exist; the snap is then posted because its position is
        // only known after layout.
        recyclerView.scrollToPosition(position);
        Globals.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView == null) {
                    return;
                }
                View itemView = null;
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    itemView = holder.itemView;
                }
                if (itemView != null) {
                    snapToView(itemView);
                } else {
                    // If the holder is still missing, one more attempt is made with a 300 delay;
                    // if that also fails, no snap happens.
                    Globals.postDelayed(() -> snapWhenLaidOut(position), 300);
                }
            }

            private void snapWhenLaidOut(int position) {
                View itemView = null;
                RecyclerView.ViewHolder holder = recyclerView.findViewHolderForAdapterPosition(position);
                if (holder != null) {
                    itemView = holder.itemView;
                }
                if (itemView != null) {
                    snapToView(itemView);
                }
            }
        });
    }

    /**
     * Posted again so the distance is measured from the view's position after pending layout.
     */
    private void snapToView(final View itemView) {
        Globals.post(new Runnable() {
            @Override
            public void run() {
                if (recyclerView == null) {
                    return;
                }
                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                int[] snap = calculateDistanceToFinalSnap(layoutManager, itemView);
                recyclerView.smoothScrollBy(snap[0], snap[1]);
            }
        });
    }
}
