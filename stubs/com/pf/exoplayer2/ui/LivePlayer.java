// Stand-in for the live video player; plays nothing, but keeps its playback state and tells its listener.
package com.pf.exoplayer2.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import ycl.livecore.LiveCore;
import ycl.livecore.LiveCoreUi;

public class LivePlayer {

    public enum VideoControlMode {
        NORMAL
    }

    /** Playback states, as the platform player numbers them. */
    public static final int STATE_IDLE = 1;
    public static final int STATE_READY = 3;
    public static final int STATE_ENDED = 4;

    /** Is told about playback. */
    public interface Listener {
        void onStateChanged(int playbackState);

        void onPlaybackStateChanged(int playbackState);

        void onPlaybackStarted();
    }

    /** A listener that does nothing until overridden. */
    public static class SimpleListener implements Listener {
        @Override
        public void onStateChanged(int playbackState) {
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
        }

        @Override
        public void onPlaybackStarted() {
        }
    }

    /** The underlying player: duration and whether it plays. */
    public final class Player {
        public int getDuration() {
            return 0;
        }

        public boolean isPlaying() {
            return playing;
        }
    }

    private final ViewGroup videoFrame;
    private final Listener listener;
    private final Player player = new Player();
    private View statusView;
    private Uri uri;
    private boolean prepared;
    private boolean playing;
    private boolean muted;

    private LivePlayer(ViewGroup videoFrame, Listener listener, boolean muted) {
        this.videoFrame = videoFrame;
        this.listener = listener;
        this.muted = muted;
    }

    public static LivePlayer create(Activity activity, ViewGroup videoFrame, Listener listener, boolean muted, LiveCore.PlayerConfig config) {
        return new LivePlayer(videoFrame, listener, muted);
    }

    public void setStatusView(View statusView, LiveCoreUi.StatusConfig config) {
        this.statusView = statusView;
    }

    public void setKeepScreenOn(boolean keepScreenOn) {
        if (videoFrame != null) {
            videoFrame.setKeepScreenOn(keepScreenOn);
        }
    }

    /** Gets the video ready and, when asked, starts it. */
    public void prepare(Context context, boolean playWhenReady, Uri uri, int contentType, VideoControlMode mode) {
        this.uri = uri;
        this.prepared = true;
        notifyState(STATE_READY);
        if (playWhenReady) {
            play();
        }
    }

    public boolean isPrepared() {
        return prepared;
    }

    public Player getPlayer() {
        return player;
    }

    public void play() {
        if (prepared && !playing) {
            playing = true;
            if (listener != null) {
                listener.onPlaybackStarted();
            }
        }
    }

    public void pause() {
        playing = false;
    }

    public void stop() {
        playing = false;
        notifyState(STATE_IDLE);
    }

    public void setMuted(boolean muted) {
        this.muted = muted;
    }

    public void release() {
        playing = false;
        prepared = false;
    }

    private void notifyState(int state) {
        if (listener != null) {
            listener.onStateChanged(state);
            listener.onPlaybackStateChanged(state);
        }
    }
}
