/*
 * Shows an app upgrade dialog built from upgrade info stored by setUpgradeInfo, and decides when
 * to offer it unasked. showUpgradeIfNeeded waits for the network init future and then calls
 * showUpgradeDialog if the activity is still usable and shouldShowUpgrade agrees. The dialog bumps
 * a shown count on each display and records the time on dismissal, and those two preferences drive
 * the next decision. Every show, upgrade and cancel is logged as an event.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.app.Activity;
import android.text.TextUtils;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.guava.FutureHelper;
import com.pf.common.utility.ActivityGuard;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKUpgradeNoticeEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.InitResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ExternalLinkLauncher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;

public final class UpgradeNoticeDialog {
    private static InitResponse.UpgradeInfo sUpgradeInfo;

    /**
     * Show the upgrade promotion on specific conditions.
     *
     * @param activity Host activity
     */
    public static void showUpgradeIfNeeded(final Activity activity) {
        // Holding the activity weakly keeps a pending network callback from retaining a finished
        // activity, and the guard check handles the case where it has gone. A failed init shows
        // nothing.
        final Reference<Activity> activityRef = new WeakReference<>(activity);
        FutureHelper.addCallback(YMKNetworkAPI.getInitFuture(), new FutureCallback<String>() {
            @Override
            public void onSuccess(String result) {
                Activity activity = activityRef.get();
                if (ActivityGuard.of(activity).pass() && shouldShowUpgrade()) {
                    showUpgradeDialog(activity, null, null);
                }
            }

            @Override
            public void onFailure(Throwable t) {
            }
        });
    }

    /**
     * Show upgrade dialog, gui style.
     *
     * @param activity   Host activity
     * @param onExitAction called when the user cancels the dialog
     */
    public static AlertDialog showUpgradeDialog(
            final Activity activity,
            final Runnable dismissCallback,
            final Runnable onExitAction) {

        // Reads the stored upgrade info directly, so setUpgradeInfo must have supplied it before
        // this is called.
        final InitResponse.UpgradeInfo upgradeInfo = sUpgradeInfo;
        PreferenceHelper.increaseUpgradeNoticeShownCount();
        // The count after incrementing doubles as the identifier that ties this display's show,
        // upgrade and cancel events together.
        final String sessionIdentifier = Long.toString(PreferenceHelper.getUpgradeNoticeShownCount());
        final YMKUpgradeNoticeEvent.Page page = activity instanceof LauncherActivity ? YMKUpgradeNoticeEvent.Page.home : YMKUpgradeNoticeEvent.Page.others;

        // Empty server texts fall back to the app's own title, hint and button strings.
        String dialogTitle = TextUtils.isEmpty(upgradeInfo.title) ? activity.getString(R.string.dialog_update_title) : upgradeInfo.title;
        String dialogBuildHint = TextUtils.isEmpty(upgradeInfo.description) ? activity.getString(R.string.dialog_update_build_hint) : upgradeInfo.description;
        String dialogButton = TextUtils.isEmpty(upgradeInfo.buttonText) ? activity.getString(R.string.dialog_update_btn) : upgradeInfo.buttonText;

        AlertDialog.Builder _builder = new AlertDialog.Builder(activity)
                .setLayout(R.layout.upgrade_promotion_dialog)
                .setTitle(dialogTitle)
                .setMessage(dialogBuildHint)
                .setPositiveButton(dialogButton, (dialog, which) -> {
                    new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.upgrade, sessionIdentifier).log();
                    ExternalLinkLauncher.openAppStore(activity);
                });

        // A forced upgrade gets no cancel button and is not cancelable, so neither a cancel button
        // nor a back-key cancel is offered.
        if (!upgradeInfo.forceUpgrade) {
            _builder.setNegativeButton(R.string.star_dialog_negative, (dialog, which) -> {
                new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.cancel, sessionIdentifier).log();
                if (onExitAction != null) {
                    onExitAction.run();
                }
            });
        } else {
            _builder.setCancelable(false);
        }

        final AlertDialog dialog = _builder.create();

        // The shown time is saved on dismissal, not on show, so the one-day wait in
        // shouldShowUpgrade counts from when the user closed the dialog.
        dialog.setOnDismissListener(dialog1 -> {
            PreferenceHelper.setUpgradeNoticeShownTime(System.currentTimeMillis());
            if (dismissCallback != null) {
                dismissCallback.run();
            }
        });

        dialog.setCancelable(!upgradeInfo.forceUpgrade);
        dialog.show();

        new YMKUpgradeNoticeEvent(page, YMKUpgradeNoticeEvent.Operation.show, sessionIdentifier).log();

        return dialog;
    }

    public static void setUpgradeInfo(InitResponse.UpgradeInfo upgradeInfo) {
        sUpgradeInfo = upgradeInfo;
    }

    /**
     * Only Google-store builds with valid upgrade info qualify. A forced upgrade always qualifies.
     * Otherwise the notice is offered while it has been shown fewer than two times and a day has
     * passed since the last dismissal: shown once and closed 25 hours ago gives true, and closed
     * 23 hours ago gives false.
     */
    private static boolean shouldShowUpgrade() {
        if (StoreProvider.CURRENT == StoreProvider.Google) {
            if (sUpgradeInfo != null && sUpgradeInfo.isValid()) {
                if (sUpgradeInfo.forceUpgrade) {
                    return true;
                }
                if (PreferenceHelper.getUpgradeNoticeShownCount() >= 2) {
                    return false;
                }
                long lastRecordedTime = PreferenceHelper.getUpgradeNoticeShownTime();
                final long ONE_DAY_MILLIS = TimeUnit.DAYS.toMillis(1);
                return (System.currentTimeMillis() - lastRecordedTime) >= ONE_DAY_MILLIS;
            }
        }
        return false;
    }
}
