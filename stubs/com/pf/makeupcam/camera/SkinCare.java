// Stand-in for SkinCare.
package com.pf.makeupcam.camera;

public class SkinCare {
}
