// Stand-in for the community module's analytics event: events are written to the log only; no analytics service is contacted.
package com.cyberlink.beautycircle.controller.clflurry;

import java.util.LinkedHashMap;
import java.util.Map;

public class BcEvent {
    protected final String name;
    protected final Map<String, Object> params = new LinkedHashMap<>();

    protected BcEvent(String name) {
        this.name = name;
    }

    protected BcEvent put(String key, Object value) {
        params.put(key, value);
        return this;
    }

    /** Writes the event to the log. */
    protected void send() {
        android.util.Log.d("BcEvent", name + " " + params);
    }
}
