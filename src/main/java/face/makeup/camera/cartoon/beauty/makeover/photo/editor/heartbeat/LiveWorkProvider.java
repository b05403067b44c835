/*
 * Schedules a LIVE job whose work refreshes local notifications through
 * LocalNotificationServices.update(true). Its period and enabled flag follow the worker-ping
 * config for DataType.LIVE, with runs spaced from the last run. If the lookup throws, the period
 * falls back to 12 hours and the job stays enabled. The five-minute constant only sets the minimum
 * gap between runs.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat;

import android.app.AlarmManager;

import com.cyberlink.beautycircle.service.notification.LocalNotificationServices;
import com.pf.heartbeat.PfWorkManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.abtest.ABTestController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public final class LiveWorkProvider extends PfWorkManager.ActionWorkProvider {
    private static final long DEFAULT_PERIOD = TimeUnit.MINUTES.toMillis(5);

    private final PfWorkManager.Schedule workConfig = new PfWorkManager.Schedule() {
        @Override
        public long getPeriod() {
            try {
                return ABTestController.getWorkerPing(getDataType()).period;
            } catch (Throwable t) {
                return AlarmManager.INTERVAL_HALF_DAY;
            }
        }

        @Override
        public long getStartTime() {
            return 0;
        }

        @Override
        public long getMinInterval() {
            return DEFAULT_PERIOD;
        }

        @Override
        public long getNextTime(long lastRun) {
            return lastRun + getPeriod();
        }

        @Override
        public boolean isExpired(long nextScheduleTime) {
            // A run counts as expired only when more than one whole period has passed since its
            // scheduled time, so a slightly late run is still kept.
            return nextScheduleTime + getPeriod() < System.currentTimeMillis();
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.LIVE;
        }
    };

    @Override
    public boolean isEnabled() {
        try {
            return ABTestController.getWorkerPing(workConfig.getDataType()).isEnable;
        } catch (Throwable t) {
            return true;
        }
    }

    @Override
    public Map<String, String> getParams() {
        // Each call returns a new empty map, so this job supplies no parameters.
        return new HashMap<>();
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return workConfig;
    }

    @Override
    public void doWork() {
        LocalNotificationServices.update(true);
    }

}
