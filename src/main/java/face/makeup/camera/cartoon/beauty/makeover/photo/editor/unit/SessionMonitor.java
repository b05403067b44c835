/*
 * Reacts to analytics session events. A session start logs its source. A session end records the
 * launch time, schedules the next notification through DauPromoteUnit, stores the end time for
 * rule notifications and resets exclusive mode if it is active.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import com.cyberlink.uma.countly.UmaSession;
import com.perfectcorp.rulenotification.RuleNotificationHelper;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.SessionSource;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.dau.DauPromoteUnit;

public class SessionMonitor implements UmaSession.Listener {
    @Override
    public void onSessionStart(String key, String value) {
        new SessionSource().log();
    }

    @Override
    public void onSessionEnd(String key, String value) {
        DauPromoteUnit.recordLaunchTime();
        DauPromoteUnit.scheduleNextNotification("YMKSessionMonitor");
        RuleNotificationHelper.setLastSessionTime(System.currentTimeMillis());
        if (ExclusiveModeUnit.isActive()) {
            ExclusiveModeUnit.reset();
        }
    }
}
