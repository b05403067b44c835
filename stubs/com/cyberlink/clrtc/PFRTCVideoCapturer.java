// Stand-in for the video call library's video capturer; keeps the capture formats each source offers.
package com.cyberlink.clrtc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class PFRTCVideoCapturer {
    private static final Map<Long, List<int[]>> formats = new HashMap<>();

    private PFRTCVideoCapturer() {
    }

    /** Adds a capture format (width, height, frame rate, ImageFormat) to a source. */
    public static synchronized void nativeAddSupportedCaptureFormat(long handle, int width, int height, int fps, int imageFormat) {
        List<int[]> list = formats.get(handle);
        if (list == null) {
            list = new ArrayList<>();
            formats.put(handle, list);
        }
        list.add(new int[]{width, height, fps, imageFormat});
    }
}
