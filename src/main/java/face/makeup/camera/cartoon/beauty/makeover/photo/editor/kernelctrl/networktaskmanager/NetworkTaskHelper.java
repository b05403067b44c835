package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager;

/** Limits of network tasks the pages wait on. */
public final class NetworkTaskHelper {
    /** How long a page waits for an upload's answer, in seconds. */
    private static final long TIMEOUT_SECONDS = 30L;

    private NetworkTaskHelper() {
    }

    public static long getTimeout() {
        return TIMEOUT_SECONDS;
    }
}
