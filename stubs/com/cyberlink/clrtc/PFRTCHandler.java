// Stand-in for the video call library's event handler.
package com.cyberlink.clrtc;

import java.util.Map;

public class PFRTCHandler {

    /** Is told about the call. */
    public interface Listener {
        void onRtcReady(String rtcToken, String rtcRoom);

        void onStreamingReady();

        void onLowBandwidth();

        void onRtcError(int errorCode, String errorDescription);

        void onStatInfo(Map<String, Integer> stat);

        void onQosInfo(Map<String, Integer> qos);
    }
}
