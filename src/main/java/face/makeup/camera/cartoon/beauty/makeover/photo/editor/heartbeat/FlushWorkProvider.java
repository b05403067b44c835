/*
 * Gives PfWorkManager a flush job with no parameters, whose period and on/off switch come from the
 * ABTestController worker-ping config for DataType.FLUSH. Runs are spaced from the last run rather
 * than aligned to slots. If the config lookup throws, the period falls back to 12 hours and the
 * job stays enabled.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat;

import android.app.AlarmManager;

import com.pf.heartbeat.PfWorkManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.abtest.ABTestController;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class FlushWorkProvider implements PfWorkManager.WorkProvider {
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
            // The five-minute constant is only the minimum gap between runs; it is not the period.
            return DEFAULT_PERIOD;
        }

        @Override
        public long getNextTime(long lastRun) {
            return lastRun + getPeriod();
        }

        @Override
        public boolean isExpired(long nextScheduleTime) {
            // A run counts as expired only once it is more than a full period late: with a
            // 5-minute period, a run due at 10:00 is expired from just after 10:05.
            return nextScheduleTime + getPeriod() < System.currentTimeMillis();
        }

        @Override
        public PfWorkManager.DataType getDataType() {
            return PfWorkManager.DataType.FLUSH;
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
        return new HashMap<>();
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        return workConfig;
    }
}
