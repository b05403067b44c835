// Stand-in for ApplyEffectCtrl.
package com.pf.makeupcam.camera;

public class ApplyEffectCtrl {

    public static class EffectJob {
    }
}
