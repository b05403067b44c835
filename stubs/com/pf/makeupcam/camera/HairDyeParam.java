// Stand-in for the camera library's hair dye parameters (colour slots, ombre and makeup spec); plain data.
package com.pf.makeupcam.camera;

import com.google.common.collect.ImmutableList;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

public class HairDyeParam {
    public static List<ColorSlot> createColorSlots(List<String> guids, List<YMKPrimitiveData.ColorEntry> colors) {
        return ColorSlot.ofColors(guids, colors);
    }

    public static List<ColorSlot> createGradientColorSlots(List<String> guids, List<Integer> xorRatios, List<Integer> hslAdjustModes) {
        return ColorSlot.ofGradient(guids, xorRatios, hslAdjustModes);
    }

    public static class Builder {
        private List<ColorSlot> slots = Collections.emptyList();
        private float ombreRange;
        private float ombreLineOffset;
        private String makeupSpec;

        public Builder setColorSlots(List<ColorSlot> slots) {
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

        public Builder setMakeupSpec(String makeupSpec) {
            this.makeupSpec = makeupSpec;
            return this;
        }

        public HairDyeParam build() {
            HairDyeParam built = new HairDyeParam(slots, ombreRange, ombreLineOffset);
            built.makeupSpec = makeupSpec;
            return built;
        }
    }

    private final List<ColorSlot> slots;
    private final float ombreRange;
    private final float ombreLineOffset;
    private String makeupSpec;

    public String getMakeupSpec() {
        return makeupSpec;
    }

    HairDyeParam(List<ColorSlot> slots, float ombreRange, float ombreLineOffset) {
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
