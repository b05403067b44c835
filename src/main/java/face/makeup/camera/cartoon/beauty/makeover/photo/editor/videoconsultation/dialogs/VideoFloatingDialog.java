/*
 * Plays an intro video in a non-cancelable floating dialog, with a cover image shown until
 * playback starts. Both URLs come from a network refresh whose results are observed on the main
 * thread, so view changes happen on the UI thread. Setup in onCreate wires the click listeners and
 * creates the player on the video frame. It subscribes once for the cover and calls
 * loadIntro(true) to prepare muted playback. Taps on the frame, play button or cover toggle play
 * and pause or reload, while the mute button toggles sound. Dismissing stops and releases the
 * player, disposes every pending subscription and runs onDismiss.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.dialogs;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomViewTarget;
import com.bumptech.glide.request.transition.Transition;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.util.Util;
import com.pf.common.glide.module.GlideApp;
import com.pf.common.utility.Log;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.StringUtils;
import com.pf.exoplayer2.ui.LivePlayer;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;

import w.dialogs.BaseDialog;
import w.utility.DialogUtils;

import ycl.livecore.LiveCore;
import ycl.livecore.LiveCoreUi;

public final class VideoFloatingDialog extends BaseDialog {

    private final Activity activity;
    private final Runnable onDismiss;

    private LivePlayer player;
    private View playButton;
    private ImageView introPreview;
    private ImageView muteButton;
    private AspectRatioFrameLayout videoFrame;

    /**
     * Starts true to match the muted first load in initViews; setMuted keeps this flag and the
     * mute icon in step.
     */
    private volatile boolean muted = true;

    /**
     * Holds both refresh subscriptions; disposing it in dismiss stops results arriving after the
     * player is released, and RxJava disposes anything added afterwards at once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private final View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (getActivity() == null) {
                return;
            }
            // Without a network a notice dialog is shown and the player is left as it was.
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                VideoConsultationUtility.showNoNetworkDialog(getActivity());
                return;
            }
            if (player.isPrepared()) {
                // Plays only when the media has a non-zero duration and is not already playing,
                // then hides the button and cover; any other prepared state, such as a duration of
                // 0, pauses and shows the button.
                if ((player.getPlayer().getDuration() != 0) && !player.getPlayer().isPlaying()) {
                    player.play();
                    playButton.setVisibility(View.GONE);
                    introPreview.setVisibility(View.GONE);
                } else {
                    player.pause();
                    playButton.setVisibility(View.VISIBLE);
                }
            } else {
                // An unprepared player triggers a fresh refresh and prepare, carrying over the
                // current mute state.
                loadIntro(muted);
            }
        }
    };

    private final View.OnClickListener muteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (player == null) {
                return;
            }
            // Taps are ignored unless the player is prepared and playing; the flag and icon flip
            // first, then the player gets the new value.
            if (player.isPrepared() && player.getPlayer().isPlaying()) {
                setMuted(!muted);
                player.setMuted(muted);
            }
        }
    };

    private final LivePlayer.Listener playerListener = new LivePlayer.SimpleListener() {
        @Override
        public void onPlaybackStateChanged(int ps) {
            // At the end the cover and play button come back and the player is stopped, so the
            // next tap starts over.
            if (ps == ExoPlayer.STATE_ENDED) {
                introPreview.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.VISIBLE);
                player.stop();
            }
        }

        @Override
        public void onPlaybackStarted() {
            playButton.setVisibility(View.GONE);
            introPreview.setVisibility(View.GONE);
        }
    };

    private VideoFloatingDialog(Builder builder) {
        super(builder.activity, builder.layoutRes);
        activity = builder.activity;
        onDismiss = builder.onDismiss;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void onAttachedToWindow() {
        // Window setup is delegated to DialogUtils each time the dialog attaches.
        DialogUtils.setupWindow(this);
    }

    @Override
    public void dismiss() {
        // onDismiss is run without a null check, so the Builder must be given one before showing.
        super.dismiss();
        release();
        disposables.dispose();
        onDismiss.run();
        VideoConsultationUtility.Logger.info("VideoFloatingDialog",
                "VideoFloatingDialog dismiss.");
    }

    private void initViews() {
        this.videoFrame = findViewById(R.id.video_frame);
        this.playButton = findViewById(R.id.btnPlay);
        this.introPreview = findViewById(R.id.introVideoPreview);
        this.muteButton = findViewById(R.id.btnMute);
        final View statusView = findViewById(R.id.status_view);
        final View disbutton = findViewById(R.id.btnDismiss);

        videoFrame.setOnClickListener(playClickListener);
        playButton.setOnClickListener(playClickListener);
        introPreview.setOnClickListener(playClickListener);
        muteButton.setOnClickListener(muteClickListener);
        disbutton.setOnClickListener(this::onCloseClick);

        // The player is created here, and release in dismiss depends on it existing, so dismiss
        // must follow onCreate.
        player = LivePlayer.create(getActivity(), videoFrame, playerListener, false,
                LiveCore.getPlayerOptions());
        player.setKeepScreenOn(true);
        player.setStatusView(statusView, LiveCoreUi.getStatusOptions());
        // This first refresh only supplies the cover; a missing response becomes an error that
        // onLoadError handles.
        disposables.add(
                DoNetworkManager.getInstance()
                        .refresh()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(this::showIntroCover, this::onLoadError));

        loadIntro(true);
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    private void showIntroCover(DoNetworkManager r) throws Exception {
        // RxJava sends an exception thrown in the success consumer to the error consumer, so this
        // lands in onLoadError.
        if ((r == null) || (r.response == null) || (r.response.misc == null)) {
            throw new IllegalArgumentException("The response is null");
        }
        loadCover(r.response.misc.introCover);
    }

    private void onLoadError(Throwable e) throws Exception {
        // The frame is made visible even on failure, so the dialog is never left without its video
        // area.
        videoFrame.setVisibility(View.VISIBLE);
        Log.error("VideoFloatingDialog", e.toString());
    }

    /**
     * The parameter shadows the field, so the value passed here, not the current flag, reaches
     * playIntro.
     */
    private void loadIntro(final boolean muted) {
        disposables.add(
                DoNetworkManager
                        .getInstance()
                        .refresh()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(r -> playIntro(muted, r), VideoFloatingDialog::logError));
    }

    private void playIntro(boolean muted, DoNetworkManager r) throws Exception {
        // Unlike showIntroCover, a missing response is silently ignored here.
        if ((r == null) || (r.response == null) || (r.response.misc == null)) {
            return;
        }

        String introVideo = r.response.misc.introVideo;
        String introCover = r.response.misc.introCover;

        // The cover loads only if none is set yet, so a cover already set by the first
        // subscription is not loaded again.
        if (introPreview.getDrawable() == null && !StringUtils.isEmpty(introCover)) {
            loadCover(introCover);
        }

        if (introVideo != null) {
            Uri uri = Uri.parse(introVideo);
            // The stream type comes from the last path segment, e.g. "intro.m3u8" is inferred as
            // HLS.
            playVideo(uri, Util.inferContentType(uri.getLastPathSegment()), muted);
        }
    }

    private static void logError(Throwable e) throws Exception {
        Log.error("VideoFloatingDialog", e.toString());
    }

    private void loadCover(String url) {
        // The cover is cached on disk, and every outcome (loaded, failed or cleared) makes the
        // video frame visible.
        GlideApp.with(activity)
                .load(url)
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(new CustomViewTarget<ImageView, Drawable>(introPreview) {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        videoFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                        introPreview.setImageDrawable(resource);
                        videoFrame.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected void onResourceCleared(Drawable placeholder) {
                        introPreview.setImageDrawable(null);
                        videoFrame.setVisibility(View.VISIBLE);
                    }
                });
    }

    private void playVideo(Uri uri, int type, boolean muted) {
        final Activity activity = getActivity();

        // Preparation happens only when the activity passes the check; afterwards the player, flag
        // and icon all get the same mute value.
        if (ActivityUtils.check(activity).pass()) {
            player.prepare(activity, true, uri, type, LivePlayer.VideoControlMode.NORMAL);
            player.setMuted(muted);
            setMuted(muted);
        }
    }

    private void setMuted(boolean muted) {
        this.muted = muted;
        muteButton.setImageResource(muted ?
                R.drawable.btn_1on1_intro_video_sound_off :
                R.drawable.btn_1on1_intro_video_sound_on);
    }

    private void release() {
        pausePlayback();
        player.release();
    }

    private void pausePlayback() {
        // Stopping and restoring the cover and play button happen only for a prepared player.
        if ((player != null) && player.isPrepared()) {
            player.stop();
            playButton.setVisibility(View.VISIBLE);
            introPreview.setVisibility(View.VISIBLE);
        }
    }

    public static class Builder {

        private final Activity activity;
        private final int layoutRes;

        private Runnable onDismiss;

        public Builder(Activity activity) {
            this.activity = activity;
            // The layout is fixed; only onDismiss is configurable.
            layoutRes = R.layout.dialog_floating_video;
        }

        public Builder setOnDismiss(Runnable onDismiss) {
            this.onDismiss = onDismiss;
            return this;
        }

        public VideoFloatingDialog build() {
            return new VideoFloatingDialog(this);
        }

        public VideoFloatingDialog show() {
            final VideoFloatingDialog dialog = build();
            dialog.show();
            // The show is logged after the dialog is displayed.
            VideoConsultationUtility.Logger.info("VideoFloatingDialog",
                    "VideoFloatingDialog show.");
            return dialog;
        }
    }
}
