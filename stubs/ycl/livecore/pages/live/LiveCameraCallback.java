// Stand-in for LiveCameraCallback.
package ycl.livecore.pages.live;

public class LiveCameraCallback {
}
