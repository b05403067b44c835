/*
 * Feeds every touch on a view to two detectors. The gesture detector forwards single taps and long
 * presses to the CameraTapHandler and flings to an optional listener, while the scale detector
 * drives pinch zoom through the CameraZoomView. The touched view is stored before the detectors
 * run so their callbacks can pass it on.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.CameraTapHandler;

public class MotionEventDispatcher implements View.OnTouchListener {
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Holds the last view that received a touch; the tap callbacks read it, so it must be set
     * before the detectors see the event.
     */
    private View touchedView;

    public MotionEventDispatcher(Context context, final CameraTapHandler cameraEffectController, final CameraZoomView cameraZoomView, final FlingGestureListener flingListener) {
        gestureDetector = new GestureDetector(context, new FlingGestureListener.SimpleGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                Log.d("MotionEventDispatcher", "onSingleTapConfirmed");
                return cameraEffectController.onSingleTap(touchedView, e);
            }

            @Override
            public void onFling(FlingGestureListener.Direction direction) {
                // The fling listener may be null, in which case flings are ignored.
                if (flingListener != null) {
                    flingListener.onFling(direction);
                }
            }

            @Override
            public void onLongPress(MotionEvent e) {
                cameraEffectController.onLongPress(touchedView, e);
            }
        });

        scaleDetector = new ScaleGestureDetector(context, cameraZoomView);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.touchedView = v;
        // Both detectors see every event, so a pinch and a tap gesture are tracked independently.
        gestureDetector.onTouchEvent(event);
        scaleDetector.onTouchEvent(event);
        // Consuming every event keeps the rest of each gesture coming to this listener.
        return true;
    }
}
