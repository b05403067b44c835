/*
 * Base class that keeps ImageStateListener registrations in a ListenerManager and, in
 * notifyImageStateChanged, hands one event to each listener the manager holds; clearListeners
 * drops them all.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import com.pf.common.utility.ListenerManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;

public abstract class ImageStateNotifier implements ImageStateObservable {
    private final ListenerManager listeners = new ListenerManager();

    public void notifyImageStateChanged(final ImageStateChangedEvent event) {
        listeners.forEach(ImageStateListener.class, new ListenerManager.Action<ImageStateListener>() {
            @Override
            public void invoke(ImageStateListener listener) {
                // The event parameter is final so this anonymous callback can capture it.
                listener.onImageStateChanged(event);
            }
        });
    }

    @Override
    public void addListener(ImageStateListener listener) {
        listeners.add(ImageStateListener.class, listener);
    }

    @Override
    public void removeListener(ImageStateListener listener) {
        listeners.remove(ImageStateListener.class, listener);
    }

    public final void clearListeners() {
        listeners.clear();
    }
}
