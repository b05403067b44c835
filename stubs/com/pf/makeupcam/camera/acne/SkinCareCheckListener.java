// Stand-in for SkinCareCheckListener.
package com.pf.makeupcam.camera.acne;

public class SkinCareCheckListener {
}
