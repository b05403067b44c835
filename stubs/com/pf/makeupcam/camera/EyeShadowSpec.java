// Stand-in for EyeShadowSpec.
package com.pf.makeupcam.camera;

public class EyeShadowSpec {

    public static class PaletteColor {
    }
}
