package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Slides a panel's pattern menu in and out above its toggle button: the menu fades and moves by its
 * own height, and the button turns with it.
 */
public final class PatternMenuAnimator {
    private static final long DURATION_MS = 300L;

    private PatternMenuAnimator() {
    }

    /** The menu is made visible at the start and slides up into place. */
    public static Animator createShowAnimator(@Nullable final View menu, @Nullable View button,
            @Nullable Animator.AnimatorListener listener) {
        AnimatorSet set = new AnimatorSet();
        if (menu != null) {
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    menu.setVisibility(View.VISIBLE);
                }
            });
            set.playTogether(ObjectAnimator.ofFloat(menu, View.ALPHA, 0f, 1f),
                    ObjectAnimator.ofFloat(menu, View.TRANSLATION_Y, menu.getHeight(), 0f));
        }
        if (button != null) {
            set.playTogether(ObjectAnimator.ofFloat(button, View.ROTATION, 0f, 180f));
        }
        return finish(set, listener);
    }

    /** The menu slides down and is hidden (GONE) at the end. */
    public static Animator createHideAnimator(@Nullable final View menu, @Nullable View button,
            @Nullable Animator.AnimatorListener listener) {
        AnimatorSet set = new AnimatorSet();
        if (menu != null) {
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    menu.setVisibility(View.GONE);
                    menu.setAlpha(1f);
                    menu.setTranslationY(0f);
                }
            });
            set.playTogether(ObjectAnimator.ofFloat(menu, View.ALPHA, 1f, 0f),
                    ObjectAnimator.ofFloat(menu, View.TRANSLATION_Y, 0f, menu.getHeight()));
        }
        if (button != null) {
            set.playTogether(ObjectAnimator.ofFloat(button, View.ROTATION, 180f, 0f));
        }
        return finish(set, listener);
    }

    private static Animator finish(AnimatorSet set, @Nullable Animator.AnimatorListener listener) {
        set.setDuration(DURATION_MS);
        if (listener != null) {
            set.addListener(listener);
        }
        return set;
    }
}
