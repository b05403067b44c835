package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;

import com.cyberlink.uma.UMA;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Hands the app's analytics events to the analytics sender (UMA) and keeps the analytics session:
 * a session starts when the first activity starts and ends when the last one stops.
 */
public final class CLFlurryAgentHelper {
    private CLFlurryAgentHelper() {
    }

    /**
     * When set, event names get the "BrandMode_" prefix (see FlurryEvent.getEventName).
     */
    public static volatile boolean brandMode = false;

    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "CLFlurryAgentHelper");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * One background thread for building and sending events, so events keep their order.
     */
    public static final Scheduler SCHEDULER = Schedulers.from(EXECUTOR);
    public static final Scheduler scheduler = SCHEDULER;

    private static final Map<String, Long> timedEventStarts = new HashMap<>();
    private static int startedCount = 0;
    private static int sessionIndex = 0;
    private static String sessionId = "";

    /**
     * Sends the event's name with its own params and the common params of the moment.
     */
    public static void logEvent(final FlurryEvent event) {
        send(event.getEventName(), collectParams(event));
    }

    /**
     * Remembers when the timed event started; {@link #endTimedEvent} sends it with its duration.
     */
    public static void startTimedEvent(final FlurryEvent event) {
        synchronized (timedEventStarts) {
            timedEventStarts.put(event.getEventName(), SystemClock.elapsedRealtime());
        }
    }

    /**
     * Sends the timed event with "duration" in milliseconds since its start. An event that was
     * not started is sent without a duration.
     */
    public static void endTimedEvent(final FlurryEvent event) {
        final Long start;
        synchronized (timedEventStarts) {
            start = timedEventStarts.remove(event.getEventName());
        }
        final Map<String, String> params = collectParams(event);
        if (start != null) {
            params.put("duration", String.valueOf(SystemClock.elapsedRealtime() - start));
        }
        send(event.getEventName(), params);
    }

    public static void onStart(final Activity activity) {
        onStartSession(activity);
    }

    public static void onStop(final Activity activity) {
        onEndSession(activity);
    }

    /**
     * The first start opens a new session and tells the events its id.
     */
    public static synchronized void onStartSession(final Context context) {
        if (startedCount++ == 0) {
            sessionId = UUID.randomUUID().toString();
            ++sessionIndex;
            FlurryEvent.sessionListener.onSessionStart(sessionId, String.valueOf(sessionIndex));
        }
    }

    /**
     * The stop that matches the first start ends the session. Extra stops are ignored.
     */
    public static synchronized void onEndSession(final Context context) {
        if (startedCount == 0) {
            return;
        }
        if (--startedCount == 0) {
            FlurryEvent.sessionListener.onSessionEnd(sessionId, String.valueOf(sessionIndex));
        }
    }

    private static Map<String, String> collectParams(final FlurryEvent event) {
        // The event's own params win over common params under the same key.
        final Map<String, String> params = new HashMap<>(event.getCommonParams());
        if (event.getParams() != null) {
            params.putAll(event.getParams());
        }
        return params;
    }

    private static void send(final String name, final Map<String, String> params) {
        UMA.logEvent(name, params);
    }
}
