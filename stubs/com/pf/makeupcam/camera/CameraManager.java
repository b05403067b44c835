// Stand-in for CameraManager.
package com.pf.makeupcam.camera;

public class CameraManager {
}
