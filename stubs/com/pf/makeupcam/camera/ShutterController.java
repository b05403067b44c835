// Stand-in for the camera library's shutter sound controller.
package com.pf.makeupcam.camera;

import android.content.Context;

public class ShutterController extends CameraSoundPlayer {
    public ShutterController(Context context) {
        super(context);
    }

    public void playSound(int soundName) {
        play(soundName);
    }
}
