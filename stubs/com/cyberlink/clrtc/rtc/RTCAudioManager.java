// Stand-in for the video call library's audio manager; switches the platform audio mode for a call.
package com.cyberlink.clrtc.rtc;

import android.content.Context;
import android.media.AudioManager;

public class RTCAudioManager {
    private final AudioManager audioManager;
    private int savedMode = AudioManager.MODE_NORMAL;
    private boolean started;

    private RTCAudioManager(Context context) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public static RTCAudioManager create(Context context) {
        return new RTCAudioManager(context);
    }

    private Object listener;

    /** Is told about audio device changes. */
    public void setListener(Object listener) {
        this.listener = listener;
    }

    /** Puts the audio into call mode. */
    public void start() {
        if (!started && audioManager != null) {
            savedMode = audioManager.getMode();
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            started = true;
        }
    }

    /** Gives back the audio mode there was before start. */
    public void stop() {
        if (started && audioManager != null) {
            audioManager.setMode(savedMode);
            started = false;
        }
    }
}
