// Stand-in for EyebrowEffectParams.
package com.pf.makeupcam.camera;

public class EyebrowEffectParams {
}
