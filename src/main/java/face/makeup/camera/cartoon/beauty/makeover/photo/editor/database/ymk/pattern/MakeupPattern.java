/*
 * Holds one makeup pattern as mostly string fields and writes it out as database `ContentValues`
 * through `toContentValues`. The nested effects object is stored as JSON in the "extra" column,
 * and `fromJson` turns that text back into a `MakeupEffects`. `MakeupEffects` keeps every
 * parameter as the raw string from JSON and parses it to an int only when a getter is called,
 * returning a fixed default when parsing fails. `Builder` starts every string at "" and the
 * effects at the shared `emptyEffects`, so `build()` leaves no field null unless a setter is given
 * null.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern;

import android.content.ContentValues;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.pf.common.json.JsonHelper;
import com.pf.common.json.JsonModel;
import com.pf.ymk.model.YMKPrimitiveData;

public class MakeupPattern {
    /**
     * Shared instance whose fields are all "", returned by `fromJson` for empty input and used as
     * the `Builder` default, so every int getter on it yields its fallback value.
     */
    public static final MakeupEffects emptyEffects = new MakeupEffects();
    private final String patternGuid;
    private final String paletteGuid;
    private final String paletteColorIndex;
    private final String source;
    private final int colorCount;
    private final String colorIntensities;
    private final String radius;
    private final String hiddenIntensity;
    private final MakeupEffects effects;

    public MakeupPattern(final String patternGuid, final String paletteGuid,
                         final String source, final int colorCount, final String colorIntensities,
                         final String radius, final String hiddenIntensity, final MakeupEffects effects) {
        // Passes "" as the palette colour index, so `toContentValues` writes an empty string
        // rather than null for that column.
        this(patternGuid, paletteGuid, "", source, colorCount, colorIntensities, radius, hiddenIntensity, effects);
    }

    public MakeupPattern(final String patternGuid, final String paletteGuid, final String paletteColorIndex,
                         final String source, final int colorCount, final String colorIntensities,
                         final String radius, final String hiddenIntensity, final MakeupEffects effects) {
        this.patternGuid = patternGuid;
        this.paletteGuid = paletteGuid;
        this.paletteColorIndex = paletteColorIndex;
        this.source = source;
        this.colorCount = colorCount;
        this.colorIntensities = colorIntensities;
        this.radius = radius;
        this.hiddenIntensity = hiddenIntensity;
        this.effects = effects;
    }

    public String getPatternGuid() {
        return this.patternGuid;
    }

    public String getPaletteGuid() {
        return this.paletteGuid;
    }

    public String getPaletteColorIndex() {
        return this.paletteColorIndex;
    }

    public int getColorCount() {
        return this.colorCount;
    }

    public String getColorIntensities() {
        return this.colorIntensities;
    }

    /**
     * Delegates to the effects object, so a pattern built with null effects throws
     * `NullPointerException` here.
     */
    public String getShineIntensities() {
        return effects.getShineIntensities();
    }

    public String getHiddenIntensity() {
        return this.hiddenIntensity;
    }

    /**
     * Each key names the column a field is stored under; the effects object is not split into
     * columns but serialized whole into "extra".
     */
    public ContentValues toContentValues() {
        final ContentValues cv = new ContentValues();
        cv.put("PatternGUID", this.patternGuid);
        cv.put("PaletteGUID", this.paletteGuid);
        cv.put("PaletteColorIndex", this.paletteColorIndex);
        cv.put("Source", this.source);
        cv.put("ColorCount", this.colorCount);
        cv.put("ColorIntensities", this.colorIntensities);
        cv.put("Radius", this.radius);
        cv.put("HiddenIntensity", this.hiddenIntensity);
        // Serialized with the same `MakeupEffects` type that `fromJson` reads back, so the
        // `SerializedName` keys decide the JSON field names on both sides.
        cv.put("extra", JsonHelper.CONVERTER.toJson(this.effects, MakeupEffects.class));
        return cv;
    }

    /**
     * Null or "" skips parsing and returns the shared `emptyEffects`, so callers get a usable
     * object for rows whose "extra" column was never filled.
     */
    public static MakeupEffects fromJson(String effects) {
        if (TextUtils.isEmpty(effects)) {
            return emptyEffects;
        } else {
            return JsonHelper.CONVERTER.fromJson(effects, MakeupEffects.class);
        }
    }

    /**
     * Extra Effect of pattern
     */
    @JsonModel
    public static final class MakeupEffects {
        /**
         * Gloss has no `SerializedName`, so its JSON key is the field name itself; the other
         * fields map to the snake-case or lower-case keys given in their annotations.
         */
        private final String gloss;
        @SerializedName("shimmer_color")
        private final String shimmerColor;
        @SerializedName("shimmer_intensity")
        private final String shimmerIntensity;
        @SerializedName("shimmer_density")
        private final String shimmerDensity;
        @SerializedName("shimmer_granularity")
        private final String shimmerGranularity;
        @SerializedName("browcurvature")
        private final String eyebrowCurvature;
        @SerializedName("browthickness")
        private final String eyebrowThickness;
        @SerializedName("browpositionx")
        private final String eyebrowPositionX;
        @SerializedName("browpositiony")
        private final String eyebrowPositionY;
        @SerializedName("browdefinition")
        private final String eyebrowDefinition;
        @SerializedName("oversizedratio")
        private final String oversizedratio;
        @SerializedName("browheadlocation")
        private final String eyebrowHeadPosition;
        @SerializedName("browtaillocation")
        private final String eyebrowTailPosition;
        @SerializedName("shine_intensities")
        private final String shineIntensities;
        /** The colour intensities of a gradient palette, comma separated (e.g. "30, 70"). */
        @SerializedName("intensities")
        private String intensities = "";
        /** The HSL adjust mode of each colour, comma separated (e.g. "1, 3"). */
        @SerializedName("hsl_adjust_modes")
        private String hslAdjustModes = "";

        /**
         * Sets the fourteen final fields to ""; `intensities` and `hslAdjustModes` are not set
         * here or in the public constructor and get "" from their initializers.
         */
        private MakeupEffects() {
            gloss = "";
            shimmerColor = "";
            shimmerIntensity = "";
            shimmerDensity = "";
            shimmerGranularity = "";
            eyebrowCurvature = "";
            eyebrowThickness = "";
            eyebrowPositionX = "";
            eyebrowPositionY = "";
            eyebrowDefinition = "";
            oversizedratio = "";
            eyebrowHeadPosition = "";
            eyebrowTailPosition = "";
            shineIntensities = "";
        }

        public MakeupEffects(String gloss, String shimmerColor, String shimmerIntensity, String shimmerDensity, String shimmerGranularity,
                             String eyebrowCurvature, String eyebrowThickness, String eyebrowPositionX, String eyebrowPositionY, String eyebrowDefinition,
                             String oversizedratio, String eyebrowHeadPosition, String eyebrowTailPosition, String shineIntensities) {
            this.gloss = gloss;
            this.shimmerColor = shimmerColor;
            this.shimmerIntensity = shimmerIntensity;
            this.shimmerDensity = shimmerDensity;
            this.shimmerGranularity = shimmerGranularity;
            this.eyebrowCurvature = eyebrowCurvature;
            this.eyebrowThickness = eyebrowThickness;
            this.eyebrowPositionX = eyebrowPositionX;
            this.eyebrowPositionY = eyebrowPositionY;
            this.eyebrowDefinition = eyebrowDefinition;
            this.oversizedratio = oversizedratio;
            this.eyebrowHeadPosition = eyebrowHeadPosition;
            this.eyebrowTailPosition = eyebrowTailPosition;
            this.shineIntensities = shineIntensities;
        }

        public int getShimmerColorValue() {
            try {
                // The stored colour is hex digits without the hash, so "FF8800" becomes "#FF8800",
                // which parses to an opaque colour.
                return Color.parseColor("#" + shimmerColor);
            } catch (Throwable e) {
                return YMKPrimitiveData.DEFAULT_COLOR;
            }
        }

        /**
         * Falls back to "FFFFFF" for null or "", unlike `getShimmerColorValue`, which returns
         * `YMKPrimitiveData.DEFAULT_COLOR` for the same empty input.
         */
        public String getShimmerColor() {
            if (TextUtils.isEmpty(shimmerColor)) {
                return "FFFFFF";
            } else {
                return shimmerColor;
            }
        }

        public int getGlossValue() {
            // A missing or non-numeric gloss gives -1; the shimmer getters below use the same -1
            // fallback.
            return parseIntOrDefault(this.gloss, -1);
        }

        public int getShimmerIntensityValue() {
            return parseIntOrDefault(this.shimmerIntensity, -1);
        }

        public int getShimmerDensityValue() {
            return parseIntOrDefault(this.shimmerDensity, -1);
        }

        public int getShimmerGranularityValue() {
            return parseIntOrDefault(this.shimmerGranularity, -1);
        }

        public int getEyebrowCurvatureValue() {
            // Eyebrow shape and position values fall back to -1000 instead of -1, so a stored "-1"
            // parses to -1 and stays distinct from a missing value.
            return parseIntOrDefault(this.eyebrowCurvature, -1000);
        }

        public int getEyebrowThicknessValue() {
            return parseIntOrDefault(this.eyebrowThickness, -1000);
        }

        public int getEyebrowPositionXValue() {
            return parseIntOrDefault(this.eyebrowPositionX, -1000);
        }

        public int getEyebrowPositionYValue() {
            return parseIntOrDefault(this.eyebrowPositionY, -1000);
        }

        public int getEyebrowDefinitionValue() {
            // Definition is the one eyebrow value that falls back to -1 rather than -1000.
            return parseIntOrDefault(this.eyebrowDefinition, -1);
        }

        public int getEyebrowHeadPositionValue() {
            return parseIntOrDefault(this.eyebrowHeadPosition, -1000);
        }

        public int getEyebrowTailPositionValue() {
            return parseIntOrDefault(this.eyebrowTailPosition, -1000);
        }

        /**
         * Returned unparsed; it may be "" when this object came from the empty constructor.
         */
        public String getShineIntensities() {
            return this.shineIntensities;
        }

        public String getIntensities() {
            // Comma-separated text such as "30, 70" is returned as is; splitting and trimming are
            // left to the caller.
            return this.intensities;
        }

        public String getHslAdjustModes() {
            return this.hslAdjustModes;
        }

        /**
         * `Integer.valueOf` accepts only a plain optionally signed decimal int, so "40" gives 40,
         * while null, "", " 5", "12.5" and "3000000000" (out of int range) all throw and return
         * `defaultValue`.
         */
        private int parseIntOrDefault(String value, int defaultValue) {
            try {
                return Integer.valueOf(value);
            } catch (Throwable e) {
                return defaultValue;
            }
        }
    }

    public static class Builder {
        private String patternGuid;
        private String paletteGuid;
        private String paletteColorIndex;
        private String source;
        private int colorCount;
        private String colorIntensities;
        private String radius;
        private String hiddenIntensity;
        private MakeupEffects effects;

        /**
         * `colorCount` keeps the int default 0 and `radius` has no setter, so `build()` always
         * passes "" as the radius.
         */
        public Builder() {
            this.patternGuid = "";
            this.paletteGuid = "";
            this.paletteColorIndex = "";
            this.source = "";
            this.colorIntensities = "";
            this.radius = "";
            this.hiddenIntensity = "";
            // Starts from the shared empty effects so a pattern built without `setEffects` still
            // serializes a full effects object.
            this.effects = emptyEffects;
        }

        public Builder setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
            return this;
        }

        public Builder setPaletteGuid(String paletteGuid) {
            this.paletteGuid = paletteGuid;
            return this;
        }

        public Builder setPaletteColorIndex(String paletteColorIndex) {
            this.paletteColorIndex = paletteColorIndex;
            return this;
        }

        public Builder setSource(String source) {
            this.source = source;
            return this;
        }

        public Builder setColorCount(int colorCount) {
            this.colorCount = colorCount;
            return this;
        }

        public Builder setColorIntensities(String colorIntensities) {
            this.colorIntensities = colorIntensities;
            return this;
        }

        public Builder setHiddenIntensity(String hiddenIntensity) {
            this.hiddenIntensity = hiddenIntensity;
            return this;
        }

        public Builder setEffects(MakeupEffects effects) {
            this.effects = effects;
            return this;
        }

        /**
         * Creates a new pattern from the current values each time, so the builder can be reused.
         * The effects reference is passed along, not copied, so patterns built from one builder
         * share the same `MakeupEffects` object.
         */
        public MakeupPattern build() {
            return new MakeupPattern(this.patternGuid, this.paletteGuid,
                    this.paletteColorIndex, this.source, this.colorCount, this.colorIntensities,
                    this.radius, this.hiddenIntensity, this.effects);
        }
    }
}
