// Stand-in for FocusController.
package com.pf.makeupcam.camera;

public class FocusController {
}
