// Stand-in for the camera library's palette info (its palette colours).
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

public class PaletteInfo {

    /** One palette colour. */
    public static class PaletteColor extends MakeupColor.PaletteColor {
        public PaletteColor(String patternId, String paletteId, int colorIndex, int slot, List<YMKPrimitiveData.ColorEntry> colors) {
            super(patternId, paletteId, colorIndex, slot, colors);
        }
    }
}
