// Stand-in for CameraFlags.
package com.pf.makeupcam.camera;

public class CameraFlags {
}
