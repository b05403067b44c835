// Stand-in for the live video player; plays nothing, but opens the address it is given, keeps its
// playback state and tells its listener: playback for an address it can read; it stays idle for one it
// can't (empty, or one that can't be opened).
package com.pf.exoplayer2.ui;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import ycl.livecore.LiveCore;
import ycl.livecore.LiveCoreUi;

import java.io.InputStream;
import java.net.URL;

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

    /**
     * Opens the address off the main thread, then on it gets the video ready and, when asked,
     * starts it; an address that can't be read leaves the player idle.
     */
    public void prepare(Context context, boolean playWhenReady, Uri uri, int contentType, VideoControlMode mode) {
        this.uri = uri;
        Context appContext = context.getApplicationContext();
        Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try (InputStream in = String.valueOf(uri.getScheme()).startsWith("http")
                    ? new URL(uri.toString()).openStream() : appContext.getContentResolver().openInputStream(uri)) {
                if (in.read() < 0) {
                    throw new java.io.IOException("Nothing to play at " + uri);
                }
                main.post(() -> onOpened(uri, playWhenReady, true));
            } catch (Exception e) {
                main.post(() -> onOpened(uri, playWhenReady, false));
            }
        }, "LivePlayer").start();
    }

    private void onOpened(Uri opened, boolean playWhenReady, boolean readable) {
        if (opened != uri) {
            return; // released, or prepared again since
        }
        if (!readable) {
            notifyState(STATE_IDLE);
            return;
        }
        prepared = true;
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
        uri = null;
    }

    private void notifyState(int state) {
        if (listener != null) {
            listener.onStateChanged(state);
            listener.onPlaybackStateChanged(state);
        }
    }
}
