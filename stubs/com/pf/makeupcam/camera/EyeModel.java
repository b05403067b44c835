// Stand-in for the camera library's eye models.
package com.pf.makeupcam.camera;

public enum EyeModel {
    DEFAULT
}
