/*
 * Shows a dialog holding a native ad when the user is about to leave, with a leave button that
 * finishes the activity and a cancel button that closes the dialog. The constructor creates and
 * registers the AdController. After the content's first layout, two messages posted to a
 * main-looper handler hand the containers to the controller, request the load and then record the
 * show. Lifecycle callbacks start an ActivityTask on onStart; onStop stops it, releases the
 * controller and drops queued messages. YMKAdPopupEvent's static state tracks loaded and shown
 * flags and the display duration along the way.
 */
package w.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pf.common.android.ActivityTask;
import com.pfAD.PFADInitParam;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKAdPopupEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdCallbacks;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdHolder;

public class LeaveAdDialog extends BaseDialog implements View.OnClickListener, AdHolder {

    private ViewGroup adContainer;
    private View adPanel;

    private Handler uiHandler;
    private AdController adController;
    private ActivityTask activityTask;
    private boolean cancelTracked;
    private final View.OnClickListener leaveClickListener = (v) -> onLeaveClicked(v);

    /**
     * Started in the constructor and quit in releaseAd.
     */
    private final HandlerThread workerThread;

    public LeaveAdDialog(Activity activity) {
        super(activity, R.layout.dialog_leave_ad_present);
        workerThread = new HandlerThread("LeaveAdPresentDialogThread");
        workerThread.start();
        loadAd(AdCallbacks.getInitParam());
        // loadAd has just set FADE_IN, so this call leaves the controller with no animation.
        setAnimation(AdController.AnimationType.NONE);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Popup event flags and the duration timer are reset on each creation before any ad
        // message can be sent.
        YMKAdPopupEvent.setAdShown(false);
        YMKAdPopupEvent.resetDuration();
        createHandler();
        setupAdViews();
        setupViews();
        setCancelable(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        startTimer();
    }

    @Override
    protected void onStop() {
        stopTimer();
        super.onStop();
        releaseAd();
        // The controller was destroyed in releaseAd, so pending show and load messages are removed
        // to keep them from reaching it.
        uiHandler.removeMessages(MSG_SHOW_ON_SCREEN);
        uiHandler.removeMessages(MSG_SHOW_AD);
        uiHandler.removeCallbacks(getActivity().getMainLooper().getThread());
    }

    @Override
    public void onBackPressed() {
        // Back press is ignored.
    }

    public void releaseAd() {
        adController.unregister(getActivity());
        adController.destroy();
        workerThread.quit();
    }

    private void setAnimation(AdController.AnimationType animationType) {
        if (adController != null) {
            adController.setAnimationType(animationType);
        }
    }

    @Override
    public void onClick(View v) {
        onCancelClicked();
    }

    private void startTimer() {
        // Its active callback restarts the duration and refreshes the ad with a fade-out window
        // animation; its inactive callback stops the duration and switches to no window animation.
        activityTask = new ActivityTask(getActivity()) {
            @Override
            protected void onActive() {
                fadeOutAndDismiss();
            }

            @Override
            protected void onInactive() {
                dismissWithoutAnimation();
            }
        };
    }

    private void stopTimer() {
        activityTask.showNextPageRunnable();
    }

    private void fadeOutAndDismiss() {
        // Nothing happens once the dialog is hidden, so a late callback does not restart the
        // duration timer.
        if (!isShowing()) {
            return;
        }

        YMKAdPopupEvent.startDuration();
        hideAd();
        if (getWindow() != null) {
            getWindow().setWindowAnimations(R.style.WindowFadeOutAnimationFast);
        }
    }

    private void dismissWithoutAnimation() {
        YMKAdPopupEvent.stopDuration();
        if (!isShowing()) {
            return;
        }

        if (getWindow() != null) {
            getWindow().setWindowAnimations(R.style.WindowNoAnimation);
        }
    }

    /**
     * Messages go to the main-looper handler in argument order, so they are handled in that order.
     */
    private void sendMessages(final int...msgIds) {
        for (int id : msgIds) {
            final Message msg = uiHandler.obtainMessage();
            msg.what = id;
            uiHandler.sendMessage(msg);
        }
    }

    private void setupViews() {
        findViewById(R.id.ad_container_leave_activity).setOnClickListener(leaveClickListener);
        findViewById(R.id.ad_container_cancel_leave_activity).setOnClickListener(this);
        // The container and panel are null-checked because they are looked up in setupAdViews.
        if (adContainer != null) {
            adContainer.setBackgroundResource(R.drawable.bg_ad_egg_dialog_with_bottom_panel);
        }
        if (adPanel != null) {
            adPanel.setVisibility(View.VISIBLE);
        }
        if (adContainer != null) {
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    private void onLeaveClicked(View v) {
        YMKAdPopupEvent.stopDuration();
        new YMKAdPopupEvent(YMKAdPopupEvent.Operation.END).send();
        // Finishing the activity is the leave action; the END event and stopped duration are
        // recorded first.
        getActivity().finish();
    }

    private void setupAdViews() {
        YMKAdPopupEvent.setAdLoaded(false);


        adContainer = (ViewGroup) findViewById(R.id.ad_container);
        adPanel = findViewById(R.id.ad_container_panel);

        final ViewTreeObserver viewTreeObserver = getContentView().getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                final ViewTreeObserver viewTreeObserver = getContentView().getViewTreeObserver();
                // The listener removes itself so the ad messages are sent only after the first
                // layout pass, not on every relayout.
                viewTreeObserver.removeOnGlobalLayoutListener(this);
                // MSG_SHOW_ON_SCREEN precedes MSG_SHOW_AD, so the load is requested before the
                // SHOW event is sent and the duration starts.
                sendMessages(MSG_SHOW_ON_SCREEN, MSG_SHOW_AD);
            }
        });
    }

    /* Ad region */
    private final static int MSG_SHOW_AD = 301;
    /**
     * The two codes only need to be distinct; handleMessage switches on them and onStop removes
     * both.
     */
    private final static int MSG_SHOW_ON_SCREEN = 300;

    private void createHandler() {
        uiHandler = new Handler(getActivity().getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case MSG_SHOW_ON_SCREEN:
                    {
                        // Hands the laid-out container and panel to the controller, then asks it
                        // to load into this holder.
                        adController.setAdContainer(adContainer, adPanel, R.id.ad_container_panel);
                        adController.load(LeaveAdDialog.this);
                    }
                    break;
                    case MSG_SHOW_AD:
                    {
                        new YMKAdPopupEvent(YMKAdPopupEvent.Operation.SHOW).send();
                        YMKAdPopupEvent.startDuration();
                        hideAd();
                    }
                    break;
                }
            }
        };
    }

    private void loadAd(final PFADInitParam adParam) {
        adController = new AdController();
        // The controller is created and registered here in the constructor, before onCreate looks
        // up the views; the containers are given to it later by MSG_SHOW_ON_SCREEN.
        adController.init(getActivity(), this, adParam, false);
        adController.register(this);
        setAnimation(AdController.AnimationType.FADE_IN);
    }

    private void hideAd() {
        if (!isShowing()) {
            return;
        }
        adController.update();
    }

    private void onCancelClicked() {
        cancel();
        YMKAdPopupEvent.stopDuration();
        // The CANCEL event is sent only while cancelTracked is unset; the dialog is cancelled and
        // the duration stopped either way.
        if (!cancelTracked) {
            new YMKAdPopupEvent(YMKAdPopupEvent.Operation.CANCEL).send();
        }
    }

}
