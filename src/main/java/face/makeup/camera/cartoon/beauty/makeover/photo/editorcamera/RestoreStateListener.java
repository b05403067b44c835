/*
 * Callback that receives a saved Bundle when state is restored.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import android.os.Bundle;

public interface RestoreStateListener {
    void onRestoreState(Bundle restoreState);
}
