// Stand-in for the camera library's face contour makeup spec (highlight and contour targets); plain data.
package com.pf.makeupcam.camera;

import com.google.common.collect.ImmutableList;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

public class MakeupSpec {

    /** One coloured target: pattern, palette, colours, sub-type and the chosen colour slots. */
    public static class ColorTarget {
        private final String patternId;
        private final String paletteId;
        private List<YMKPrimitiveData.ColorEntry> colors;
        private final ItemSubType subType;
        private final int primaryColorIndex;
        private final int secondaryColorIndex;
        private final boolean enabled;

        public ColorTarget(String patternId, String paletteId, List<YMKPrimitiveData.ColorEntry> colors, ItemSubType subType,
                           int primaryColorIndex, int secondaryColorIndex, boolean enabled) {
            this.patternId = patternId;
            this.paletteId = paletteId;
            this.colors = colors == null ? Collections.emptyList() : ImmutableList.copyOf(colors);
            this.subType = subType;
            this.primaryColorIndex = primaryColorIndex;
            this.secondaryColorIndex = secondaryColorIndex;
            this.enabled = enabled;
        }

        public String getPatternId() {
            return patternId;
        }

        public String getPatternGuid() {
            return patternId;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public String getPaletteGuid() {
            return paletteId;
        }

        public List<YMKPrimitiveData.ColorEntry> getColors() {
            return colors;
        }

        /** Replaces the target's colours (a copy is kept, as in the constructor). */
        public void setColors(List<YMKPrimitiveData.ColorEntry> colors) {
            this.colors = colors == null ? Collections.emptyList() : ImmutableList.copyOf(colors);
        }

        public ItemSubType getSubType() {
            return subType;
        }

        public int getPrimaryColorIndex() {
            return primaryColorIndex;
        }

        public int getSecondaryColorIndex() {
            return secondaryColorIndex;
        }

        public int getColorIndex() {
            return primaryColorIndex;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public boolean isAlphaEnabled() {
            return enabled;
        }
    }

    public static class MakeupSpecBuilder {
        private ColorTarget highlight;
        private ColorTarget contour;
        private int intensity = 50;
        private String style = "";

        public MakeupSpecBuilder setHighlight(ColorTarget highlight) {
            this.highlight = highlight;
            return this;
        }

        public MakeupSpecBuilder setContour(ColorTarget contour) {
            this.contour = contour;
            return this;
        }

        public MakeupSpecBuilder setIntensity(int intensity) {
            this.intensity = intensity;
            return this;
        }

        public MakeupSpecBuilder setStyle(String style) {
            this.style = style;
            return this;
        }

        public MakeupSpec build() {
            return new MakeupSpec(highlight, contour, intensity, style);
        }
    }

    private final ColorTarget highlight;
    private final ColorTarget contour;
    private final int intensity;
    private final String style;  // the style guid

    MakeupSpec(ColorTarget highlight, ColorTarget contour, int intensity, String style) {
        this.highlight = highlight;
        this.contour = contour;
        this.intensity = intensity;
        this.style = style;
    }

    public ColorTarget getHighlight() {
        return highlight;
    }

    public ColorTarget getContour() {
        return contour;
    }

    public int getIntensity() {
        return intensity;
    }

    public String getStyle() {
        return style;
    }
}
