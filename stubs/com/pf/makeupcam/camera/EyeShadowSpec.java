// Stand-in for the camera library's eye shadow spec (its palette colours); plain data.
package com.pf.makeupcam.camera;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class EyeShadowSpec {

    /** One eye shadow colour with its shimmer. */
    public static class PaletteColor {
        private final String paletteGuid;
        private final int colorIndex;
        private final int color;
        private final int intensity;
        private final int shimmerColor;
        private final int shimmerIntensity;
        private final int shimmerGranularity;

        public PaletteColor(String paletteGuid, int colorIndex, int color, int intensity,
                            int shimmerColor, int shimmerIntensity, int shimmerGranularity) {
            this.paletteGuid = paletteGuid;
            this.colorIndex = colorIndex;
            this.color = color;
            this.intensity = intensity;
            this.shimmerColor = shimmerColor;
            this.shimmerIntensity = shimmerIntensity;
            this.shimmerGranularity = shimmerGranularity;
        }

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public int getColorIndex() {
            return colorIndex;
        }

        public int getColor() {
            return color;
        }

        public int getIntensity() {
            return intensity;
        }

        public int getShimmerColor() {
            return shimmerColor;
        }

        public int getShimmerIntensity() {
            return shimmerIntensity;
        }

        public int getShimmerGranularity() {
            return shimmerGranularity;
        }
    }

    private final List<PaletteColor> colors;

    public EyeShadowSpec(List<PaletteColor> colors) {
        this.colors = ImmutableList.copyOf(colors);
    }

    public List<PaletteColor> getColors() {
        return colors;
    }
}
