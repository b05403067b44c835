// Stand-in for the camera library's live effect parameters (colour data); plain data.
package com.pf.makeupcam.camera;

import com.google.common.collect.ImmutableList;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.List;

public class LiveEffectParams {
    public static List<ColorSlot> createColorData(List<String> guids, List<YMKPrimitiveData.ColorEntry> colors) {
        return ColorSlot.ofColors(guids, colors);
    }

    public static class Builder {
        private List<ColorSlot> slots = Collections.emptyList();
        private float ombreRange;
        private float ombreLineOffset;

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

        public LiveEffectParams build() {
            return new LiveEffectParams(slots, ombreRange, ombreLineOffset);
        }
    }

    private final List<ColorSlot> slots;
    private final float ombreRange;
    private final float ombreLineOffset;

    LiveEffectParams(List<ColorSlot> slots, float ombreRange, float ombreLineOffset) {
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
