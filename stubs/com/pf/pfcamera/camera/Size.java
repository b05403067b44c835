// Stand-in for Size.
package com.pf.pfcamera.camera;

public class Size {
}
