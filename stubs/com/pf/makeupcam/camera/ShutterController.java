// Stand-in for ShutterController.
package com.pf.makeupcam.camera;

public class ShutterController {
}
