// Stand-in for the maker's periodic work (heartbeat) manager, written from the app's call sites: it keeps
// the registered work providers and their schedules and runs action work when it is due; it sends no
// heartbeat anywhere. The device's alarm is the main looper: due work runs there, timed by the host's
// clock (SystemClock), which the device's alarms follow.
package com.pf.heartbeat;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class PfWorkManager {
    private static final PfWorkManager INSTANCE = new PfWorkManager();

    private final List<WorkInfo> works = new CopyOnWriteArrayList<>();
    private Handler handler;
    private final Runnable tick = this::runDueWork;

    protected PfWorkManager() {
    }

    public static PfWorkManager getInstance() {
        return INSTANCE;
    }

    /** The wall time at the host's start (taken again when its clock starts over), and the clock's last reading. */
    private static long bootTime;
    private static long lastElapsed = Long.MAX_VALUE;

    /** The time now: the wall time at the host's start plus the time its clock has run since. */
    static synchronized long now() {
        long elapsed = SystemClock.elapsedRealtime();
        if (elapsed < lastElapsed) {
            bootTime = System.currentTimeMillis() - elapsed;
        }
        lastElapsed = elapsed;
        return bootTime + elapsed;
    }

    /**
     * The first start time for a period: the next multiple of the period counted from today's local
     * midnight (now itself when the period is not positive).
     */
    public static long getDefaultStartTime(long period) {
        long now = now();
        if (period <= 0) {
            return now;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        long midnight = c.getTimeInMillis();
        long steps = (now - midnight) / period + 1;
        return midnight + steps * period;
    }

    /** Registers a work provider; it is first due at its schedule's start time (or now). */
    public void register(WorkProvider provider) {
        Schedule s = provider.getSchedule();
        long start = s.getStartTime() > 0 ? s.getStartTime() : now();
        // One work a kind: registering a kind again replaces it.
        works.removeIf(w -> w.getAction().equals(s.getDataType().name()));
        works.add(new WorkInfo(provider, start));
        scheduleNext();
    }

    /** Runs every enabled action work that is due, and schedules its next run. */
    public void runDueWork() {
        long now = now();
        for (WorkInfo info : works) {
            if (info.isEnabled() && info.getNextWakeupTime() <= now) {
                info.run(now);
            }
        }
        scheduleNext();
    }

    private void scheduleNext() {
        long next = Long.MAX_VALUE;
        for (WorkInfo info : works) {
            if (info.isEnabled()) {
                next = Math.min(next, info.getNextWakeupTime());
            }
        }
        if (handler != null) {
            handler.removeCallbacks(tick);
        }
        // A new handler each time: the main looper's queue is renewed between app starts in one process.
        handler = new Handler(Looper.getMainLooper());
        if (next != Long.MAX_VALUE) {
            handler.postDelayed(tick, Math.max(0, next - now()));
        }
    }

    /** The registered works. */
    public io.reactivex.Single<List<WorkInfo>> getWorkInfos() {
        return io.reactivex.Single.fromCallable(() -> new ArrayList<>(works));
    }

    /** Kinds of periodic work. */
    public enum DataType {
        FLUSH, LIVE, NOTIFICATION, CN_NOTIFICATION, LOCATION, ONE_ON_ONE_REMIND
    }

    /** A work's timing. */
    public interface Schedule {
        long getPeriod();

        long getStartTime();

        long getMinInterval();

        long getNextTime(long lastRun);

        boolean isExpired(long nextScheduleTime);

        DataType getDataType();
    }

    /** A periodic work: its on/off state, parameters and schedule. */
    public interface WorkProvider {
        boolean isEnabled();

        Map<String, String> getParams();

        Schedule getSchedule();
    }

    /** A periodic work that runs code on this device each time it is due. */
    public abstract static class ActionWorkProvider implements WorkProvider {
        protected abstract void doWork();
    }

    /** The period and on/off state of a work, as the remote config gives them. */
    public static class PingConfig {
        public long period = 12L * 60 * 60 * 1000;
        public boolean isEnable = true;
    }
}
