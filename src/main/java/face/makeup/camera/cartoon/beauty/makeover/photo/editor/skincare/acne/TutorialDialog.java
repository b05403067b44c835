/*
 * Shows a tutorial dialog that plays a bundled video on a loop in a TextureView, with two buttons
 * that both close it. A player is created only if the activity guard passes at creation. Playback
 * starts once the view's surface is available. Closing stops and releases the player and clears
 * the field.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.acne;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.VideoScaleTypeUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import w.dialogs.BaseDialog;

import java.lang.ref.WeakReference;

public class TutorialDialog extends BaseDialog {
    private View closeButton;
    private View startButton;
    private MediaPlayer videoPlayer;
    /**
     * The activity is held weakly, so the dialog itself does not keep the activity alive.
     */
    private WeakReference<Activity> activityRef;

    public TutorialDialog(Activity activity) {
        super(activity, R.layout.dialog_skin_care_tutorial);
        activityRef = new WeakReference<>(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupButtons();
    }

    private void setupButtons() {
        final View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The field is set to null after release, so no later code touches a released
                // player.
                TutorialDialog.this.dismiss();
                //close media player
                if (TutorialDialog.this.videoPlayer != null) {
                    TutorialDialog.this.videoPlayer.stop();
                    TutorialDialog.this.videoPlayer.release();
                    TutorialDialog.this.videoPlayer = null;
                }
            }
        };
        closeButton = findViewById(R.id.skin_care_tutorial_close_button);
        closeButton.setOnClickListener(onClickListener);
        startButton = findViewById(R.id.skin_care_get_started_button);
        startButton.setOnClickListener(onClickListener);
        // If the guard fails, there is no player and no surface listener, and the dialog shows its
        // buttons with no video.
        if (ActivityGuard.of(activityRef.get()).pass()) {
            videoPlayer = MediaPlayer.create(activityRef.get(), R.raw.img_ymk_skindiary_tutorial_frames_f);
            setupTextureView();
        }
    }

    private void setupTextureView() {
        final TextureView textureView = (TextureView) findViewById(R.id.skin_care_tutorial_texture_view);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int i, int i1) {
                // MediaPlayer.create returns null when it cannot load the resource, and the field
                // is also null after a button has released the player. The dialog closes in both
                // cases.
                if (videoPlayer == null) {
                    dismiss();
                    return;
                }
                videoPlayer.setLooping(true);
                videoPlayer.setSurface(new Surface(textureView.getSurfaceTexture()));
                // Scales the view so that the whole video frame fits inside it, centred, using the
                // video's own width and height.
                VideoScaleTypeUtils.applyScaleType(textureView, videoPlayer.getVideoWidth(), videoPlayer.getVideoHeight(), VideoScaleTypeUtils.ScaleType.FIT_CENTER);
                videoPlayer.start();
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returning false tells TextureView that the listener takes charge of releasing
                // the SurfaceTexture.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
    }
}
