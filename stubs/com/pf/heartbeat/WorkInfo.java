// Stand-in for the maker's work state (one registered periodic work), written from the app's call sites.
package com.pf.heartbeat;

public class WorkInfo {
    private final PfWorkManager.WorkProvider provider;
    private volatile long nextWakeupTime;
    private volatile long lastSuccessTime;

    WorkInfo(PfWorkManager.WorkProvider provider, long firstTime) {
        this.provider = provider;
        this.nextWakeupTime = firstTime;
    }

    /** The work's kind, e.g. "FLUSH". */
    public String getAction() {
        return provider.getSchedule().getDataType().name();
    }

    public boolean isEnabled() {
        return provider.isEnabled();
    }

    public long getLastSuccessTime() {
        return lastSuccessTime;
    }

    public long getNextWakeupTime() {
        return nextWakeupTime;
    }

    void run(long now) {
        if (provider instanceof PfWorkManager.ActionWorkProvider) {
            ((PfWorkManager.ActionWorkProvider) provider).doWork();
        }
        lastSuccessTime = now;
        PfWorkManager.Schedule s = provider.getSchedule();
        nextWakeupTime = Math.max(s.getNextTime(now), now + Math.max(0, s.getMinInterval()));
    }
}
