package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener;

/**
 * Interface for a panel that accepts fling gestures and can be shown.
 */
public interface PanelWidget extends FlingGestureListener {

    /**
     * Panels are shown through this method, while fling gestures arrive through
     * FlingGestureListener.
     */
    void show();

    boolean isShowing();

}
