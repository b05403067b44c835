package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.animation.TimeInterpolator;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * The look grid's item animator: new items slide in from the side with the given interpolator,
 * and work can wait until the running animations, slide-ins included, are over.
 */
public class SlideItemAnimator extends DefaultItemAnimator {
    private final TimeInterpolator interpolator;
    private final List<RecyclerView.ViewHolder> slidingIn = new ArrayList<>();

    public SlideItemAnimator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    @Override
    public boolean animateAdd(final RecyclerView.ViewHolder holder) {
        final View view = holder.itemView;
        float from = view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels / 4f;
        view.setTranslationX(from);
        slidingIn.add(holder);
        view.animate()
                .translationX(0f)
                .setInterpolator(interpolator)
                .setDuration(getAddDuration())
                .withEndAction(() -> {
                    slidingIn.remove(holder);
                    dispatchAddFinished(holder);
                    if (!isRunning()) {
                        dispatchAnimationsFinished();
                    }
                })
                .start();
        return false;
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder item) {
        item.itemView.animate().cancel();
        item.itemView.setTranslationX(0f);
        if (slidingIn.remove(item)) {
            dispatchAddFinished(item);
        }
        super.endAnimation(item);
    }

    @Override
    public boolean isRunning() {
        return super.isRunning() || !slidingIn.isEmpty();
    }

    /** Runs the task when no animation is running (now, or once they finish). */
    public void runAfterAnimation(final Runnable task) {
        if (!isRunning()) {
            task.run();
            return;
        }
        isRunning(task::run);
    }
}
