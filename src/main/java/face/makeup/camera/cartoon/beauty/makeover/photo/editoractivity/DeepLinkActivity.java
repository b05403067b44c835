/*
 * Handles deep link intents. It drops an intent that has no data, one where
 * Support.isExpiredFlagSet() is true, or one that repeats the previous URL within 500 ms. It then
 * lets LinkResolver choose a primary or fallback path, and both paths run processIntent. There the
 * push and promotion units see the intent, and ActionUrlHelper starts the target. On success a
 * finish is posted for 4 seconds later, and onStop or a later onResume runs it early. On failure a
 * dialog replaces it, and its buttons finish through the same runnable.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.Intent;
import android.os.Bundle;

import com.cyberlink.beautycircle.utility.LinkResolver;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.push.PushListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.dau.DauPromoteUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ExternalLinkLauncher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLogger;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.AdDialogBase;

import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Receives deep link intents and hands their URL to ActionUrlHelper, then finishes itself.
 */
public class DeepLinkActivity extends BaseFragmentActivity {

    /**
     * Static, so repeat detection spans every instance of this activity in the process.
     */
    private static final DeepLinkFilter filter = new DeepLinkFilter();

    /**
     * The finished flag makes finishing happen once even when the delayed post, cancelAutoFinish
     * and a dialog button all call it; the zero transitions suppress the exit animation.
     */
    private final Runnable finishRunnable = new Runnable() {
        boolean finished;

        @Override
        public void run() {
            if (!finished) {
                finish();
                overridePendingTransition(0, 0);
                finished = true;
            }
        }
    };

    /**
     * True only when startActionUrl succeeded; it decides whether onStop and onResume finish
     * early.
     */
    private boolean autoFinishScheduled;

    boolean resumedOnce;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent request = getIntent();
        if (request == null || request.getData() == null || Support.isExpiredFlagSet()) {
            // no valid input
            finish();
            return;
        }

        String s = request.getData().toString();
        if (!filter.acceptRequest(s)) {
            // blocked by DeepLinkFilter
            finish();
            return;
        }

        // Both callbacks end in processIntent, so the outcome of the resolution does not change
        // how the intent is handled.
        LinkResolver.resolve(this, () -> openLinkPrimary(request), () -> openLinkFallback(request));
    }

    private void openLinkFallback(Intent request) {
        processIntent(request);
    }

    private void openLinkPrimary(Intent request) {
        processIntent(request);
    }

    private void processIntent(Intent request) {
        PushListener.handleIntent(request);
        DauPromoteUnit.handleNotificationClick(request);
        // A false result posts nothing; the error dialog started by startActionUrl then owns
        // finishing.
        autoFinishScheduled = startActionUrl(request);
        if (autoFinishScheduled) {
            // finish this activity after a delay
            Globals.postDelayed(finishRunnable, 4000L);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // the first resume is skipped; any later one finishes this activity
        if (resumedOnce) {
            cancelAutoFinish();
        }
        resumedOnce = true;
    }

    @Override
    protected void onStop() {
        super.onStop();

        cancelAutoFinish();
    }

    /**
     * Removing the pending post before running keeps the delayed copy from firing later; when
     * nothing was scheduled, nothing happens.
     */
    private void cancelAutoFinish() {
        if (autoFinishScheduled) {
            Globals.removeCallbacks(finishRunnable);
            // run immediately
            finishRunnable.run();
        }
    }

    private boolean startActionUrl(Intent request) {
        if (request == null || request.getData() == null) {
            return false;
        }

        try {
            // Any Throwable from starting the target is caught, so a bad link leads to a dialog
            // rather than a crash.
            ActionUrlHelper.startActivityByActionUrl(request.getData().toString(), this, request);
            return true;
        } catch (Throwable e) {
            Log.error("DeepLinkActivity", "ActionUrlHelper.startActivityByActionUrl failed", e);
            ConsultationLogger.logWarning("DeepLinkActivity", "ActionUrlHelper.startActivityByActionUrl failed", e);

            // A version failure offers an update prompt, and every other failure gets the generic
            // unsupported-link dialog.
            if (e instanceof ActionUrlHelper.IllegalVersionException) {
                AdDialogBase dialogBase = new AdDialogBase(this);
                dialogBase.setMessage(getString(R.string.Message_Dialog_update_app_to_try));
                dialogBase.setButtonListener(new AdDialogBase.ButtonListener() {
                    @Override
                    public void onFirstAction() {
                        finishRunnable.run();
                    }

                    @Override
                    public void onSecondAction() {
                        // The preference is set only when the external launch reports success; the
                        // activity finishes either way.
                        if (ExternalLinkLauncher.launch(DeepLinkActivity.this)) {
                            PreferenceHelper.putBoolean("HAS_RATE_THIS_APP", true);
                        }
                        finishRunnable.run();
                    }
                });
                dialogBase.show();
            } else {
                ActionUrlHelper.showErrorDialog(this, R.string.Message_Dialog_unsupported_deeplink, (dialog, which) -> {
                    dialog.dismiss();
                    finishRunnable.run();
                });
            }

            // Failure returns false, so no auto-finish is scheduled and the dialog's buttons
            // remain the way out.
            return false;
        }
    }

    private static final class DeepLinkFilter {

        private final AtomicLong lastTime = new AtomicLong(0);
        private String lastUrl = "";

        /**
         * A different URL is always accepted. For a repeat, lastTime is refreshed only on
         * acceptance: the same URL at 1000 ms is accepted, at 1400 ms it is rejected (400 < 500),
         * and at 1600 ms it is accepted again (600 since 1000).
         */
        private boolean acceptRequest(String url) {
            long now = System.currentTimeMillis();
            if (!(Objects.equals(url, lastUrl) && now - lastTime.get() < 500)) {
                lastTime.set(now);
                lastUrl = url;
                return true;
            }
            return false;
        }
    }
}
