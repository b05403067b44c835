// Stand-in for PfCameraFactory.
package com.pf.pfcamera;

public class PfCameraFactory {
}
