/*
 * Base activity that hands every lifecycle callback to a per-activity Support object, which holds
 * the shared behaviour: a reference-counted busy dialog, tasks queued while paused, Rx disposables
 * released at destroy, back-press handlers and a "shown" signal that fires once both resume and
 * window focus have arrived. On create and resume Support also applies the brand locale, checks
 * external storage and consultation expiry, and may restart the app through the splash screen or
 * kill the process. ActivityDialogHelper shows subscription account-hold and payment dialogs and
 * gets its busy sessions from the same Support. Super is called before Support on the way up and
 * after it on the way down.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cyberlink.beautycircle.BaseActivity;
import com.cyberlink.beautycircle.utility.ExternalResumeHelper;
import com.cyberlink.uma.UMA;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.AppContext;
import com.pf.common.check.ViewHelper;
import com.pf.common.concurrent.Concurrents;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.AppLocale;
import com.pf.common.utility.BackPressHandlers;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.Log;
import com.pf.common.utility.ScreenOnHelper;
import com.pf.common.utility.StatusBarHelper;
import com.pf.common.utility.ToastUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.abtest.ABTestController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.CLFlurryAgentHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.FlurryEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.TorterraEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.ShareActionProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SessionFactory;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ViewHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.StorageMonitor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.AccountHoldInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPPreferences;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IapCallbackRegistry;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IapUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExpiredWebViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LibraryPickerActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SplashActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLicense;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.WebPageDownloader;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;
import w.dialogs.BackPressListener;
import w.dialogs.BusyIndicatorDialog;

/**
 * Base class that handles Activity lifecycle
 */
public class BaseFragmentActivity extends RateActivity implements EditorHost, ClickGuard.ThrottleProvider, ClickGuard.Provider {
    /**
     * A ScreenAwareSupport, so the screen-on state follows resume, pause and user interaction on
     * top of the plain Support behaviour.
     */
    protected final Support support = new ScreenAwareSupport(this);
    /**
     * The anonymous subclass sends both SessionFactory methods to support, so sessions opened by
     * the helper share the activity's single reference-counted busy dialog.
     */
    protected final ActivityDialogHelper dialogHelper = new ActivityDialogHelper(this) {
        @Override public BusySession noOpSession() {
            return support.noOpSession();
        }
        @Override public BusySession createSession(long showDelayMillis, int flags) {
            return support.createSession(showDelayMillis, flags);
        }
    };

    /** The helper through which controllers of this activity open busy sessions and dialogs. */
    public final ActivityDialogHelper getDialogHelper() {
        return dialogHelper;
    }

    /**
     * Decides when to show the subscription account-hold dialog; subclasses supply busy sessions
     * through the SessionFactory methods.
     */
    public abstract static class ActivityDialogHelper implements SessionFactory {
        private        boolean  alive      = true;
        private        Runnable onDismiss  = Runnables.doNothing();
        private        boolean  subscribed;
        /**
         * Passed as onDismiss to showAccountHoldDialog. Once the user has opened the payment page,
         * subscribed becomes true and the next onBillingResult calls checkSubscription instead of
         * showing the hold dialog again.
         */
        private        Runnable markSubscribed = new Runnable() {
            @Override public void run() {
                subscribed = true;
            }
        };

        private final Activity         activity;

        public ActivityDialogHelper(Activity activity) {
            this.activity = activity;
        }

        private IapCallbackRegistry.Listener iapListener =
            new IapCallbackRegistry.Listener() {
            };

        /**
         * Routes a billing result: after the payment page was opened it re-checks the held
         * subscription, otherwise it may show the hold dialog.
         */
        public void onBillingResult(com.perfectcorp.billing.BillingHelper.Callback response) {
            if (subscribed)
                checkSubscription(response);
            else
                showHoldDialogIfNeeded();
        }

        /**
         * Shows the dialog only while the stored display flag is set; otherwise it registers
         * iapListener, which releaseHold removes again from the activity's onPause.
         */
        public void showHoldDialogIfNeeded() {
            if (IAPPreferences.isDisplayAccountHoldDialog())
                showAccountHoldDialog(activity, markSubscribed, false);
            else
                IapCallbackRegistry.INSTANCE.addListener(iapListener);
        }


        public void releaseHold() {
            IapCallbackRegistry.INSTANCE.removeListener(iapListener);
        }

        /**
         * Static so any activity can call it. Unless force is true, nothing happens when a
         * subscription is already recorded. The display flag is cleared and the request time
         * stored before the dialog is posted, so the flag is used up even if the dialog never
         * appears.
         */
        public static void showAccountHoldDialog(final Activity activity, final Runnable onDismiss, boolean force) {
            if (IAPPreferences.hasSubscription() && !force)
                return;

            IAPPreferences.setDisplayAccountHoldDialog(false);
            IAPPreferences.setAccountHoldLastRequestTime(System.currentTimeMillis());
            // Posted to the UI thread, so billing callbacks on other threads may call this.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Later has no listener and only closes the dialog. Update payment opens the
                    // store's subscription page; onDismiss runs only after startActivity returned,
                    // and any exception (such as ActivityNotFoundException) is printed, which
                    // skips onDismiss.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.account_hold_dialog_title)
                            .setTitleColor(0xFFFF0000)
                            .setNegativeButton(R.string.dialog_Later, null)
                            .setPositiveButton(R.string.update_payment_details, new DialogInterface.OnClickListener() {
                                @Override public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        Intent intent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/account/subscriptions"));
                                        activity.startActivity(intent);
                                        if (onDismiss != null) {
                                            onDismiss.run();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setMessage(R.string.account_hold_dialog_description)
                            .show();
                }
            });
        }
        /**
         * The reverse guard of showAccountHoldDialog: without force, the dialog appears only when
         * a subscription is recorded.
         */
        public static void showPaymentSuccessDialog(final Activity activity, boolean force) {
            if (!IAPPreferences.hasSubscription() && !force)
                return;

            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.payment_success_title)
                            .setTitleColor(0xFFFF0000)
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .setMessage(R.string.payment_success_description)
                            .show();
                }
            });
        }

        public void setOnDismiss(Runnable runnable) {
            onDismiss = runnable;
        }

        public void setEnabled(boolean enabled) {
            this.alive = enabled;
        }

        /**
         * Checks account is on hold.
         */
        public void checkSubscription(com.perfectcorp.billing.BillingHelper.Callback response) {
            // Only the stored account-hold purchase is checked: its id is the single entry passed
            // to startSetup, and with no stored hold info nothing happens. A busy session with a
            // 500 ms show delay is opened before setup begins.
            ArrayList<String> subscriptionIds = new ArrayList<>();
            AccountHoldInfo accountHoldInfo = IAPPreferences.getAccountHoldInfo();
            if (accountHoldInfo != null) {
                subscriptionIds.add(accountHoldInfo.getPurchaseId());
                IapUtils iapUtils = new IapUtils();
                final BusySession session = createSession(500L, 0);
                iapUtils.startSetup(false, subscriptionIds, new com.perfectcorp.billing.BillingHelper.Callback() {
                });
            }
        }

    }

    /**
     * Support that keeps the screen on while the activity is resumed and passes each user
     * interaction to ScreenOnHelper.
     */
    private static class ScreenAwareSupport extends Support {
        private ScreenAwareSupport(Activity activity) {
            super(activity);
        }

        /**
         * super runs first, so the paused flag is cleared and queued tasks run before screen-on is
         * turned on. Resume then counts as a user interaction for ScreenOnHelper.
         */
        @Override public void onResumeSupport() {
            super.onResumeSupport();
            ScreenOnHelper.setActive(activity, true);
            onUserInteractionSupport();
        }

        @Override public void onPauseSupport() {
            super.onPauseSupport();
            ScreenOnHelper.setActive(activity, false);
        }

        @Override public void onUserInteractionSupport() {
            ScreenOnHelper.onUserInteraction(activity);
        }
    }

    /**
     * Lifecycle logic shared by activities. It takes a plain Activity, so callers outside
     * BaseFragmentActivity can use it if they call its lifecycle methods themselves.
     */
    public static class Support implements BaseSupport, StorageMonitor.MediaEjectListener {
        protected final Activity activity;

        public Support(Activity activity) {
            this.activity = ViewHelper.checkNotNull(activity);
            Log.info("ActivityLifecycle", "Support.<init> " + activity);
            // Globals is initialized here, before any other Support method reads it.
            Globals.ensureInitialized();
        }

        /** Shows the up arrow in the activity's action bar, when it has one. */
        public void setDisplayHomeAsUpEnabled(boolean enabled) {
            final android.app.ActionBar actionBar = activity.getActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(enabled);
            }
        }

        /**
         * Reads the paused state Globals keeps for this activity, not the local paused field
         * behind isPausedDeprecated.
         */
        public boolean isPausedFlag() {
            return Globals.isActivityPaused(activity);
        }

        /**
         * True when this activity is the first one of its task. Read from the task list, so an
         * activity may route its own isTaskRoot() here.
         */
        public boolean isTaskRoot() {
            // It compares component names rather than instances, so another instance of the same
            // class at the base of this task also gives true. It gives false when the
            // ActivityManager service is missing or no app task has this activity's task id.
            final android.app.ActivityManager manager = (android.app.ActivityManager) activity.getSystemService(android.content.Context.ACTIVITY_SERVICE);
            if (manager == null) {
                return false;
            }
            for (android.app.ActivityManager.AppTask task : manager.getAppTasks()) {
                final android.app.ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                if (info.taskId == activity.getTaskId()) {
                    return activity.getComponentName().equals(info.baseActivity);
                }
            }
            return false;
        }

        /**
         * Registers the activity with Globals and starts IAP before anything else. The finish task
         * is kept in finishTask so onDestroySupport can remove that same Runnable from Globals.
         */
        public void onCreateSupport(Bundle savedInstanceState) {
            Globals.onActivityCreated(activity);
            IapUtils.initialize(false);
            com.pf.common.debug.DebugTrace.mark("iapUtilsInitialize");
            Runnable runnable = scheduleFinish();
            if (runnable != null) {
                Globals.addFinishTask(runnable);
            }

            FlurryEvent.handleCrossIntent(activity.getIntent());

            // sessionFlag is static and is set right after the request starts, so at most one
            // location request is made per process, whether or not it succeeds.
            if (!isSessionFlagSet() && ABTestController.isGeoForegroundEnabled()) { // report the location only once per process
                recordLocationEvent();
                setSessionFlag();
            }

            AppLocale.apply(activity, QuickLaunchPreferenceHelper.BrandPreference.getLocale(), true);
            // This may finish the activity right after it was created, so later steps of onCreate
            // can run on a finishing activity.
            checkSpecialModeLeave();
        }

        /**
         * While consultation is active, every activity except LibraryPickerActivity and
         * EditViewActivity is restarted through the splash screen.
         */
        private void checkSpecialModeLeave() {
            // Restart through SplashActivity to leave the special mode.
            if (SkuDownloader.isConsultationActive()) {
                if (!(activity instanceof LibraryPickerActivity) && !(activity instanceof EditViewActivity)) {
                    restartThroughSplash(activity);
                }
            }
        }

        /** Closes the activity and opens the splash screen, which gets the activity's intent to return to. */
        public static void restartThroughSplash(Activity activity) {
            // The intent to return to is handed over twice: through a static setter on
            // SplashActivity and as the LEAVE_SPECIAL_MODE_BACK_INTENT extra. finish() comes after
            // startActivity so the splash screen opens from a live activity.
            SplashActivity.setRestartedIntent(activity.getIntent());
            final Intent intent =
                new Intent(activity.getApplicationContext(), SplashActivity.class)
                    .putExtra("LEAVE_SPECIAL_MODE_BACK_INTENT", activity.getIntent())
                    .putExtra("LEAVE_SPECIAL_MODE", true);
            activity.startActivity(intent);
            activity.finish();
        }

        public static boolean isConsultationActive() {
            return SkuDownloader.isConsultationActive();
        }

        /**
         * Static, so it is shared by every Support in the process and only reset when the process
         * restarts.
         */
        private static boolean sessionFlag;

        static void setSessionFlag() {
            sessionFlag = true;
        }

        static boolean isSessionFlagSet() {
            return sessionFlag;
        }

        public void onStartSupport() {
            CLFlurryAgentHelper.onStart(activity);
        }

        public void onNewIntent(Intent intent) {
            Log.info("ActivityLifecycle", "Support.onNewIntent " + activity);
        }

        public void onResumeSupport() {
            // Order matters: paused is cleared before pendingTasks are drained. Otherwise a queued
            // task that calls post() again would be queued a second time instead of running.
            saveState = false;
            StorageMonitor.getInstance().setListener(this);

            setPausedFlag(false);
            Concurrents.runAll(pendingTasks);

            // Currently the only fatal error is missing external storage. Its dialog ends the
            // process, so the checks below still run while the dialog is up.
            final String error = getFatalErrorText();
            if (!error.isEmpty()) {
                showFatalErrorDialog(error);
            }

            checkConsultationExpiry(activity);
            if (!(activity instanceof BaseActivity)) {
                ExternalResumeHelper.onResume();
            }

            // One half of the shown handshake. If window focus was gained before resume, the
            // signal is posted rather than sent inline, so it fires after onResume returns.
            // onPauseSupport cancels it if the activity pauses first.
            showStates.add(OnShowState.RESUME);
            if (showStates.contains(OnShowState.WINDOW_FOCUS_GAIN)) {
                showStates.clear();
                AppContext.post(showRunnable);
            }

            if (ConsultationModeUnit.hasPendingAction()) {
                ConsultationModeUnit.runPendingAction(activity);
            }

            // The license result is observed on the main thread; a false value hands the activity
            // to ConsultationLicense.handleInvalid. The subscription lives until onDestroySupport
            // disposes it.
            addDisposable(ConsultationLicense.checkResult.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(checked -> onConsultationChecked(checked)));
        }

        /**
         * checked is a boxed Boolean, so a null value would throw when it is unboxed here.
         */
        private void onConsultationChecked(Boolean checked) throws Exception {
            if (!checked) {
                ConsultationLicense.handleInvalid(activity);
            }
        }

        /**
         * Static so it can run for any activity. It exits when consultation is disabled or a test
         * config bypasses the limit, and also when the device is online and not in consultation
         * mode. So only offline use or consultation mode reach the time check.
         */
        public static void checkConsultationExpiry(final Activity activity) {
            if (!QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled() || TestConfigHelper.getInstance().isPassConsultationLimitation()) {
                return;
            }

            if (YMKNetworkAPI.isOnline() && !ConsultationModeUnit.isConsultationMode()) {
                return;
            }

            long end = QuickLaunchPreferenceHelper.BrandPreference.getConsultationEndTime();
            // An end time of 0 means no consultation end has been stored.
            if (end == 0) {
                return;
            }

            // Check if time is up.
            final long now  = System.currentTimeMillis();
            // For example, if end is one day in the past, now > end holds and the expiry path
            // runs. Any time at or before end returns without action.
            if (now > end) {
                // Once the expired page has been opened, expiredFlag stays set, so later resumes
                // in this process do nothing.
                if (isConsultationFlagSet()) {
                    return;
                }
                AppLocale.apply(activity, QuickLaunchPreferenceHelper.BrandPreference.getLocale(), false);
                // In consultation mode with an expired-page URL, the activity is replaced by a web
                // page with no top bar and no pull-to-refresh, and the dialog is skipped.
                if (ConsultationModeUnit.isConsultationMode() && !TextUtils.isEmpty(WebPageDownloader.getExpiredBrandPageUrl())) {
                    setExpiredFlag();
                    final Intent expiredPage = new Intent(activity, ExpiredWebViewActivity.class);
                    expiredPage.putExtra("RedirectUrl", WebPageDownloader.getExpiredBrandPageUrl());
                    expiredPage.putExtra("PULL_TO_REFRESH", false);
                    expiredPage.putExtra("HideTopBar", true);
                    activity.startActivity(expiredPage);
                    activity.finish();
                    return;
                }
                // isExpiredFlagSet reads fatalFlag, which onExpiredDialogShown sets. Once the
                // expiry dialog has been shown, later resumes in this process do not show it
                // again.
                if (isExpiredFlagSet()) {
                    return;
                }
                // The end date is formatted in the app locale. The message string depends on
                // whether the network is connected.
                final String dateString = new SimpleDateFormat("yyyy/MM/dd", AppLocale.getLocale()).format(end);
                final String message    = String.format(
                        activity.getString(YMKNetworkAPI.isNetworkConnected() ? R.string.consultation_expired : R.string.consultation_expired_no_network),
                        dateString);

                final AlertDialog dialog = new AlertDialog.BasicBuilder(activity)
                        .setMessageText((CharSequence) message)
                        .setPositiveButton(R.string.dialog_Ok, (okDialog, which) -> exitAppOnExpiry(activity, okDialog, which))
                        .create();
                // Not cancelable, so OK is the only way to close it, and OK ends the process.
                dialog.setCancelable(false);
                dialog.setOnShowListener(shownDialog -> onExpiredDialogShown(shownDialog));
                dialog.show();
            }
        }

        /**
         * Globals.prepareExit runs before finish and the process kill, so global cleanup happens
         * while the activity is still alive.
         */
        private static void exitAppOnExpiry(final Activity activity, DialogInterface dialog, int which)
        {
            Globals.prepareExit();
            activity.finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }

        /**
         * Runs from the dialog's show listener; its only effect is setting fatalFlag.
         */
        private static void onExpiredDialogShown(DialogInterface shownDialog) {
            killProcessIfNeeded();
        }

        static void killProcessIfNeeded() {
            fatalFlag = true;
        }

        private static boolean fatalFlag;

        public static boolean isExpiredFlagSet() {
            return fatalFlag;
        }

        static void setExpiredFlag() {
            expiredFlag = true;
        }
        public static boolean isConsultationFlagSet() {
            return expiredFlag;
        }

        private static boolean expiredFlag;

        public void onPauseSupport() {
            // Drops the storage listener and marks paused, so post() queues tasks until the next
            // resume.
            StorageMonitor.getInstance().resetListener(this);

            setPausedFlag(true);

            // Cancels a pending shown signal and forgets the resume. A focus gain after pause then
            // stays unmatched until the next resume.
            AppContext.removeCallbacks(showRunnable);
            showStates.remove(OnShowState.RESUME);
        }

        // Set in onSaveInstanceState(), cleared on resume.
        private boolean saveState;

        public void saveInstanceState(Bundle outState) {
            // Saves the StatusManager's current image id in the state bundle under the key
            // StatusManager:image.id.
            outState.putLong("StatusManager:image.id", StatusManager.getInstance().getImageId());
            saveState = true;
        }

        public void onStopSupport() {
            CLFlurryAgentHelper.onStop(activity);
        }

        public void onDestroySupport() {
            // Completes the shown subject, so observeActivity subscribers get onComplete. Then
            // every disposable added through addDisposable is disposed.
            Globals.onActivityDestroyed(activity);
            if (finishTask != null) {
                Globals.removeFinishTask(finishTask);
                finishTask = null;
            }
            activitySubject.onComplete();

            Log.verbose("BaseFragmentActivity", "disposables size:" + disposables.size());
            disposables.dispose();
            // The busy dialog is dismissed no matter how many sessions are open. busyDialog
            // becomes null, so handles closed later find nothing showing and leave busyCount
            // unchanged.
            if (isBusyIndicatorShowing()) {
                busyCount = 0;
                try {
                    busyDialog.dismiss();
                } catch (Throwable e) {
                    Log.e("BaseFragmentActivity", "onDestroy", e);
                }
                busyDialog = null;
            }
        }

        public boolean handleActivityResult(int requestCode, int resultCode, Intent intent) {
            Log.info("ActivityLifecycle", "Support.onActivityResult " + this);
            // The share callback manager gets the result first. true means it was handled, and the
            // activity then skips super.onActivityResult.
            if (ShareActionProvider.callbackManager.onActivityResult(requestCode, resultCode, intent))
                return true;
            return false;
        }

        /**
         * All three overloads do the same work: applyStatusBarColor only adds the test GC button,
         * and StatusBarHelper then sets the status bar colour.
         */
        public void onSetContentView(int layoutResID) {
            applyStatusBarColor();
            StatusBarHelper.setColor(activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void onSetContentView(View view) {
            applyStatusBarColor();
            StatusBarHelper.setColor(activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void onSetContentView(View view, ViewGroup.LayoutParams params) {
            applyStatusBarColor();
            StatusBarHelper.setColor(activity.getWindow(), R.color.pfcommon_status_bar);
        }

        public void applyStatusBarColor() {
            addGcButton((ViewGroup) activity.getWindow().getDecorView());
        }

        /**
         * Only when the test config enables it. The button is inflated with the decor view as
         * parent so it gets layout params, without attaching it, and then added on top of the
         * content.
         */
        private void addGcButton(ViewGroup container) {
            if (!TestConfigHelper.getInstance().isEnableGcButton()) {
                return;
            }
            final TextView gcButton = (TextView) LayoutInflater.from(activity).inflate(R.layout.unit_gc_button, container, false);
            gcButton.setOnClickListener(v -> runGc(v));
            container.addView(gcButton);
        }

        /**
         * Requests garbage collection and then finalization.
         */
        private static void runGc(View view) {
            Runtime.getRuntime().gc();
            Runtime.getRuntime().runFinalization();
        }

        @Deprecated
        private Runnable finishTask;

        @Deprecated
        private Runnable scheduleFinish() {
            // The same Runnable is kept in finishTask so onDestroySupport can remove it from
            // Globals.
            return finishTask = () -> finishActivity();
        }

        /**
         * Skips finish() when the activity is already finishing.
         */
        private void finishActivity() {
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }

        private boolean paused;

        @Deprecated
        public boolean isPausedDeprecated() {
            return paused;
        }

        /**
         * The only writer of paused; it is called from resume and pause.
         */
        private void setPausedFlag(boolean isPaused) {
            paused = isPaused;
        }

        // Tasks posted while paused, run on resume.
        private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();

        @Override
        public boolean post(Runnable task) {
            if (isPausedDeprecated()) {
                pendingTasks.add(task);
                return false;
            }
            task.run();
            return true;
        }

        // Tied to this Activity, disposed in onDestroy.
        private final CompositeDisposable disposables = new CompositeDisposable();

        @Override
        public void addDisposable(Disposable disposable) {
            disposables.add(disposable);
        }

        @Override
        public void removeDisposable(Disposable disposable) {
            disposables.remove(disposable);
        }

        /**
         * The two events that together make the shown signal. showStates is cleared each time the
         * signal is sent.
         */
        private enum OnShowState {
            RESUME,
            WINDOW_FOCUS_GAIN,
        }
        private final Runnable showRunnable = new Runnable() {
            @Override public void run() {
                activitySubject.onNext(activity);
            }
        };
        private final Set<OnShowState> showStates = EnumSet.noneOf(OnShowState.class);

        /**
         * The subject is only exposed through a hidden Observable, so callers can subscribe but
         * cannot push events.
         */
        private final PublishSubject<Activity> activitySubject = PublishSubject.create();
        private final io.reactivex.Observable<Activity> activityObservable = activitySubject.hide();

        @Override
        public io.reactivex.Observable<Activity> observeActivity() {
            return activityObservable;
        }

        /**
         * Example trace: resume adds RESUME; focus gain adds WINDOW_FOCUS_GAIN, finds RESUME,
         * clears the set and sends the signal at once. Losing and regaining focus without a new
         * resume sends nothing, because RESUME was cleared.
         */
        public void onWindowFocusChangedSupport(boolean hasFocus) {
            if (hasFocus) {
                showStates.add(OnShowState.WINDOW_FOCUS_GAIN);
                if (showStates.contains(OnShowState.RESUME)) {
                    showStates.clear();
                    activitySubject.onNext(activity);
                }
            } else {
                showStates.remove(OnShowState.WINDOW_FOCUS_GAIN);
            }
        }

        @Override
        public void onMediaEject(Uri uri) {
            if (uri == null)
                return;

            String ejectPath = uri.getPath();
            if (ejectPath == null)
                return;

            File f = Environment.getExternalStorageDirectory();
            if (f == null || ejectPath.equalsIgnoreCase(f.getAbsolutePath())) {
                Log.d("BaseFragmentActivity", "ExternalStorage: " + ejectPath + " unavailable!");
                showFatalErrorDialog(activity.getString(R.string.common_error_no_external_storage));
            }
        }

        /**
         * Despite the interface name, this opens a real busy session, with a 1500 ms show delay
         * and no minimum display time.
         */
        @Override
        public BusySession noOpSession() {
            return createSession(1500L, 0);
        }

        @Override
        public BusySession createSession(long showDelayMillis, int flags) {
            return showBusyIndicatorSupport(showDelayMillis, flags, 0L);
        }

        /**
         * Reference counted: only the first caller builds and shows the dialog, and resets the
         * click guard. Later callers only raise busyCount, and their delay and minTime are
         * ignored. For example, two sessions give a count of 2; closing one leaves the dialog up,
         * and closing the second dismisses it. When ActivityGuard fails, a NO_OP handle is
         * returned and the count is untouched.
         */
        public BusySession showBusyIndicatorSupport(long delay, int flags, long minTime) {
            traceBusyIndicator("showBusyIndicator");
            if (!ActivityGuard.of(activity).pass()) {
                return ViewHandler.NO_OP;
            } else {
                if (!isBusyIndicatorShowing()) {
                    getClickGuard().reset();
                    busyDialog = new BusyIndicatorDialog.Builder(activity).setShowDelay(delay).setMinDisplay(minTime).build();
                    try {
                        if (statusBarFlag) {
                            w.utility.WindowUtils.hideStatusBar(busyDialog.getWindow());
                        }
                        busyDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        retryShowBusyIndicator();
                    } catch (Throwable e) {
                        Log.warn("BaseFragmentActivity", "showBusyIndicator error.", e);
                    }
                }
                busyCount++;
                return new BusyIndicatorHandle();
            }
        }

        private void retryShowBusyIndicator() {
            // The subscription stays active until destroy, and each shown signal re-checks the
            // dialog. Errors are dropped by the empty consumer.
            addDisposable(
                observeActivity().subscribe(activity -> showDialogIfHidden(activity), io.reactivex.internal.functions.Functions.emptyConsumer())
                );
        }

        private void showDialogIfHidden(Activity shownActivity) throws Exception {
            // Shows the dialog again only if a busy session is still open and the dialog is not
            // already on screen.
            if (isBusyIndicatorShowing() && !busyDialog.isShowing()) {
                busyDialog.show();
            }
        }

        @Deprecated
        public void hideBusyIndicatorSupport() {
            traceBusyIndicator("hideBusyIndicator");
            if (isBusyIndicatorShowing()) {
                busyCount--;
                if (busyCount == 0) {
                    try {
                        busyDialog.dismiss();
                    } catch (Throwable e) {
                        Log.e("BaseFragmentActivity", "hideBusyIndicator", e);
                    }

                    busyDialog = null;
                }
            }
        }

        private boolean isBusyIndicatorShowing() {
            return busyDialog != null;
        }

        public final void traceBusyIndicator(String methodName) {
        }

        /**
         * Handle returned for each session. closed makes close() work only once, so one handle
         * cannot lower busyCount twice, and it turns the setters into no-ops.
         */
        private class BusyIndicatorHandle implements ViewHandler {
            boolean closed;
            @Override
            public void close() {
                if (closed) {
                    return;
                }
                hideBusyIndicatorSupport();
                closed = true;
            }

            @Override public void addOverlay(View view) {
                if (!closed) {
                    busyDialog.setCustomView(view);
                }
            }

            @Override
            public void setLayoutId(int layoutId) {
                if (!closed) {
                    busyDialog.setCustomLayout(layoutId);
                }
            }

            @Override
            public void setHiddenViews(Iterable<View> views) {
                if (!closed) {
                    busyDialog.setTouchPassThrough(views);
                }
            }

            @Override
            public void setEnabled(boolean enabled) {
                if (!closed) {
                    busyDialog.setCancelable(enabled);
                }
            }

            /**
             * These two check for a missing dialog instead of closed, so they still reach the
             * shared dialog after this handle is closed, as long as another session keeps it open.
             */
            @Override public void showDialog(BackPressListener listener) {
                if (busyDialog == null) {
                    return;
                }
                busyDialog.setBackPressListener(listener);
            }

            @Override public void setWindowCallback(final Window.Callback callback) {
                if (busyDialog == null) {
                    return;
                }
                busyDialog.setTouchEventTarget(callback);
            }
        }

        /**
         * Empty here; ScreenAwareSupport overrides it.
         */
        public void onUserInteractionSupport() {

        }

        /**
         * The brand locale is applied again because a configuration change can reset the
         * resources' locale.
         */
        public void onConfigurationChangedSupport(Configuration newConfig) {
            AppLocale.apply(activity, QuickLaunchPreferenceHelper.BrandPreference.getLocale(), true);
        }

        private int busyCount;
        /**
         * The ClickGuard returned by getClickGuard. It is reset each time a new busy dialog is
         * built, and the activity uses it to throttle back presses.
         */
        protected final ClickGuard statusBarState = new ClickGuard();
        private BusyIndicatorDialog busyDialog;
        /**
         * When true, each new busy dialog hides the status bar before it is shown.
         */
        private boolean statusBarFlag;

        /**
         * Back-press handlers: runOrQueue adds one and returns its key, consumeKey removes it by
         * that key, and consumeBackPress dispatches while any are registered.
         */
        private final BackPressHandlers backPressGuard = new BackPressHandlers();

        public final int runOrQueue(Runnable runnable) {
            return backPressGuard.add(runnable);
        }

        public final boolean consumeKey(int key) {
            return backPressGuard.remove(key);
        }

        public final boolean consumeBackPress() {
            // false tells the caller that no handler was registered, so the default back behaviour
            // should run.
            if (backPressGuard.isEmpty()) {
                return false;
            } else {
                backPressGuard.dispatch();
                return true;
            }
        }

        @Override
        public ClickGuard getClickGuard() {
            return statusBarState;
        }

        private void showFatalErrorDialog(final String message) {
            // Runs on the UI thread. If building or showing the dialog throws, the process is
            // killed right away instead of waiting for OK.
            activity.runOnUiThread(new Runnable() {
                @Override public void run() {
                    try {
                        showErrorDialog();
                    } catch (Throwable e) {
                        Log.e("BaseFragmentActivity", "showDlgAndKillProcessDueToFatalError", e);
                        killProcessOnFatal();
                    }
                }

                private void showErrorDialog() {
                    new AlertDialog.Builder(activity)
                            .setNoTitle()
                            .setMessageText((CharSequence) message)
                            .setPositiveButton(R.string.dialog_Ok, (dialog, which) -> onErrorDialogOk(dialog, which))
                            .show();
                }

                private void onErrorDialogOk(DialogInterface dialog, int which) {
                    killProcessOnFatal();
                }

                // The message is reported to UMA before the kill, after Globals.prepareExit and
                // finish().
                private void killProcessOnFatal() {
                    Globals.prepareExit();
                    activity.finish();
                    UMA.report("fatal:" + message);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        }

        /**
         * Returns the no-storage message, or an empty result when storage is available, which
         * onResumeSupport takes as no error.
         */
        private String getFatalErrorText() {
            if (!Globals.isExternalStorageAvailable()) {
                return activity.getString(R.string.common_error_no_external_storage);
            }
            return "";
        }

        private void recordLocationEvent() {
            Log.info("BaseFragmentActivity", "recordLocationEvent");
            // The request runs on the io scheduler with no observeOn, so onLocation and
            // onLocationError run on that background thread.
            addDisposable(Single.wrap(new com.pf.heartbeat.location.LocationProvider(activity.getApplicationContext()).requestLocation()).subscribeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(location -> onLocation(location), error -> onLocationError(error)));
        }

        private static void onLocationError(Throwable error) throws Exception {
            Log.info("BaseFragmentActivity", "onError(): ", error);
        }

        /**
         * A null location still sends an event, with empty accuracy and coordinates and available
         * set to false. Coordinates are rounded with LocationProvider.roundCoordinate before they
         * are sent.
         */
        private void onLocation(Location location) throws Exception {
            Log.info("BaseFragmentActivity", "onNext(): location: " + location);
            boolean locationAvailable = location != null;
            new TorterraEvent.Builder()
                .setAccuracy(        locationAvailable ? String.valueOf(location.getAccuracy())                                                              : "")
                .setColor1(          locationAvailable ? String.valueOf(com.pf.heartbeat.location.LocationProvider.roundCoordinate(location.getLatitude()))  : "")
                .setColor2(          locationAvailable ? String.valueOf(com.pf.heartbeat.location.LocationProvider.roundCoordinate(location.getLongitude())) : "")
                .setAvailable(       locationAvailable)
                .send();
        }

        /**
         * Posted to the UI thread, so it can be called from any thread.
         */
        public void showToast(final String errorMessage) {
            activity.runOnUiThread(
                () -> ToastUtils.show(errorMessage)
            );
        }

        public void setStatusBarFlag(boolean flag) {
            statusBarFlag = flag;
        }

    }

    @Override public final void onBackPressed() {
        // A press within 400 ms of the last click the guard recorded is ignored. onBackPressed is
        // final, so subclasses change behaviour through handleBackPress.
        if (getClickGuard().isTooFrequent(400L, TimeUnit.MILLISECONDS, (View) null)) {
            return;
        }
        handleBackPress();
    }

    public void handleBackPress() {
        // Registered back-press handlers come first; only when there are none does the default
        // behaviour run.
        if (!support.consumeBackPress()) {
            super.onBackPressed();
        }
    }

    /**
     * Leaves the page. When nothing sits below it in the task, the parent page (openParentPage)
     * is opened first, so going back does not leave the app with nothing behind it.
     */
    public boolean goBack() {
        // Always returns true, after openParentPage (when needed) and finish().
        if (isTaskRoot()) {
            openParentPage();
        }
        finish();
        return true;
    }

    /** Opens the page above this one; pages without one return false. */
    public boolean openParentPage() {
        return false;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        // On the way up super runs first; the Support call may finish the activity or restart it
        // through the splash screen.
        super.onCreate(savedInstanceState);
        support.onCreateSupport(savedInstanceState);
    }

    @Override protected void onStart() {
        super.onStart();
        support.onStartSupport();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        support.onNewIntent(intent);
    }

    @Override protected void onResume() {
        super.onResume();
        support.onResumeSupport();
    }

    @Override protected void onPause() {
        // On the way down Support runs before super. releaseHold drops the IAP listener registered
        // by showHoldDialogIfNeeded.
        support.onPauseSupport();
        dialogHelper.releaseHold();
        super.onPause();
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Runs after super, so the image id is added to the bundle the framework has already
        // filled.
        support.saveInstanceState(outState);
    }

    @Override protected void onStop() {
        support.onStopSupport();
        super.onStop();
    }

    @Override protected void onDestroy() {
        // Support cleanup, including disposing subscriptions and dismissing the busy dialog, runs
        // while the activity is still valid, before super.onDestroy.
        support.onDestroySupport();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results the share callback manager handles never reach super.
        if (support.handleActivityResult(requestCode, resultCode, intent))
            return;
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        support.onSetContentView(layoutResID);
    }

    @Override public void setContentView(View view) {
        super.setContentView(view);
        support.onSetContentView(view);
    }

    @Override public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        support.onSetContentView(view, params);
    }

    /**
     * Lets code that holds this activity use the Support's back-press handlers.
     */
    public final boolean consumeBackPress() {
        return support.consumeBackPress();
    }

    /**
     * The returned key is what consumeQueuedTask takes to remove the handler again.
     */
    public final int runOrQueue(Runnable runnable) {
        return support.runOrQueue(runnable);
    }

    public final boolean consumeQueuedTask(int id) {
        return support.consumeKey(id);
    }

    /**
     * Returns Globals' paused state for this activity, the same value as Support.isPausedFlag.
     */
    public boolean isSpecialModeActive() {
        return support.isPausedFlag();
    }

    @Deprecated
    public boolean isPaused() {
        return support.isPausedDeprecated();
    }

    /**
     * Final so every subclass queues tasks while paused in the same way.
     */
    @Override public final boolean post(Runnable task) {
        return support.post(task);
    }

    /**
     * Subscribers get this activity each time resume and window focus have both arrived, and
     * completion at destroy.
     */
    @Override public io.reactivex.Observable<Activity> observeActivity() {
        return support.observeActivity();
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        support.onWindowFocusChangedSupport(hasFocus);
    }

    @Override
    public BusySession noOpSession() {
        return support.noOpSession();
    }

    @Override
    public BusySession createSession(long showDelayMillis, int flags) {
        return support.createSession(showDelayMillis, flags);
    }

    /** Shows the busy indicator at once; closing the returned handle (a ViewHandler) takes it down. */
    public BusySession showBusyIndicator() {
        return support.showBusyIndicatorSupport(0L, 0, 0L);
    }

    @Deprecated
    public void hideBusyIndicator() {
        // Lowers the busy count once. Prefer closing the handle, which guards against a second
        // decrement.
        support.hideBusyIndicatorSupport();
    }

    @Override
    public ClickGuard getClickGuard() {
        return support.getClickGuard();
    }

    @Override
    public void onUserInteraction() {
        support.onUserInteractionSupport();
    }

    public Support getSupport() {
        return support;
    }

    /**
     * Shows errorMessage as a toast on the UI thread; no busy dialog is involved.
     */
    public void showBusyIndicatorWithTag(String errorMessage) {
        support.showToast(errorMessage);
    }

    @Override
    public void addDisposable(Disposable disposable) {
        support.addDisposable(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable) {
        support.removeDisposable(disposable);
    }

    @Override  public void onConfigurationChanged(Configuration newConfig) {
        // The locale is applied again after each configuration change.
        super.onConfigurationChanged(newConfig);
        support.onConfigurationChangedSupport(newConfig);
    }
}
