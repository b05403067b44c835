package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Receives horizontal fling gestures over the camera preview.
 */
public interface FlingGestureListener {

    enum Direction {
        LEFT,
        RIGHT
    }

    void onFling(Direction direction);

    /**
     * Gesture listener that turns a mostly horizontal fling into a Direction. A fling to the left
     * (finger moving right to left) reports LEFT.
     */
    abstract class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener implements FlingGestureListener {
        private static final float MIN_DISTANCE = 100F;
        private static final float MIN_VELOCITY = 100F;

        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (e1 == null || e2 == null) {
                return false;
            }
            final float dx = e2.getX() - e1.getX();
            final float dy = e2.getY() - e1.getY();
            if (Math.abs(dx) <= Math.abs(dy) || Math.abs(dx) < MIN_DISTANCE || Math.abs(velocityX) < MIN_VELOCITY) {
                return false;
            }
            onFling(dx < 0 ? Direction.LEFT : Direction.RIGHT);
            return true;
        }
    }
}
