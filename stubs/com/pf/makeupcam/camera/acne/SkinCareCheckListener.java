// Stand-in for the camera library's skin care framing check listener.
package com.pf.makeupcam.camera.acne;

import com.pf.makeupcam.camera.SkinCare;

public interface SkinCareCheckListener {
    void onSkinCareCheck(SkinCare.SkinCareCheckResult status, float tilt);
}
