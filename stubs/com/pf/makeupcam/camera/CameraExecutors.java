// Stand-in for the camera library's executors.
package com.pf.makeupcam.camera;

import java.util.concurrent.Executor;

public final class CameraExecutors {
    /** Runs effect work, in order, off the main thread. */
    public static final Executor EFFECT = CameraFlags.CAMERA_EXECUTOR;

    private CameraExecutors() {
    }
}
