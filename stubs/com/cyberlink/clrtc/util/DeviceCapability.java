// Stand-in for the video call library's device capability list (a raw resource the app supplies).
package com.cyberlink.clrtc.util;

import android.content.Context;

public final class DeviceCapability {
    private static Context context;
    private static int devicesListRes;

    private DeviceCapability() {
    }

    public static void init(Context appContext, int devicesListResource) {
        context = appContext;
        devicesListRes = devicesListResource;
    }
}
