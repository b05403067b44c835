// Stand-in for CameraFocusCtrl.
package com.pf.makeupcam.camera;

public class CameraFocusCtrl {
}
