// Stand-in for CameraTapHandler.
package com.pf.makeupcam.camera;

public class CameraTapHandler {
}
