/*
 * Runs a task repeatedly on its own HandlerThread, at the interval set by the builder. Each run
 * schedules the next one only while the resumed flag is set. The activity lifecycle callbacks set
 * and clear that flag, and on resume they restart the chain if no run is pending. start() must be
 * called before any resume callback, because it creates the handler.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.util.concurrent.TimeUnit;

/**
 * Run a repeated tasks periodically, and only run while our app is in resumed state.
 */
public final class PeriodicTaskRunner implements Application.ActivityLifecycleCallbacks {
    private static final int MSG_RUN_TASK = 1;

    private final NamedTask task;
    private final long intervalMillis;

    private Handler handler;
    private boolean resumed;

    private PeriodicTaskRunner(PeriodicTaskRunnerBuilder builder) {
        this.intervalMillis = builder.intervalMillis;
        this.task = builder.task;
    }

    public void start() {
        final HandlerThread thread = new HandlerThread(task.getName());
        thread.start();
        handler = new Handler(thread.getLooper(), this::handleMessage);
        // The first run comes one interval after start. Because resumed starts false, the chain
        // then stops until an activity resumes.
        scheduleNext();
    }

    private boolean handleMessage(Message msg) {
        // Returning false for other messages lets the Handler fall back to its own handleMessage.
        if (msg.what != MSG_RUN_TASK) {
            return false;
        }
        task.getTask().run();
        // A pause doesn't cancel a pending run; that run still happens but schedules no further
        // one.
        if (resumed) {
            scheduleNext();
        }
        return true;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumed = true;
        // The check avoids a second pending message, e.g. when one activity pauses and another
        // resumes while a run is still queued.
        if (!hasScheduledMessage()) {
            scheduleNext();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumed = false;
    }

    private void scheduleNext() {
        handler.sendEmptyMessageDelayed(MSG_RUN_TASK, intervalMillis);
    }

    private boolean hasScheduledMessage() {
        return handler.hasMessages(MSG_RUN_TASK);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }


    public static class NamedTask {
        private final String name;
        private final Runnable task;

        public NamedTask(String name, Runnable task) {
            this.name = name;
            this.task = task;
        }

        String getName() {
            return name;
        }

        Runnable getTask() {
            return task;
        }
    }

    public static class PeriodicTaskRunnerBuilder {
        private final NamedTask task;
        private final long intervalMillis;

        public PeriodicTaskRunnerBuilder(NamedTask task,
                                         long interval, TimeUnit timeUnit) {
            this.task = task;
            // E.g. 5 with TimeUnit.SECONDS gives 5000 ms.
            this.intervalMillis = timeUnit.toMillis(interval);
        }

        public PeriodicTaskRunner build() {
            return new PeriodicTaskRunner(this);
        }

        public PeriodicTaskRunner buildAndStart() {
            PeriodicTaskRunner runner = build();
            runner.start();
            return runner;
        }
    }
}
