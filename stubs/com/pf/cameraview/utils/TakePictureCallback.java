// Stand-in for the camera view library's picture callback.
package com.pf.cameraview.utils;

public interface TakePictureCallback {
    void onShutter();

    void onRawPictureTaken(byte[] data);

    void onPictureTaken(byte[] jpegData);
}
