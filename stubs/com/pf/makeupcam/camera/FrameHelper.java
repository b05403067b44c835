// Stand-in for FrameHelper.
package com.pf.makeupcam.camera;

public class FrameHelper {
}
