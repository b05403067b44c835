// Stand-in for the camera library's link to the activity that hosts the camera.
package com.pf.makeupcam.camera;

import android.app.Activity;

public class CameraActivityHost {
    private final Activity activity;

    public CameraActivityHost(Activity activity) {
        this.activity = activity;
    }
}
