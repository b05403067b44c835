// Stand-in for the camera library's hair dye setting (colour slots, ombre and colour switch); plain data.
package com.pf.makeupcam.camera;

import com.google.common.collect.ImmutableList;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

public class HairDyeSetting {
    public static List<ColorSlot> ofColors(List<String> guids, List<YMKPrimitiveData.ColorEntry> colors) {
        return ColorSlot.ofColors(guids, colors);
    }

    public static List<ColorSlot> ofPattern(List<String> guids, List<Integer> xorRatios, List<Integer> hslAdjustModes) {
        return ColorSlot.ofGradient(guids, xorRatios, hslAdjustModes);
    }

    public static class Builder {
        private List<ColorSlot> slots = Collections.emptyList();
        private float ombreRange;
        private float ombreLineOffset;
        private boolean colorSwitched;

        public Builder setColorData(List<ColorSlot> slots) {
            this.slots = slots == null ? Collections.emptyList() : ImmutableList.copyOf(slots);
            return this;
        }

        public Builder setOmbreRange(float ombreRange) {
            this.ombreRange = ombreRange;
            return this;
        }

        public Builder setOmbreLineOffset(float ombreLineOffset) {
            this.ombreLineOffset = ombreLineOffset;
            return this;
        }

        public Builder setColorSwitched(boolean colorSwitched) {
            this.colorSwitched = colorSwitched;
            return this;
        }

        public HairDyeSetting build() {
            HairDyeSetting built = new HairDyeSetting(slots, ombreRange, ombreLineOffset);
            built.colorSwitched = colorSwitched;
            return built;
        }
    }

    private final List<ColorSlot> slots;
    private final float ombreRange;
    private final float ombreLineOffset;
    private boolean colorSwitched;

    public boolean isColorSwitched() {
        return colorSwitched;
    }

    HairDyeSetting(List<ColorSlot> slots, float ombreRange, float ombreLineOffset) {
        this.slots = slots;
        this.ombreRange = ombreRange;
        this.ombreLineOffset = ombreLineOffset;
    }

    public List<ColorSlot> getColorSlots() {
        return slots;
    }

    public float getOmbreRange() {
        return ombreRange;
    }

    public float getOmbreLineOffset() {
        return ombreLineOffset;
    }
}
