// Stand-in for the camera library's effect settings (the live effect and its makeup modes); plain data.
package com.pf.makeupcam.camera;

import com.google.common.collect.ImmutableList;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

public class EffectSettings {

    /** One effect: palette, pattern, colours and transparency. */
    public static class Effect {
        private String paletteGuid;
        private String patternGuid;
        private List<YMKPrimitiveData.MakeupColor> colors = Collections.emptyList();
        private float transparency;

        public String getPaletteGuid() {
            return paletteGuid;
        }

        public void setPaletteGuid(String paletteGuid) {
            this.paletteGuid = paletteGuid;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public void setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
        }

        public List<YMKPrimitiveData.MakeupColor> getColors() {
            return colors;
        }

        public void setColors(List<YMKPrimitiveData.MakeupColor> colors) {
            this.colors = colors == null ? Collections.emptyList() : ImmutableList.copyOf(colors);
        }

        public float getTransparency() {
            return transparency;
        }

        public void setTransparency(float transparency) {
            this.transparency = transparency;
        }
    }

    /** Edits a copy of the settings. */
    public static class Builder {
        private final Set<BeautyMode> modes;
        private Effect effect;
        private boolean hairDetectionEnabled;
        private YMKPrimitiveData.MakeupMode makeupMode;

        Builder(EffectSettings from) {
            this.modes = new LinkedHashSet<>(from.modes);
            this.effect = from.effect;
            this.hairDetectionEnabled = from.hairDetectionEnabled;
            this.makeupMode = from.makeupMode;
        }

        /** Keeps only this mode. */
        public Builder select(BeautyMode mode) {
            modes.clear();
            modes.add(mode);
            return this;
        }

        /** Sets the makeup mode; the lookup gives the makeup modes it turns on. */
        public Builder mode(YMKPrimitiveData.MakeupMode makeupMode, Function<Object, Object> lookup) {
            this.makeupMode = makeupMode;
            Object found = lookup == null ? null : lookup.apply(makeupMode);
            if (found instanceof Collection) {
                modes.clear();
                for (Object mode : (Collection<?>) found) {
                    if (mode instanceof BeautyMode) {
                        modes.add((BeautyMode) mode);
                    }
                }
            }
            return this;
        }

        public EffectSettings build() {
            EffectSettings settings = new EffectSettings();
            settings.modes.addAll(modes);
            settings.effect = effect;
            settings.hairDetectionEnabled = hairDetectionEnabled;
            settings.makeupMode = makeupMode;
            return settings;
        }

        /** Settings holding the given features, less those the store has switched off. */
        public EffectSettings buildForFeatures(Collection<?> features, MakeupSpecManager store) {
            modes.clear();
            for (Object feature : features) {
                if (feature instanceof BeautyMode && (store == null || store.isEffectEnabled((BeautyMode) feature))) {
                    modes.add((BeautyMode) feature);
                }
            }
            return build();
        }
    }

    private final Set<BeautyMode> modes = new LinkedHashSet<>();
    private Effect effect;
    private boolean hairDetectionEnabled;
    private YMKPrimitiveData.MakeupMode makeupMode;

    public Builder edit() {
        return new Builder(this);
    }

    public Builder withMode(BeautyMode mode) {
        return edit().select(mode);
    }

    public Builder select(BeautyMode mode) {
        return edit().select(mode);
    }

    /** Takes the other settings' values. */
    public void set(EffectSettings other) {
        modes.clear();
        modes.addAll(other.modes);
        effect = other.effect;
        hairDetectionEnabled = other.hairDetectionEnabled;
        makeupMode = other.makeupMode;
    }

    public Effect getEffect() {
        return effect;
    }

    public void setEffect(Effect effect) {
        this.effect = effect;
    }

    /** Fun stickers need a renderer; the plain stand-in has none. */
    public boolean isFunStickerSupported() {
        return false;
    }

    /** Premium looks are offered only where purchases are checked; the stand-in leaves that to billing. */
    public boolean isPremiumAvailable() {
        return false;
    }

    public void setHairDetectionEnabled(boolean enabled) {
        this.hairDetectionEnabled = enabled;
    }
}
