// Stand-in for the camera library's palette setting (the colours of a palette); plain data.
package com.pf.makeupcam.camera;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class PaletteSetting {

    /** One palette colour. */
    public static class PaletteColor {
        private final String type;
        private final String colorValue;

        public PaletteColor(String type, String colorValue) {
            this.type = type;
            this.colorValue = colorValue;
        }

        public String getType() {
            return type;
        }

        public String getColorValue() {
            return colorValue;
        }
    }

    private final List<PaletteColor> colors;

    public PaletteSetting(List<PaletteColor> colors) {
        this.colors = ImmutableList.copyOf(colors);
    }

    public List<PaletteColor> getColors() {
        return colors;
    }
}
