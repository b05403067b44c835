// Stand-in for the camera library's colour slot: a palette guid with its colour, or with its gradient values.
package com.pf.makeupcam.camera;

import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.List;

public final class ColorSlot {
    public final String paletteGuid;
    public final YMKPrimitiveData.ColorEntry color;
    public final int xorRatio;
    public final int hslAdjustMode;

    ColorSlot(String paletteGuid, YMKPrimitiveData.ColorEntry color, int xorRatio, int hslAdjustMode) {
        this.paletteGuid = paletteGuid;
        this.color = color;
        this.xorRatio = xorRatio;
        this.hslAdjustMode = hslAdjustMode;
    }

    /** Pairs each guid with the colour at the same place (the last colour when there are fewer colours). */
    static List<ColorSlot> ofColors(List<String> guids, List<YMKPrimitiveData.ColorEntry> colors) {
        List<ColorSlot> slots = new ArrayList<>();
        for (int i = 0; i < guids.size(); i++) {
            YMKPrimitiveData.ColorEntry color = colors == null || colors.isEmpty() ? null : colors.get(Math.min(i, colors.size() - 1));
            slots.add(new ColorSlot(guids.get(i), color, 0, 0));
        }
        return slots;
    }

    /** One slot for each gradient step of each guid. */
    static List<ColorSlot> ofGradient(List<String> guids, List<Integer> xorRatios, List<Integer> hslAdjustModes) {
        List<ColorSlot> slots = new ArrayList<>();
        for (String guid : guids) {
            int steps = xorRatios == null ? 0 : xorRatios.size();
            for (int i = 0; i < steps; i++) {
                int mode = hslAdjustModes != null && i < hslAdjustModes.size() ? hslAdjustModes.get(i) : 0;
                slots.add(new ColorSlot(guid, null, xorRatios.get(i), mode));
            }
        }
        return slots;
    }
}
