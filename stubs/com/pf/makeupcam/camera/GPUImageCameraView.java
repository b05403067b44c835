// Stand-in for GPUImageCameraView.
package com.pf.makeupcam.camera;

public class GPUImageCameraView {
}
