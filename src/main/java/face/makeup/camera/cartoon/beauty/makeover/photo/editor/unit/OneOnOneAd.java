/*
 * Shows a small promotional panel pinned to the bottom-right of a container, with a full-window
 * BarrierView on the decor view for outside touches. Construction inflates and attaches both
 * views. show() slides the panel to 23.6% of its width left of its start, then may start a
 * repeating pulse after a delay. The first tap slides it fully out and runs the close callback,
 * and a second tap runs the click callback. A barrier touch with a false flag while expanded
 * slides it back. The static animationEnabled is shared by all instances, and nothing here sets it
 * back to true once a click or the first pulse clears it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import java.util.concurrent.TimeUnit;

import w.BarrierView;

public class OneOnOneAd {

    /**
     * Dimension resource id used for the panel's bottom margin.
     */
    private final int marginRes;
    private final Drawable avatar;
    private final String text;
    private final Runnable onClickAction;
    private final Runnable onAutoHideAction;

    private final View rootView;

    /**
     * Volatile because the animator, touch and delayed callbacks all read and write these flags.
     */
    private volatile boolean expanded;
    private volatile boolean shown;
    /**
     * Seconds to wait before the first pulse; the builder leaves it at 0 unless setDelay is
     * called.
     */
    private final long delaySeconds;

    private final Activity activity;

    private final ViewManager container;

    /**
     * One animator reused for every pulse: five keyframes over 400 ms make two out-and-back swings
     * between -0.236 and -0.336 of the panel width.
     */
    private final ValueAnimator pulseAnimator = ValueAnimator.ofFloat(-0.236f, -0.336f, -0.236f, -0.336f, -0.236f).setDuration(400);

    OneOnOneAd(OneOnOneAdBuilder builder) {
        this.marginRes = builder.marginRes;
        this.activity = builder.activity;
        this.avatar = builder.avatar;
        this.text = builder.text;

        // Inflating with a null parent means the root's XML layout params are not applied;
        // layoutViews supplies FrameLayout params instead.
        this.rootView = activity.getLayoutInflater().inflate(builder.layoutResId, null);
        this.onClickAction = builder.onClick;
        this.onAutoHideAction = builder.onClose;
        this.delaySeconds = builder.delay;

        // The boxed id is unboxed here, so a null container throws NullPointerException, and the
        // found view must implement ViewManager or the cast fails.
        this.container = (ViewManager) activity.findViewById(builder.container);

        layoutViews();
    }

    private void layoutViews() {
        final TextView textV = (TextView) rootView.findViewById(R.id.oneOnOneADText);
        final ImageView avatarV = (ImageView) rootView.findViewById(R.id.oneOnOneADAvatar);
        final ViewManager decorView = (ViewManager) activity.getWindow().getDecorView();

        // Covers the whole window, because it is added to the decor view with MATCH_PARENT on both
        // axes.
        final BarrierView barrierView = new BarrierView(activity);

        barrierView.setTargetView(rootView);

        textV.setText(text);
        avatarV.setImageDrawable(avatar);

        rootView.setOnClickListener(this::onAdClicked);
        barrierView.setOnBarrierTouchListener(this::onBarrierTouch);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.END | Gravity.BOTTOM;
        // The bottom margin comes from the caller's resource, while the right margin is always
        // R.dimen.t_170dp.
        layoutParams.bottomMargin = ResourceUtils.getDimensionPixelSize(marginRes);
        layoutParams.rightMargin = ResourceUtils.getDimensionPixelSize(R.dimen.t_170dp);

        container.addView(rootView, layoutParams);
        decorView.addView(barrierView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * Turns a width fraction into pixels; for example, a 400 px wide panel at -0.236 moves to
     * -94.4 px, and at -1 to -400 px. Before layout the width is 0, so any value leaves the panel
     * in place.
     */
    private final ValueAnimator.AnimatorUpdateListener animationUpdateListener = new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            final float value = (float) animation.getAnimatedValue();
            rootView.setTranslationX(value * rootView.getWidth());
        }
    };

    /**
     * Any tap stops future pulses for every instance through the static flag. When collapsed, the
     * tap runs onAutoHideAction, stops the pulse and slides from -0.236 to -1 over 500 ms. When
     * already expanded, it collapses the flag and runs onClickAction without animating.
     */
    private void onAdClicked(View view) {
        animationEnabled = false;

        if (expanded) {
            expanded = false;
            if (onClickAction != null) {
                onClickAction.run();
            }
        } else {
            expanded = true;
            if (onAutoHideAction != null) {
                onAutoHideAction.run();
            }

            stopPulse();
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(-0.236f, -1f).setDuration(500);
            valueAnimator.addUpdateListener(animationUpdateListener);

            valueAnimator.setTarget(rootView);
            valueAnimator.start();
        }
    }

    /**
     * Only acts when the third argument is false and the panel is expanded. It then slides from -1
     * back to -0.236 over 500 ms, and it returns false in every case.
     */
    private boolean onBarrierTouch(View view, MotionEvent motionEvent, boolean b) {
        if (!b && expanded) {
            expanded = false;

            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(-1f, -0.236f).setDuration(500);
            valueAnimator.addUpdateListener(animationUpdateListener);

            valueAnimator.setTarget(rootView);
            valueAnimator.start();
        }

        return false;
    }

    /**
     * Returns early while rootView is VISIBLE; hide() sets it to GONE, which lets a later show()
     * animate again.
     */
    public void show() {
        if (rootView.getVisibility() == View.VISIBLE) {
            return;
        }

        rootView.setVisibility(View.VISIBLE);
        shown = true;

        final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0f, -0.236f).setDuration(1000);
        valueAnimator.addUpdateListener(animationUpdateListener);

        valueAnimator.setTarget(rootView);
        valueAnimator.start();

        // The pulse starts only if no tap or earlier pulse has cleared animationEnabled by the
        // time the 1000 ms slide-in ends.
        valueAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animationEnabled) {
                    startPulse();
                }
            }
        });
    }

    public void hide() {
        expanded = false;
        // Resets the translation to 0 so the next show() starts its slide from the panel's resting
        // position.
        rootView.setVisibility(View.GONE);
        rootView.setTranslationX(0);
    }

    public boolean isShown() {
        return shown;
    }

    /**
     * Static, so one instance's tap or pulse disables pulsing for every OneOnOneAd in the process.
     */
    private static volatile boolean animationEnabled = true;
    /**
     * The listener's count runs the pulse three times: the ends of the first and second runs
     * restart it after a 1600 ms start delay, and at the third end count reaches 3 and it stops.
     */
    private void startPulse() {
        pulseAnimator.addUpdateListener(animationUpdateListener);
        pulseAnimator.setTarget(rootView);

        pulseAnimator.addListener(new AnimatorListenerAdapter() {
            int count = 0;

            @Override
            public void onAnimationEnd(Animator animation) {
                count++;
                if (count < 3) {
                    pulseAnimator.setStartDelay(1600L);
                    pulseAnimator.start();
                }
            }
        });

        // Converts seconds to milliseconds for the delay, so 3 becomes 3000 ms; with the default
        // of 0 the pulse is posted with no delay.
        Globals.postDelayed(this::pulseOnce, TimeUnit.SECONDS.toMillis(delaySeconds));
    }

    private void pulseOnce() {
        if (!animationEnabled) {
            return;
        }

        // Clearing the flag before starting means only the first pulseOnce to run across all
        // instances actually animates.
        animationEnabled = false;
        pulseAnimator.start();
    }

    /**
     * Removing the listeners after cancel stops the shared animator from moving this view or
     * restarting itself later.
     */
    private void stopPulse() {
        pulseAnimator.cancel();
        pulseAnimator.removeAllUpdateListeners();
        pulseAnimator.removeAllListeners();
    }

    /**
     * The layout is always R.layout.one_on_one_ad_unit, and the text and avatar come from fixed
     * resources; only the callbacks and the delay can be set.
     */
    public static class OneOnOneAdBuilder {
        private final int marginRes;
        private final Activity activity;
        private final int layoutResId;
        private final Integer container;

        private Drawable avatar;
        private String text;

        private Runnable onClick;
        private Runnable onClose;
        private long delay;

        public OneOnOneAdBuilder(Activity activity, int marginRes, Integer container) {
            this.activity = activity;
            this.layoutResId = R.layout.one_on_one_ad_unit;
            this.marginRes = marginRes;
            this.text = ResourceUtils.getString(R.string.one_on_one_ad_text);
            this.avatar = ResourceUtils.getDrawable(R.drawable.ico_1on1_newentry_avatar);
            this.container = container;
        }

        public OneOnOneAdBuilder setOnClick(Runnable onClick) {
            this.onClick = onClick;
            return this;
        }

        public OneOnOneAdBuilder setOnClose(Runnable onClose) {
            this.onClose = onClose;
            return this;
        }

        public OneOnOneAdBuilder setDelay(final long delay) {
            this.delay = delay;
            return this;
        }

        /**
         * Construction attaches views at once, so the activity's window and the container view
         * must already exist when build() is called.
         */
        public OneOnOneAd build() {
            return new OneOnOneAd(this);
        }
    }
}
