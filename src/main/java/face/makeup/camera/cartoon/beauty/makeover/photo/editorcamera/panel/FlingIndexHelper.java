package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener;

import java.util.Collections;

/**
 * Next index of a list after a horizontal fling, for panels that keep a single current index.
 */
public final class FlingIndexHelper {
    private FlingIndexHelper() {
    }

    /**
     * first is the lowest index a fling may land on, count the number of entries. Returns -1 when
     * there is nowhere to go.
     */
    public static int getNextFlingIndex(FlingGestureListener.Direction direction, int first, int count, int current) {
        return CameraPatternPalettePanel.getNextFlingIndex(direction, first, count, Collections.singleton(Math.max(current, 0)));
    }
}
