// Stand-in for the camera view library's camera view; its device is a still image file.
package com.pf.cameraview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.pf.cameraview.utils.TakePictureCallback;

import java.io.File;

public abstract class BaseCamera extends FrameLayout {

    /** Is told when the live view starts, stops or fails. */
    public interface CameraLiveViewEventsListener {
        void onLiveViewStarted(BaseCamera camera);

        void onLiveViewStopped(BaseCamera camera);

        void onLiveViewError(Throwable e);
    }

    /** What camera to open; the device reads its frames from the still image file. */
    public static class CameraConfig {
        public final File stillImage;

        public CameraConfig(File stillImage) {
            this.stillImage = stillImage;
        }
    }

    /** Takes pictures from the open camera. */
    public final class Controller {
        public void takePicture(TakePictureCallback callback) {
            callback.onShutter();
            byte[] jpeg = StillImageDevice.jpeg(config == null ? null : config.stillImage);
            callback.onRawPictureTaken(null);
            callback.onPictureTaken(jpeg);
        }
    }

    private CameraConfig config;
    private Controller controller;
    protected CameraLiveViewEventsListener liveViewListener;

    public BaseCamera(Context context) {
        super(context);
    }

    public BaseCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void openCamera(CameraConfig config) {
        this.config = config;
        this.controller = new Controller();
        if (liveViewListener != null) {
            liveViewListener.onLiveViewStarted(this);
        }
    }

    public boolean isCameraOpened() {
        return controller != null;
    }

    /** The open camera's controller, or null when no camera is open. */
    public Controller getController() {
        return controller;
    }

    public void stopCamera() {
        if (controller != null) {
            controller = null;
            if (liveViewListener != null) {
                liveViewListener.onLiveViewStopped(this);
            }
        }
    }
}
