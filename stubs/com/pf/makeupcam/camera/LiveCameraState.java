// Stand-in for LiveCameraState.
package com.pf.makeupcam.camera;

public class LiveCameraState {
}
