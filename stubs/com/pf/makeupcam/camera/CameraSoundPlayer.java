// Stand-in for CameraSoundPlayer.
package com.pf.makeupcam.camera;

public class CameraSoundPlayer {
}
