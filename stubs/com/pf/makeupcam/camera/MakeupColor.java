// Stand-in for MakeupColor.
package com.pf.makeupcam.camera;

public class MakeupColor {
}
