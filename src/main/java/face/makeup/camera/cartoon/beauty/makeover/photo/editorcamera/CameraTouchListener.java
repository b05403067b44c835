package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import com.pf.makeupcam.camera.CameraManager;
import com.pf.makeupcam.camera.CameraTapHandler;

/**
 * Touch listener of the picture-in-picture camera: pinches zoom, horizontal flings go to the fling
 * listener. Taps are not consumed.
 */
public class CameraTouchListener extends MotionEventDispatcher {
    public CameraTouchListener(Context context, final CameraManager cameraManager, CameraZoomView zoomView, FlingGestureListener flingListener) {
        super(context, new CameraTapHandler() {
            @Override
            public boolean onSingleTap(View view, MotionEvent event) {
                return false;
            }

            @Override
            public void onLongPress(View view, MotionEvent event) {
            }
        }, zoomView, flingListener);
    }
}
