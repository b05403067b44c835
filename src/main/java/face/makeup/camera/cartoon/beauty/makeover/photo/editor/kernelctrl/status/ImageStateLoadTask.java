package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status;

import android.os.AsyncTask;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.TaskCallback;

/**
 * Asynchronous object to describe the process of image-specific state loading.
 */
public class ImageStateLoadTask extends AsyncTask<Void, Void, Boolean> {

    private final SessionStateHolder session;
    private final TaskCallback<ImageStateChangedEvent, Void, Void> callback;
    private ImageStateChangedEvent loadedEvent;

    /**
     * Async task to load the image state. The callback is triggered after the loaded
     * {@link ImageStateChangedEvent} has been passed to StatusManager.
     *
     * @param session The image state source to start up.
     * @param callback Notified of completion with the loaded {@link ImageStateChangedEvent}, or of a failure.
     */
    public ImageStateLoadTask(SessionStateHolder session, TaskCallback<ImageStateChangedEvent, Void, Void> callback) {
        this.session = session;
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        loadedEvent = session.loadImageState();
        // Always true. Failure is signalled by loadedEvent being null.
        return true;
    }

    @Override
    protected void onCancelled(Boolean result) {
        notifyCancelled(result);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyLoaded(result);
    }

    /**
     * result is ignored; every cancellation reports onCancel.
     */
    public void notifyCancelled(Boolean result) {
        if (callback == null) {
            return;
        }
        callback.onCancel(null);
    }

    public void notifyLoaded(Boolean result) {
        if (callback == null) {
            return;
        }
        // Dispatched even when loadedEvent is null, and only when a callback was given.
        StatusManager.getInstance().dispatchStateChanged(loadedEvent);
        // Possibly null event means failed to load image.
        if (loadedEvent != null) {
            callback.onComplete(loadedEvent);
        } else {
            callback.onError(null);
        }
    }
}
