package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignment;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;

/**
 * The beautifier's current state for the photo being edited: the face it works on and the
 * setting the next render uses. Panels change it and submit render tasks through it.
 */
public final class BeautifierEditCenter {
    private static final BeautifierEditCenter INSTANCE = new BeautifierEditCenter();

    private BeautifierEditState current = new BeautifierEditState();
    private volatile boolean faceReady;
    private float faceAngle;
    private float faceScale = 1f;

    private BeautifierEditCenter() {
    }

    public static BeautifierEditCenter getInstance() {
        return INSTANCE;
    }

    public synchronized BeautifierEditState getCurrentState() {
        return current;
    }

    public synchronized void setEditState(BeautifierEditState state) {
        current = state != null ? state : new BeautifierEditState();
    }

    /** Works on the item the image state edited last. */
    public synchronized void setEditState(DataEditState state) {
        BeautifierEditState editState = new BeautifierEditState();
        if (state != null) {
            editState.setEditItem(state.getEditItem());
        }
        current = editState;
    }

    /** Puts back the item of a saved state (or none) as the one edited last. */
    public synchronized void applyEditItem(DataEditItem item, boolean render) {
        current.setEditItem(item);
        if (render) {
            submit(BeautifierTaskInfo.newBuilder().build());
        }
    }

    /** Sets the face the beautifier works on; with a task info, a render with it is submitted. */
    public synchronized void setFaceInfo(FaceRect rect, FaceAlignment alignment, float angle, float scale,
                                         boolean render, BeautifierTaskInfo info) {
        current.getSetting().makeupSetting.setFaceData(rect, alignment,
                current.getSetting().makeupSetting.getLeftSixPointFeature(),
                current.getSetting().makeupSetting.getRightSixPointFeature());
        faceAngle = angle;
        faceScale = scale;
        faceReady = true;
        if (render && info != null) {
            submit(info);
        }
    }

    public void setFaceReady(boolean ready) {
        faceReady = ready;
    }

    public boolean isFaceReady() {
        return faceReady;
    }

    public float getFaceAngle() {
        return faceAngle;
    }

    public float getFaceScale() {
        return faceScale;
    }

    /** Renders the current state with the task's options. */
    public void submit(BeautifierTaskInfo info) {
        BeautifierTaskManager.getInstance().submit(getCurrentState(), info);
    }

    /** Back to an empty setting with no face. */
    public synchronized void reset() {
        current = new BeautifierEditState();
        faceReady = false;
        faceAngle = 0f;
        faceScale = 1f;
    }
}
