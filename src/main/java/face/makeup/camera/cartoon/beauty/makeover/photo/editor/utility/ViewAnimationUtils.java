/*
 * Builds two kinds of view animation: legacy view Animations (slides, fades, animations loaded
 * from resources) and property Animators (an alpha-and-scale pulse and a wobble). The slide and
 * fade factories return new, unstarted Animations; fadeInView and fadeOutView set the visibility
 * and then start them. The wobble chains short rotation steps and a long final step inside
 * ViewAnimator2. createWobble keeps the pivot at the view's center through layout passes, using a
 * global layout listener that stays attached only while the wobble runs.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

public final class ViewAnimationUtils {

    /**
     * No-op implementation, so callers override only the callbacks they need.
     */
    public static class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    /**
     * Y offsets are fractions of the view's own height. A value of 1.0 means one full height below
     * the view's place, and -1.0 means one height above it.
     */
    public enum SlideDirection {
        UP_IN {
            @Override
            protected Animation createAnimation() {
                // Starts one height below and slides up into place.
                return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                        Animation.RELATIVE_TO_SELF, 1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
            }
        },

        DOWN_IN {
            @Override
            protected Animation createAnimation() {
                // Starts one height above and slides down into place.
                return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                        Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F);
            }
        },

        UP_OUT {
            @Override
            protected Animation createAnimation() {
                // Slides from its place to one height above.
                return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                        Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, -1.0F);
            }
        },

        DOWN_OUT {
            @Override
            protected Animation createAnimation() {
                // Slides from its place to one height below.
                return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                        Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 1.0F);
            }
        };

        protected abstract Animation createAnimation();

        /**
         * Each call builds a new Animation with a fixed 300 ms duration, so instances are never
         * shared between views.
         */
        public static Animation animationFor(SlideDirection direction) {
            Animation slideFromDown = direction.createAnimation();
            slideFromDown.setDuration(300L);
            return slideFromDown;
        }
    }

    public static Animation slideAnimation(SlideDirection direction) {
        return SlideDirection.animationFor(direction);
    }

    public static Animation fadeIn() {
        return fadeIn(200L);
    }

    /**
     * Alpha goes from 0 to 1. fillAfter is left at its default of false, so after the end the view
     * shows its own alpha again.
     */
    public static Animation fadeIn(long duration) {
        AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
        fadeIn.setDuration(duration);
        return fadeIn;
    }

    public static Animation fadeOut() {
        return fadeOut(200L);
    }

    public static Animation fadeOut(long duration) {
        AlphaAnimation fadeIn = new AlphaAnimation(1.0F, 0.0F);
        fadeIn.setDuration(duration);
        return fadeIn;
    }

    /**
     * Scale runs 1.3, then 1.5, then 1.0: the view starts enlarged, grows further and settles at
     * normal size while its alpha goes from 0 to 1.
     */
    private static final float[] pulseScales = new float[]{1.3F, 1.5F, 1.0F};
    private static final float[] alphaRange = new float[]{0.0F, 1.0F};

    public static Animator fadeAndPulse(View view, long duration) {
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", alphaRange);
        // A duration set on an AnimatorSet applies to every child, so the fade and both scale
        // animators share the given duration.
        AnimatorSet animation = new AnimatorSet().setDuration(duration);
        AnimatorSet.Builder builder = animation.play(fade);

        addScalePulse(builder, view, pulseScales);

        return animation;
    }

    /**
     * With a single value, ObjectAnimator animates from the property's current value to that
     * value; ViewAnimator2 relies on this for its one-value steps.
     */
    public static void addScalePulse(AnimatorSet.Builder builder, View view, float... scale) {
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, "scaleX", scale);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, "scaleY", scale);
        // Both scale axes play together with the builder's anchor animator, so the view scales
        // evenly.
        builder.with(scaleXAnimator).with(scaleYAnimator);
    }

    private static class ViewAnimator2 {
        private final View view;

        private ViewAnimator2(View view) {
            this.view = view;
        }

        /**
         * Brings alpha and scale to 1 from whatever values the earlier steps left.
         */
        private Animator createFade(long duration) {
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator fade = ObjectAnimator.ofFloat(view, "alpha", new float[]{1.0F});
            AnimatorSet.Builder builder = set.play(fade);

            addScalePulse(builder, view, 1.0F);

            return set.setDuration(duration);
        }

        private Animator createRotation(long duration, float rotation, float scale) {
            AnimatorSet set = new AnimatorSet();
            ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(view, "rotation", new float[]{rotation});
            AnimatorSet.Builder builder = set.play(rotationAnimator);

            addScalePulse(builder, view, scale);

            return set.setDuration(duration);
        }

        private Animator createWobble() {
            AnimatorSet wobbleSet = new AnimatorSet();

            // The rotations swing -9, 0, 9, 0, -9, 0, 9, 0 degrees at scale 1.1, and the last step
            // returns the scale to 1.0. Together they take 150 + 6×100 + 150 = 900 ms, followed by
            // the 3400 ms final step, for 4300 ms in all.
            wobbleSet.playSequentially(
                    createRotation(150, -9.0F, 1.1F),
                    createRotation(100, 0.0F, 1.1F),
                    createRotation(100, 9.0F, 1.1F),
                    createRotation(100, 0.0F, 1.1F),
                    createRotation(100, -9.0F, 1.1F),
                    createRotation(100, 0.0F, 1.1F),
                    createRotation(100, 9.0F, 1.1F),
                    createRotation(150, 0.0F, 1.0F),
                    createFade(1700 + 100 + 1600)
            );

            // An AnimatorSet's interpolator is pushed to all its children, so every rotation step
            // moves at constant speed.
            wobbleSet.setInterpolator(new LinearInterpolator());

            return wobbleSet;
        }
    }

    /**
     * Rotation and scale pivot on the view's center. A view may report size 0 before layout, so
     * the pivot is updated again after every layout pass while the wobble runs.
     */
    public static Animator createWobble(final View view) {
        ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                float x = view.getWidth() * 0.5F;
                float y = view.getHeight() * 0.5F;
                view.setPivotX(x);
                view.setPivotY(y);
            }
        };
        // Applied once at once so the pivot is set even if no further layout happens; before
        // layout the size is 0, which puts the pivot at 0,0.
        globalLayoutListener.onGlobalLayout();
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener = globalLayoutListener;
        Animator wobble = new ViewAnimator2(view).createWobble();
        wobble.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Removing before adding keeps a restarted wobble from registering the listener
                // twice.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                view.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // A cancelled animator also reports its end, so the listener is detached in that
                // case too.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            }
        });

        return wobble;
    }

    public static void startResAnimation(View view, int animationRes) {
        if (view != null) {
            // Stops any running view animation so the new one replaces it instead of competing
            // with it.
            view.clearAnimation();
            view.startAnimation(AnimationUtils.loadAnimation(Globals.getAppContext(), animationRes));
        }
    }

    public static void fadeInView(View view, long duration) {
        // Made visible first so the fade-in is drawn and the view stays shown afterwards.
        view.setVisibility(View.VISIBLE);
        view.clearAnimation();

        view.startAnimation(fadeIn(duration));
    }

    public static void fadeOutView(View view, long duration) {
        // A parent still draws a child that has a running animation even when the child is
        // INVISIBLE, so the fade-out plays and the view stays hidden once it ends.
        view.setVisibility(View.INVISIBLE);
        view.clearAnimation();

        view.startAnimation(fadeOut(duration));
    }
}
