// Stand-in for CameraSupport.
package com.pf.makeupcam.utility;

public class CameraSupport {
}
