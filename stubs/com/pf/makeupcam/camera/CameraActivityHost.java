// Stand-in for CameraActivityHost.
package com.pf.makeupcam.camera;

public class CameraActivityHost {
}
