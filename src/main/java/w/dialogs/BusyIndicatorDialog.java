/*
 * Shows a full-screen busy indicator whose loading circle appears only after an optional delay
 * and, once started, stays up for an optional minimum time. The Builder fixes both timings.
 * onStart either posts showRunnable or runs it at once; it makes the content visible and starts
 * the circle, recording the start time. dismiss() compares elapsed time with the minimum and may
 * defer the real dismissal through dismissRunnable. A custom view can replace the circle, which
 * drops the minimum-time rule. A barrier view can forward chosen touches to another window
 * callback.
 */
package w.dialogs;

import android.app.Activity;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ViewSwitcher;

import com.pf.common.base.ViewHelper;
import com.pf.common.utility.ActivityGuard;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;

import w.BarrierView;
import w.LoadingCircleView;

public class BusyIndicatorDialog extends BaseDialog {

    /**
     * Child 0 holds the loading circle and child 1 holds the custom view; isIndicatorShown() is
     * decided from which child is displayed.
     */
    private final ViewSwitcher contentSwitcher;

    private final BarrierView barrierView;
    private BackPressListener backPressListener;
    private final LoadingCircleView loadingCircle;
    private final long showDelayMillis;
    /**
     * Uptime at which the circle was started, or -1 when it has not started or a custom view
     * replaced it; -1 makes dismiss() skip the minimum-time wait.
     */
    private long shownAtMillis = -1;
    /**
     * Starts true and is cleared by the first onStart, so a second onStart on the same instance
     * throws.
     */
    private boolean started = true;
    private final long minDisplayMillis;
    /**
     * Runs once the show delay has passed. It starts the circle only if the indicator child, not a
     * custom view, is displayed at that moment.
     */
    private final Runnable showRunnable = new Runnable() {
        @Override
        public void run() {
            contentSwitcher.setVisibility(View.VISIBLE);
            if (isIndicatorShown()) {
                BusyIndicatorDialog.this.startLoading();
            }
        }
    };

    /**
     * Deferred dismissal posted by dismiss(); the ActivityGuard check stops the real dismiss once
     * the activity no longer passes.
     */
    private final Runnable dismissRunnable = new Runnable() {
        @Override
        public void run() {
            if (ActivityGuard.of(getActivity()).pass()) {
                BusyIndicatorDialog.super.dismiss();
            }
        }
    };

    /**
     * Receives touches that the barrier lets through; defaults to the owning activity and can be
     * replaced by setTouchEventTarget.
     */
    private Window.Callback touchEventTarget;

    private BusyIndicatorDialog(final Builder builder) {
        super(builder.activity, R.layout.busy_indicator_dialog);

        // Each construction step is wrapped in its own trace section, and each section is closed
        // right after its step.
        DebugTrace.TraceSection trace = DebugTrace.begin("BusyIndicatorDialog", "BusyIndicatorDialog::constructor");

        showDelayMillis = builder.showDelayMillis;
        minDisplayMillis = builder.minDisplayMillis;

        {
            DebugTrace.TraceSection s = DebugTrace.begin("BusyIndicatorDialog", "setWindowAnimations");
            ViewHelper.checkNotNull(getWindow()).setWindowAnimations(R.style.WindowFadeOutAnimationFast);
            s.close();
        }
        setCancelable(false);
        {
            DebugTrace.TraceSection s = DebugTrace.begin("BusyIndicatorDialog", "findViewById(R.id.busy_indicator_switcher)");
            contentSwitcher = (ViewSwitcher) findViewById(R.id.busy_indicator_switcher);
            s.close();
        }


        {
            DebugTrace.TraceSection s = DebugTrace.begin("BusyIndicatorDialog", "createLoadingCircleView");
            loadingCircle = createLoadingView();
            s.close();
        }

        {
            DebugTrace.TraceSection s = DebugTrace.begin("BusyIndicatorDialog", "findViewById(R.id.barrier_view)");
            barrierView = (BarrierView) findViewById(R.id.barrier_view);
            s.close();
        }

        // Must run after the views are looked up, since pass-through touches are dispatched to
        // this target.
        touchEventTarget = getActivity();

        trace.close();
    }

    private LoadingCircleView createLoadingView() {
        final LoadingCircleView circle;
        DebugTrace.TraceSection s;
        s = DebugTrace.begin("BusyIndicatorDialog", "setWindowAnimations");
        // The circle is created against this built-in frame and then added to it; it does not spin
        // until startLoading().
        final FrameLayout builtIn = (FrameLayout) (findViewById(R.id.builtIn));
        s.close();
        s = DebugTrace.begin("BusyIndicatorDialog", "LoadingCircleView.create()");
        circle = LoadingCircleView.create(getActivity(), builtIn);
        s.close();


        s = DebugTrace.begin("BusyIndicatorDialog", "builtIn.addView()");
        builtIn.addView(circle);
        s.close();
        return circle;
    }

    private void startLoading() {
        loadingCircle.start();
        // The timestamp is taken only here, so the minimum display time counts from when the
        // circle starts, not from when the dialog opens.
        shownAtMillis = SystemClock.uptimeMillis();
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!started) {
            throw new IllegalStateException("Can't show same instance again!!!");
        }

        started = false;

        scheduleShow();
    }

    private void scheduleShow() {
        // Any earlier pending show is cancelled so only one is queued. A delay of 0 or less shows
        // the content synchronously inside onStart.
        Globals.removeCallbacks(showRunnable);
        if (showDelayMillis > 0) {
            Globals.postDelayed(showRunnable, showDelayMillis);
        } else {
            showRunnable.run();
        }
    }

    @Override
    protected void onStop() {
        // Removes a show that has not fired yet so it cannot run after the dialog has stopped.
        Globals.removeCallbacks(showRunnable);
        super.onStop();
    }

    @Override
    public void dismiss() {
        if (!isShowing()) {
            return;
        }

        // Clears an earlier deferred dismiss so repeated dismiss() calls leave only one pending.
        // Example: minimum 500 ms, circle started at 1000, dismiss at 1200 gives a duration of
        // 200, so dismissal is posted 300 ms later.
        Globals.removeCallbacks(dismissRunnable);
        final long shownDuration = SystemClock.uptimeMillis() - shownAtMillis;
        // Keep the loading indicator visible for at least minDisplayMillis once it started.
        if (minDisplayMillis > 0
                && shownAtMillis >= 0
                && shownDuration < minDisplayMillis) {
            final long delayMillis = minDisplayMillis - shownDuration;
            Globals.postDelayed(dismissRunnable, delayMillis);
        } else {
            super.dismiss();
        }
    }

    @Override
    public void onBackPressed() {
        // A listener returning true consumes the back press; with no listener, or a false result,
        // the default handling runs.
        if (backPressListener == null || !backPressListener.onBackPressed()) {
            super.onBackPressed();
        }
    }

    public void setCustomLayout(int layout) {
        // The built-in frame is passed only as the parent for layout parameters; attachToRoot is
        // false, so setCustomView does the actual adding.
        setCustomView(LayoutInflater.from(getContext()).inflate(layout,
                (ViewGroup) BusyIndicatorDialog.this.findViewById(R.id.builtIn), false));
    }

    public void setCustomView(final View view) {
        if (view != null) {
            contentSwitcher.setDisplayedChild(1);
            FrameLayout frameLayout = (FrameLayout) findViewById(R.id.custom);
            frameLayout.removeAllViews();
            frameLayout.addView(view);
            // Clearing the start time means a later dismiss() no longer waits for the minimum
            // display time.
            shownAtMillis = -1;
        } else {
            if (!isIndicatorShown()) {
                contentSwitcher.setDisplayedChild(0);
                // If the delayed show has not run yet, the circle is left for showRunnable to
                // start.
                if (contentSwitcher.getVisibility() == View.VISIBLE) {
                    startLoading();
                }
            }
        }
    }

    public void setTouchPassThrough(final Iterable<View> views) {
        barrierView.setPassThroughViews(views);
        barrierView.setOnBarrierTouchListener(new BarrierView.OnBarrierTouchListener() {
            @Override
            public boolean onBarrierTouch(final View v, final MotionEvent ev, final boolean touchIntersects) {
                // Only events the barrier reports as hitting a pass-through view are dispatched to
                // the target, and the same flag is returned to the barrier.
                if (touchIntersects) {
                    touchEventTarget.dispatchTouchEvent(ev);
                }
                return touchIntersects;
            }
        });
    }

    public void setBackPressListener(BackPressListener listener) {
        this.backPressListener = listener;
    }

    public void setTouchEventTarget(Window.Callback touchEventDispatchingTarget) {
        this.touchEventTarget = ViewHelper.checkNotNull(touchEventDispatchingTarget, "touchEventDispatchingTarget can't be null");
    }

    private boolean isIndicatorShown() {
        return contentSwitcher.getDisplayedChild() == 0;
    }

    public static final class Builder {
        private final Activity activity;
        /**
         * Both timings default to 0, meaning the content is shown at once and there is no minimum
         * display time.
         */
        private long showDelayMillis;
        private long minDisplayMillis;

        public Builder(final Activity activity) {
            this.activity = activity;
        }

        public Builder setShowDelay(final long millis) {
            showDelayMillis = millis;
            return this;
        }

        public Builder setMinDisplay(final long millis) {
            minDisplayMillis = millis;
            return this;
        }

        public BusyIndicatorDialog build() {
            DebugTrace.TraceSection trace = DebugTrace.begin("BusyIndicatorDialog", "BusyIndicatorDialog::Builder::build");

            BusyIndicatorDialog dialog = new BusyIndicatorDialog(this);

            trace.close();

            return dialog;
        }
    }

    @Deprecated
    public enum Text {
        LOOKS(R.string.waiting_cursor_apply_look_effect),
        PROCESSING(R.string.waiting_cursor_processing_effect),
        ACCESSORY(R.string.waiting_cursor_apply_accessory_effect),
        FACE_SCANNING(R.string.waiting_cursor_face_scanning),
        KAI_EYEBROW(R.string.kai_calculating),
        NO_CHANGE(-1000);
        public final int stringResId;


        Text(final int stringResId) {
            this.stringResId = stringResId;
        }
    }
}
