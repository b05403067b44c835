package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.view.View;

/**
 * A camera controller that lets a panel put an overlay over the preview and block touches while
 * it saves.
 */
public interface CameraPanelHost {
    void setSaving(boolean isSaving);

    void setTouchable(boolean isTouchable);

    void setOverlay(View overlay, boolean isOverlay);
}
