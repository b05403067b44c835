// Stand-in for the camera library's makeup executors.
package com.pf.makeupcam.camera;

import java.util.concurrent.Executor;

public final class MakeupExecutors {
    /** Runs apply work, in order, off the main thread. */
    public static final Executor APPLY = CameraFlags.CAMERA_EXECUTOR;

    private MakeupExecutors() {
    }
}
