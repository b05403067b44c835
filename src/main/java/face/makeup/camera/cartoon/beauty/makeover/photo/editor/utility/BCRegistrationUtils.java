/*
 * Runs an action at once or, when a registration condition is not met and no account is signed in,
 * opens the registration screen and keeps the action for runPendingAction. Each Condition decides
 * whether the action may skip registration.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.content.Context;
import android.content.Intent;

import com.cyberlink.beautycircle.controller.clflurry.TutorialTracker;
import com.cyberlink.beautycircle.controller.fragment.HoroscopeFragment;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.References;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.BCRegisterActivity;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.Date;

public class BCRegistrationUtils {
    public enum Condition {
        DOWNLOAD_LOOK() {
            @Override
            boolean isConditionMet() {
                // The stored download count is raised before it is read, so the check sees this
                // download. Without the brand preference, registration is asked whenever the count
                // is a multiple of five, e.g. 5 or 10.
                PreferenceHelper.increaseInt("DOWNLOAD_TEMPLATE_COUNT_5.5.0", 0);
                return QuickLaunchPreferenceHelper.BrandPreference.isEnabled()
                        || (PreferenceHelper.getInt("DOWNLOAD_TEMPLATE_COUNT_5.5.0", 0) % 5 != 0);
            }
        },
        DAILY_HOROSCOPE() {
            @Override
            boolean isConditionMet() {
                // Registration is asked only when the horoscope is locked and it was already
                // opened today.
                return HoroscopeFragment.isUnlocked() || !DateUtils.isToday(new Date(HoroscopeFragment.getLastOpenTime()));
            }
        };

        abstract boolean isConditionMet();
    }

    /**
     * Held weakly, so the action runs later only if something else still references it.
     */
    private static Reference<Runnable> pendingAction = References.empty();

    public static void runOrRequireRegistration(Context context, Runnable action, Condition registerCondition) {
        if (registerCondition.isConditionMet()) {
            action.run();
            return;
        }

        // A signed-in account skips registration; with no account and a null context, nothing runs
        // and nothing is stored.
        if (AccountManager.getAccount() != null) {
            action.run();
        } else if (context != null) {
            com.cyberlink.beautycircle.controller.clflurry.TutorialTracker.source = "look_store_popup";
            context.startActivity(new Intent(context, BCRegisterActivity.class));
            // Stored after the registration activity is started, replacing any earlier pending
            // action.
            pendingAction = new WeakReference<>(action);
        }
    }

    public static void runPendingAction() {
        // Posted through Globals rather than run inline. The reference is cleared after the action
        // runs, so it runs at most once.
        Globals.post(new Runnable() {
            @Override
            public void run() {
                Runnable action = pendingAction.get();

                if (action != null) {
                    action.run();
                    pendingAction = References.empty();
                }
            }
        });
    }
}
