// Stand-in for CaptureCallback.
package com.pf.makeupcam.camera.acne;

public class CaptureCallback {
}
