/*
 * Contract for registering and removing listeners that are told of image state changes; the
 * listener type plugs into ListenerManager.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import com.pf.common.utility.ListenerManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;

public interface ImageStateObservable {
    interface ImageStateListener extends ListenerManager.Listener {
        void onImageStateChanged(ImageStateChangedEvent event);
    }

    void addListener(ImageStateListener listener);

    void removeListener(ImageStateListener listener);
}
