// Stand-in for the camera library's live camera state (the face data of the last frame).
package com.pf.makeupcam.camera;

import com.pf.ymk.engine.FaceData;

public final class LiveCameraState {
    private static final LiveCameraState instance = new LiveCameraState();

    private volatile FaceData faceData;

    public static LiveCameraState getInstance() {
        return instance;
    }

    public FaceData getFaceData() {
        return faceData;
    }

    void setFaceData(FaceData faceData) {
        this.faceData = faceData;
    }
}
