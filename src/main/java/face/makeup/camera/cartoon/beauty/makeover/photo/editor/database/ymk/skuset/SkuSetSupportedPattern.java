package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * A pattern a SKU set supports, with its metadata: thumbnail, ombre range and line offset, and
 * the color references (a JSON list of {@link ColorReference}).
 */
public class SkuSetSupportedPattern {
    /** Keys of the pattern metadata. */
    public enum MetadataKeys {
        THUMBNAIL,
        OMBRE_RANGE,
        OMBRE_LINE_OFFSET,
        COLOR_REFERENCES
    }

    /** Keys of one color reference as written back to the metadata. */
    public enum ColorReferenceKeys {
        palette_guid,
        palette_color_index,
        color_intensity,
        shine_intensity
    }

    private final String skuSetGuid;
    private final String patternGuid;
    private final Map<MetadataKeys, String> metadata;

    SkuSetSupportedPattern(String skuSetGuid, String patternGuid, Map<MetadataKeys, String> metadata) {
        this.skuSetGuid = skuSetGuid;
        this.patternGuid = patternGuid;
        EnumMap<MetadataKeys, String> copy = new EnumMap<>(MetadataKeys.class);
        if (metadata != null) {
            copy.putAll(metadata);
        }
        this.metadata = Collections.unmodifiableMap(copy);
    }

    public String getSkuSetGuid() {
        return skuSetGuid;
    }

    public String getGuid() {
        return patternGuid;
    }

    public String getPatternGuid() {
        return patternGuid;
    }

    public String getPatternId() {
        return patternGuid;
    }

    public Map<MetadataKeys, String> getMetadata() {
        return metadata;
    }

    public Map<MetadataKeys, String> getMetadataMap() {
        return metadata;
    }

    public ParsedMetadata getParsedMetadata() {
        return new ParsedMetadata(metadata);
    }

    /**
     * The color references of the metadata's COLOR_REFERENCES JSON list, in list order; empty when
     * there are none.
     */
    public List<ColorReference> getColorReferences() {
        final List<ColorReference> references = new com.google.gson.Gson().fromJson(getParsedMetadata().COLOR_REFERENCES,
                new com.google.gson.reflect.TypeToken<ArrayList<ColorReference>>() {
                }.getType());
        return references != null ? references : new ArrayList<ColorReference>();
    }

    /** The metadata values as read, with the defaults of a pattern that sets none. */
    public static final class ParsedMetadata {
        public final String THUMBNAIL;
        public final String OMBRE_RANGE;
        public final String OMBRE_LINE_OFFSET;
        public final String COLOR_REFERENCES;

        ParsedMetadata(Map<MetadataKeys, String> metadata) {
            THUMBNAIL = valueOr(metadata, MetadataKeys.THUMBNAIL, "");
            OMBRE_RANGE = valueOr(metadata, MetadataKeys.OMBRE_RANGE, "0.4");
            OMBRE_LINE_OFFSET = valueOr(metadata, MetadataKeys.OMBRE_LINE_OFFSET, "0");
            COLOR_REFERENCES = valueOr(metadata, MetadataKeys.COLOR_REFERENCES, "[]");
        }

        private static String valueOr(Map<MetadataKeys, String> metadata, MetadataKeys key, String defValue) {
            String value = metadata.get(key);
            return value == null ? defValue : value;
        }
    }

    /** One color of a pattern: a palette color and how strongly it is applied. */
    public static final class ColorReference {
        public String skuGuid;
        @com.google.gson.annotations.SerializedName(value = "paletteGuid", alternate = {"palette_guid"})
        public String paletteGuid;
        @com.google.gson.annotations.SerializedName(value = "paletteColorIndex", alternate = {"palette_color_index"})
        public int paletteColorIndex;
        @com.google.gson.annotations.SerializedName(value = "colorIntensity", alternate = {"color_intensity"})
        public int colorIntensity;
        @com.google.gson.annotations.SerializedName(value = "shineIntensity", alternate = {"shine_intensity"})
        public int shineIntensity;
    }

    /** A palette a pattern refers to. */
    public static final class PaletteReference {
        @com.google.gson.annotations.SerializedName(value = "paletteGuid", alternate = {"palette_guid"})
        public String paletteGuid;
    }

    public static final class Builder {
        private final String skuSetGuid;
        private String patternGuid = "";
        private final Map<MetadataKeys, String> metadata = new EnumMap<>(MetadataKeys.class);

        public Builder(String skuSetGuid) {
            this.skuSetGuid = skuSetGuid;
        }

        /** Starts from a copy of a pattern. */
        public Builder(SkuSetSupportedPattern pattern) {
            this.skuSetGuid = pattern.skuSetGuid;
            this.patternGuid = pattern.patternGuid;
            this.metadata.putAll(pattern.metadata);
        }

        public Builder setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
            return this;
        }

        public Builder setMetadata(Map<MetadataKeys, String> metadata) {
            this.metadata.clear();
            this.metadata.putAll(metadata);
            return this;
        }

        public SkuSetSupportedPattern build() {
            return new SkuSetSupportedPattern(skuSetGuid, patternGuid, metadata);
        }
    }
}
