/*
 * Creates one NetworkTaskManager bound to a YMKInitDomainHandler on the first
 * getNetworkTaskManager call, through holder-class initialization. NetworkManager takes its init
 * future from it.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager;

import com.pf.common.network.NetworkTaskManager;

public final class NetworkTaskManagerProvider {
    public static NetworkTaskManager getNetworkTaskManager() {
        return NetworkTaskManagerHolder.instance;
    }

    private static final class NetworkTaskManagerHolder {
        static final NetworkTaskManager instance = new NetworkTaskManager(new YMKInitDomainHandler());
    }
}
