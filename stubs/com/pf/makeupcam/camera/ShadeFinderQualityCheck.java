// Stand-in for ShadeFinderQualityCheck.
package com.pf.makeupcam.camera;

public class ShadeFinderQualityCheck {
}
