/*
 * Runs the one-on-one consultation reminder once per day, on slots aligned to the default start
 * time for a 24-hour period. OneOnOneRemindService.isReminderEnabled decides whether the job is
 * enabled. doWork calls OneOnOneRemindService.remind, and the job passes no parameters.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.heartbeat;

import com.pf.heartbeat.PfWorkManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.OneOnOneRemindService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class OneOnOneRemindWorkProvider extends PfWorkManager.ActionWorkProvider {
    @Override
    public boolean isEnabled() {
        return OneOnOneRemindService.isReminderEnabled();
    }

    @Override
    public Map<String, String> getParams() {
        return new HashMap<>();
    }

    @Override
    public PfWorkManager.Schedule getSchedule() {
        // A new Schedule object is built on every call; it holds no state, so every copy gives the
        // same times.
        return new PfWorkManager.Schedule() {
            @Override
            public long getPeriod() {
                return TimeUnit.MILLISECONDS.convert(24, TimeUnit.HOURS);
            }

            @Override
            public long getStartTime() {
                return PfWorkManager.getDefaultStartTime(getPeriod());
            }

            @Override
            public long getMinInterval() {
                // Zero sets no minimum gap between runs.
                return 0;
            }

            @Override
            public long getNextTime(long lastRun) {
                return alignToPeriod(lastRun) + getPeriod();
            }

            @Override
            public boolean isExpired(long nextScheduleTime) {
                // A scheduled time before the start of the current 24-hour slot means that day's
                // reminder was missed.
                return nextScheduleTime < alignToPeriod(System.currentTimeMillis());
            }

            @Override
            public PfWorkManager.DataType getDataType() {
                return PfWorkManager.DataType.ONE_ON_ONE_REMIND;
            }

            private long alignToPeriod(long time) {
                long anchor = getStartTime();
                long period = getPeriod();
                return (time - anchor) / period * period + anchor;
            }
        };
    }

    @Override
    protected void doWork() {
        OneOnOneRemindService.remind();
    }

}
