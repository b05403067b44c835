// Stand-in for the maker's makeup template constants and intensity helpers, written from the app's
// call sites.
package com.pf.ymk.template;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class TemplateConsts {
    /** The hair dye modes that a template may name. */
    public static final Set<String> HAIR_DYE_MODES =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("one_color", "two_color", "ombre", "highlight")));

    /** Eyebrow pattern guids that the tools treat as special (no shape adjustments). */
    public static final Set<String> SPECIAL_EYE_BROW_GUIDS = Collections.unmodifiableSet(new HashSet<String>());

    private TemplateConsts() {
    }

    /** Template version from text such as "38.0" or "v38": the number, or 0 when there is none. */
    public static float parseVersion(String version) {
        if (version == null) {
            return 0f;
        }
        String digits = version.trim().replaceAll("[^0-9.]", "");
        if (digits.isEmpty()) {
            return 0f;
        }
        try {
            return Float.parseFloat(digits);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /** A numeric version code from text such as "54900"; 0 when it is not a number. */
    public static int toVersionCode(String version) {
        if (version == null) {
            return 0;
        }
        try {
            return Integer.parseInt(version.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The feature type name that templates store for a beauty mode. */
    public static String toFeatureType(BeautyMode mode) {
        return mode == null ? "" : mode.getDeepLinkType();
    }

    /** Positions of the two layers of a face contour pattern; combined values name both. */
    public enum PatternPosition {
        CONTOUR(1),
        HIGHLIGHT(2);

        private final int value;

        PatternPosition(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static int combine(PatternPosition... positions) {
            int result = 0;
            for (PatternPosition p : positions) {
                result |= p.value;
            }
            return result;
        }
    }

    /** Locales that look names are stored under. */
    public enum LocaleEnum {
        def, enu, cht, chs, jpn, kor, deu, esp, fra, ita, plk, ptb, ptg, prt, rus, nld, idn, mys, tha, tur, fas;

        public static LocaleEnum fromLocale(Locale locale) {
            String lang = locale == null ? "" : locale.getISO3Language();
            for (LocaleEnum e : values()) {
                if (e.name().equals(lang)) {
                    return e;
                }
            }
            return def;
        }
    }

    /** Sets each colour's intensity from the list, starting at offset in the list. */
    static void setIntensities(List<? extends YMKPrimitiveData.ColorEntry> colors, List<Integer> intensities, int offset) {
        if (colors == null || intensities == null) {
            return;
        }
        for (int i = 0; i < colors.size() && i + offset < intensities.size(); i++) {
            Integer value = intensities.get(i + offset);
            if (value != null) {
                colors.get(i).setIntensity(value.intValue());
            }
        }
    }

    public static final class ColorHelper {
        private ColorHelper() {
        }

        public static void applyIntensities(List<? extends YMKPrimitiveData.ColorEntry> colors, List<Integer> intensities, int offset) {
            setIntensities(colors, intensities, offset);
        }
    }

    public static final class IntensityHelper {
        private IntensityHelper() {
        }

        public static void setIntensities(List<? extends YMKPrimitiveData.ColorEntry> colors, List<Integer> intensities, int offset) {
            TemplateConsts.setIntensities(colors, intensities, offset);
        }

        public static void applyColors(List<? extends YMKPrimitiveData.ColorEntry> colors, List<Integer> intensities, int offset) {
            TemplateConsts.setIntensities(colors, intensities, offset);
        }
    }

    public static final class ColorIntensity {
        private ColorIntensity() {
        }

        /** Gives every colour from offset on the same intensity. */
        public static void apply(List<? extends YMKPrimitiveData.ColorEntry> colors, int intensity, int offset) {
            if (colors == null) {
                return;
            }
            for (int i = Math.max(0, offset); i < colors.size(); i++) {
                colors.get(i).setIntensity(intensity);
            }
        }
    }

    public static final class Intensities {
        private Intensities() {
        }

        /** Sets each colour's intensity from the list; colours past its end get the default. */
        public static void apply(List<? extends YMKPrimitiveData.ColorEntry> colors, List<Integer> intensities, int defaultIntensity) {
            if (colors == null) {
                return;
            }
            for (int i = 0; i < colors.size(); i++) {
                Integer value = intensities != null && i < intensities.size() ? intensities.get(i) : null;
                colors.get(i).setIntensity(value != null ? value.intValue() : defaultIntensity);
            }
        }

        public static void applyDefault(List<? extends YMKPrimitiveData.ColorEntry> colors, int defaultIntensity) {
            apply(colors, null, defaultIntensity);
        }
    }
}
