// Stand-in for BaseCamera.
package com.pf.cameraview;

public class BaseCamera {
}
