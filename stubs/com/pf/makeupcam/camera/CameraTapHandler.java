// Stand-in for the camera library's handler of taps on the camera preview.
package com.pf.makeupcam.camera;

public interface CameraTapHandler {
}
