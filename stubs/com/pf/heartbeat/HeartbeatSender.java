// Stand-in for the maker's heartbeat sender: there is no heartbeat server here, so the payload is recorded
// locally (in the log) and the answer is that nothing was sent.
package com.pf.heartbeat;

import android.util.Log;

import java.util.Map;

public final class HeartbeatSender {
    private HeartbeatSender() {
    }

    /** Emits false: the heartbeat was not sent. */
    public static io.reactivex.Single<Boolean> send(Map<String, String> payload) {
        return io.reactivex.Single.fromCallable(() -> {
            Log.d("HeartbeatSender", "heartbeat not sent (no server): " + payload);
            return Boolean.FALSE;
        });
    }
}
