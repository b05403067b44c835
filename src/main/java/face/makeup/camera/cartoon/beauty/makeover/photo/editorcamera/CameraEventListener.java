/*
 * Callback contract for camera events: readiness, reset and a picked image Uri, plus requests to
 * set an overlay, the zoom level and busy, saving or touch state.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.net.Uri;
import android.view.View;

public interface CameraEventListener
{
    void onCameraReady();

    void onReset();

    void onImagePicked(Uri uri);

    void setOverlay(View overlay, boolean isTouchable);

    void setZoom(boolean adjustLevel, float level, boolean moveToNext);

    void setBusy(boolean isBusy);

    void setSaving(boolean isSaving);

    void setTouchable(boolean isTouchable);
}
