// Stand-in for AcneCaptureResult.
package com.pf.makeupcam.camera.acne;

public class AcneCaptureResult {
}
