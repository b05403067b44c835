// Stand-in for FlexibleAdapter (the served 5.1.0 is built on AndroidX RecyclerView, which this app does not use):
// FlexibleItemAnimator on the support library RecyclerView. Subclasses animate adds and removes through the
// hooks: preAnimateRemoveImpl/preAnimateAddImpl prepare a removal/addition (true to animate it),
// animateRemoveImpl/animateAddImpl run it, onRemoveFinished/onAddFinished are told when it ends; moves and
// changes are applied at once.
package eu.davidea.flexibleadapter.common;

import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListener;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SimpleItemAnimator;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.ArrayList;
import java.util.List;

public class FlexibleItemAnimator extends SimpleItemAnimator {
    /** The interpolator of the add and remove animations. */
    protected Interpolator mInterpolator = new LinearInterpolator();

    private final List<RecyclerView.ViewHolder> pendingRemovals = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> pendingAdditions = new ArrayList<>();
    private final List<RecyclerView.ViewHolder> running = new ArrayList<>();

    public FlexibleItemAnimator() {
        setSupportsChangeAnimations(false);
    }

    // ---- hooks for subclasses

    /** By default fades the view out. */
    protected void animateRemoveImpl(RecyclerView.ViewHolder holder, int index) {
        ViewCompat.animate(holder.itemView).alpha(0f).setDuration(getRemoveDuration()).setInterpolator(mInterpolator)
                .setListener(new DefaultRemoveVpaListener(holder)).start();
    }

    /** By default fades the view in. */
    protected void animateAddImpl(RecyclerView.ViewHolder holder, int index) {
        ViewCompat.animate(holder.itemView).alpha(1f).setDuration(getAddDuration()).setInterpolator(mInterpolator)
                .setListener(new DefaultAddVpaListener(holder)).start();
    }

    /** True to animate the removal. */
    protected boolean preAnimateRemoveImpl(RecyclerView.ViewHolder holder) {
        return true;
    }

    /** True to animate the addition (the view is made ready to appear). */
    protected boolean preAnimateAddImpl(RecyclerView.ViewHolder holder) {
        holder.itemView.setAlpha(0f);
        return true;
    }

    // ---- SimpleItemAnimator

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        if (!preAnimateRemoveImpl(holder)) {
            dispatchRemoveFinished(holder);
            return false;
        }
        pendingRemovals.add(holder);
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        if (!preAnimateAddImpl(holder)) {
            dispatchAddFinished(holder);
            return false;
        }
        pendingAdditions.add(holder);
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        // Moves end at once here with no animation, unlike FlexibleAdapter's FlexibleItemAnimator,
        // which animates the view from its old place to its new one.
        dispatchMoveFinished(holder);
        return false;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder,
            int fromLeft, int fromTop, int toLeft, int toTop) {
        // Changes end at once here with no cross-fade of old and new holder, unlike
        // FlexibleAdapter's animator, which animates changes.
        if (oldHolder != null) {
            dispatchChangeFinished(oldHolder, true);
        }
        if (newHolder != null && newHolder != oldHolder) {
            dispatchChangeFinished(newHolder, false);
        }
        return false;
    }

    @Override
    public void runPendingAnimations() {
        List<RecyclerView.ViewHolder> removals = new ArrayList<>(pendingRemovals);
        List<RecyclerView.ViewHolder> additions = new ArrayList<>(pendingAdditions);
        pendingRemovals.clear();
        pendingAdditions.clear();
        for (int i = 0; i < removals.size(); i++) {
            RecyclerView.ViewHolder h = removals.get(i);
            running.add(h);
            dispatchRemoveStarting(h);
            animateRemoveImpl(h, i);
        }
        // Additions start in the same pass as removals here, unlike FlexibleAdapter's animator,
        // which delays them until pending removals, moves and changes have had their time.
        for (int i = 0; i < additions.size(); i++) {
            RecyclerView.ViewHolder h = additions.get(i);
            running.add(h);
            dispatchAddStarting(h);
            animateAddImpl(h, i);
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        ViewCompat.animate(item.itemView).cancel();
        if (pendingRemovals.remove(item)) {
            dispatchRemoveFinished(item);
        }
        if (pendingAdditions.remove(item)) {
            item.itemView.setAlpha(1f);
            dispatchAddFinished(item);
        }
        running.remove(item);
        dispatchFinishedWhenDone();
    }

    @Override
    public void endAnimations() {
        for (RecyclerView.ViewHolder h : new ArrayList<>(pendingRemovals)) {
            endAnimation(h);
        }
        for (RecyclerView.ViewHolder h : new ArrayList<>(pendingAdditions)) {
            endAnimation(h);
        }
        for (RecyclerView.ViewHolder h : new ArrayList<>(running)) {
            ViewCompat.animate(h.itemView).cancel();
        }
        running.clear();
        dispatchAnimationsFinished();
    }

    @Override
    public boolean isRunning() {
        return !pendingRemovals.isEmpty() || !pendingAdditions.isEmpty() || !running.isEmpty();
    }

    private void dispatchFinishedWhenDone() {
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    /** Ends a removal: resets the view and tells RecyclerView. */
    protected class DefaultRemoveVpaListener implements ViewPropertyAnimatorListener {
        private final RecyclerView.ViewHolder holder;

        public DefaultRemoveVpaListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
        }

        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(view).setListener(null);
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
            running.remove(holder);
            dispatchRemoveFinished(holder);
            dispatchFinishedWhenDone();
        }

        @Override
        public void onAnimationCancel(View view) {
            view.setAlpha(1f);
        }
    }

    /** Ends an addition: resets the view and tells RecyclerView. */
    protected class DefaultAddVpaListener implements ViewPropertyAnimatorListener {
        private final RecyclerView.ViewHolder holder;

        public DefaultAddVpaListener(RecyclerView.ViewHolder holder) {
            this.holder = holder;
        }

        @Override
        public void onAnimationStart(View view) {
        }

        @Override
        public void onAnimationEnd(View view) {
            ViewCompat.animate(view).setListener(null);
            running.remove(holder);
            dispatchAddFinished(holder);
            dispatchFinishedWhenDone();
        }

        @Override
        public void onAnimationCancel(View view) {
            view.setAlpha(1f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        }
    }
}
