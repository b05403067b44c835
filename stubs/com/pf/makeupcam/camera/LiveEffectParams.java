// Stand-in for LiveEffectParams.
package com.pf.makeupcam.camera;

public class LiveEffectParams {
}
