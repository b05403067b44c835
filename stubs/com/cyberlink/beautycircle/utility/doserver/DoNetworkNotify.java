// Stand-in for the community module's consultation server API (reminders when an advisor is free).
package com.cyberlink.beautycircle.utility.doserver;

import com.pf.common.utility.PromisedTask;

public final class DoNetworkNotify {
    private DoNetworkNotify() {
    }

    /** Asks the server to remind this device when the advisor is free; the result is the server's answer text. */
    public static <P> PromisedTask<P, Void, String> registerReminder(boolean isGuest, String accessToken, String session, Long baId, String deviceId) {
        return DoHttp.post("/notify/register-reminder",
                DoHttp.params("isGuest", isGuest, "accessToken", accessToken, "session", session, "baId", baId, "deviceId", deviceId), String.class);
    }
}
