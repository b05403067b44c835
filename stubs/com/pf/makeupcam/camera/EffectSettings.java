// Stand-in for EffectSettings.
package com.pf.makeupcam.camera;

public class EffectSettings {
}
