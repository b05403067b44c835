/*
 * Callbacks a view passes on: touch events with a touching flag, clicks and toggles.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import android.view.MotionEvent;
import android.view.View;

public interface ViewEventListener {
    void onTouch(MotionEvent me, Boolean isTouching);
    void onClick(View v);
    void onToggle(Boolean isTouching);
}
