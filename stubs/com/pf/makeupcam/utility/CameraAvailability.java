// Stand-in for CameraAvailability.
package com.pf.makeupcam.utility;

public class CameraAvailability {
}
