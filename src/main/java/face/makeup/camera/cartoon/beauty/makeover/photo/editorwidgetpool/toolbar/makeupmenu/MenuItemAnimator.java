package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.makeupmenu;

import android.animation.TimeInterpolator;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;

/**
 * The makeup menu's item animator: the default add, remove, move and change animations, run with
 * the given interpolator, and a listener told once all running animations have finished (used to
 * enter a group's first item after it expands).
 */
public class MenuItemAnimator extends DefaultItemAnimator {
    private final TimeInterpolator interpolator;
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener finishedListener;

    public MenuItemAnimator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Replaces the listener; null removes it.
     */
    public void setOnAnimationsFinishedListener(RecyclerView.ItemAnimator.ItemAnimatorFinishedListener listener) {
        this.finishedListener = listener;
    }

    private boolean withInterpolator(RecyclerView.ViewHolder holder, boolean scheduled) {
        if (this.interpolator != null && holder != null) {
            holder.itemView.animate().setInterpolator(this.interpolator);
        }
        return scheduled;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        return this.withInterpolator(holder, super.animateAdd(holder));
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        return this.withInterpolator(holder, super.animateRemove(holder));
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        return this.withInterpolator(holder, super.animateMove(holder, fromX, fromY, toX, toY));
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
        boolean scheduled = super.animateChange(oldHolder, newHolder, fromX, fromY, toX, toY);
        this.withInterpolator(oldHolder, scheduled);
        return this.withInterpolator(newHolder, scheduled);
    }

    /**
     * Starts the pending animations; the listener hears when they (and any still running) end.
     */
    @Override
    public void runPendingAnimations() {
        super.runPendingAnimations();
        if (this.finishedListener != null) {
            this.isRunning(this.finishedListener);
        }
    }
}
