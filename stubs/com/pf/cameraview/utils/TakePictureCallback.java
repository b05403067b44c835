// Stand-in for TakePictureCallback.
package com.pf.cameraview.utils;

public class TakePictureCallback {
}
