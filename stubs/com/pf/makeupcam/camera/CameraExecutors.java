// Stand-in for CameraExecutors.
package com.pf.makeupcam.camera;

public class CameraExecutors {
}
