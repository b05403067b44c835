// Stand-in for the camera library's shutter/focus sound player; plays through MediaActionSound.
package com.pf.makeupcam.camera;

import android.content.Context;
import android.media.MediaActionSound;

public class CameraSoundPlayer {
    private MediaActionSound sound = new MediaActionSound();

    public CameraSoundPlayer(Context context) {
    }

    /** Plays a MediaActionSound sound (0 shutter, 1 focus complete, 2 start and 3 stop recording). */
    public void play(int soundName) {
        if (sound != null) {
            sound.play(soundName);
        }
    }

    public void release() {
        if (sound != null) {
            sound.release();
            sound = null;
        }
    }
}
