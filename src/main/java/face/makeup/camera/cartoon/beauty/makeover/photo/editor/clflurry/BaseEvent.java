package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.content.Intent;

import java.util.HashMap;
import java.util.UUID;

/**
 * Base of the events that fill their params in steps before they are sent (apply, tryout, save
 * and capture events). Subclasses put their keys into {@link #params}; the base params are put by
 * {@link #getInitialId()} when the event is prepared.
 */
public class BaseEvent extends FlurryEvent {
    /**
     * One id per launch of the app from an intent. Events carry it as "event_session_id".
     */
    private static volatile String eventSessionId = "";

    public BaseEvent(final String eventId) {
        super(eventId);
    }

    /**
     * Starts a new event session and takes the cross-app source ids from the intent, if any.
     */
    public static void setupEventSessionId(final Intent intent) {
        eventSessionId = UUID.randomUUID().toString();
        handleCrossIntent(intent);
    }

    public static String getEventSessionId() {
        return eventSessionId;
    }

    void ensureParams() {
        if (params == null) {
            params = new HashMap<>();
        }
    }

    /**
     * Hook run by {@link #prepare()}: puts the params every such event carries. Subclasses
     * override it to add their version after the base params.
     */
    void getInitialId() {
        putBaseParams();
    }

    /**
     * Puts the favorite use and the event session id. Calling it again writes the same values.
     */
    void putBaseParams() {
        ensureParams();
        putFavoriteUse();
        if (!eventSessionId.isEmpty()) {
            params.put("event_session_id", eventSessionId);
        }
    }

    // The subclasses name the base-params step differently; each runs putBaseParams.
    void putApplyParams() {
        putBaseParams();
    }

    void putExtraParams() {
        putBaseParams();
    }

    void prepareParams() {
        putBaseParams();
    }

    void completeParams() {
        putBaseParams();
    }

    /**
     * Overridden by the apply events, which know the favorite use. Nothing here.
     */
    void putFavoriteUse() {
    }

    /**
     * Runs the {@link #getInitialId()} hook and adds the common params; returns this event.
     */
    public BaseEvent prepare() {
        getInitialId();
        addCommonParams(params);
        return this;
    }

    BaseEvent buildEvent() {
        return prepare();
    }
}
