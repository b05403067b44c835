// Stand-in for EyeModel.
package com.pf.makeupcam.camera;

public class EyeModel {
}
