package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status;

import android.os.AsyncTask;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.LegacyCallback;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.FineTuneToolBar;

/**
 * Asynchronous object to apply an image-specific state to the session.
 */
@Deprecated
public class ImageStateApplyTask extends AsyncTask<Void, Void, Boolean> {

    private final SessionStateHolder session;
    private final ImageStateInfo info;
    private final EngineImage engineImage;
    private final FineTuneToolBar.FineTuneTabType tabType;
    private final LegacyCallback listener;

    /**
     * @param session The image state target.
     * @param info Holds information that defines the StatusManager state and related mode
     * @param engineImage Image of the state
     * @param tabType Fine-tune tab of the state
     * @param listener Notified of the result
     */
    @Deprecated
    public ImageStateApplyTask(SessionStateHolder session, ImageStateInfo info, EngineImage engineImage, FineTuneToolBar.FineTuneTabType tabType,
                               LegacyCallback listener) {
        this.session = session;
        this.info = info;
        this.engineImage = engineImage;
        this.tabType = tabType;
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Runs on the background thread. Its result picks onComplete or onError in notifyDone.
        return session.applyImageState(info, this.engineImage, tabType);
    }

    @Override
    protected void onCancelled(Boolean result) {
        notifyCancelled(result);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyDone(result);
    }

    /**
     * result is ignored; every cancellation reports onCancel.
     */
    public void notifyCancelled(Boolean result) {
        if (listener == null) {
            return;
        }
        listener.onStop();
    }

    public void notifyDone(Boolean result) {
        if (listener == null) {
            return;
        }
        // true reports onComplete and false reports onError. Nothing is reported when there is no
        // listener.
        if (result) {
            listener.onFinish();
        } else {
            listener.onStop();
        }
    }
}
