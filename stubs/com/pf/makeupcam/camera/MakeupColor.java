// Stand-in for the camera library's makeup colour (the palette colours of an effect); plain data.
package com.pf.makeupcam.camera;

import com.google.common.collect.ImmutableList;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

public class MakeupColor {

    /** One palette colour: its pattern, palette, the colour used and its slot. */
    public static class PaletteColor {
        private final String patternId;
        private final String paletteId;
        private final int colorIndex;
        private final int slot;
        private final List<YMKPrimitiveData.ColorEntry> colors;

        public PaletteColor(String patternId, String paletteId, int colorIndex, int slot, List<YMKPrimitiveData.ColorEntry> colors) {
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.colorIndex = colorIndex;
            this.slot = slot;
            this.colors = colors == null ? Collections.emptyList() : ImmutableList.copyOf(colors);
        }

        public String getPatternId() {
            return patternId;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public int getSlot() {
            return slot;
        }

        public int getIndex() {
            return slot;
        }

        public List<YMKPrimitiveData.ColorEntry> getColors() {
            return colors;
        }

        /** The colour used, or null when the index is outside the colours. */
        public YMKPrimitiveData.ColorEntry getColor() {
            return colorIndex >= 0 && colorIndex < colors.size() ? colors.get(colorIndex) : null;
        }
    }

    private final List<PaletteColor> paletteColors;

    public MakeupColor(List<PaletteColor> paletteColors) {
        this.paletteColors = ImmutableList.copyOf(paletteColors);
    }

    public List<PaletteColor> getPaletteColors() {
        return paletteColors;
    }
}
