// Stand-in for CameraUtils.
package com.pf.makeupcam.utility;

public class CameraUtils {
}
