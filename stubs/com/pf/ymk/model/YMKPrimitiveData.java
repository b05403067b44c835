// Stand-in for the maker's makeup primitive data model (colours, palettes, patterns, effects, looks),
// written from the app's call sites: plain data holders with lookups by name, guid and id.
package com.pf.ymk.model;

import android.text.TextUtils;

import com.pf.ymk.template.TemplateEntry;
import com.pf.ymk.template.TemplateMetaBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public final class YMKPrimitiveData {
    /** Colour used where no colour is given (opaque black). */
    public static final int DEFAULT_COLOR = 0xFF000000;
    public static final int DEFAULT_INTENSITY = 50;
    /** Shimmer colour used where no shimmer colour is given (opaque white). */
    public static final int DEFAULT_SHIMMER_COLOR = 0xFFFFFFFF;

    private static final String GLOSS_MASK_PATH = "assets://makeup/lipstick/gloss_mask.png";
    private static final String DEFAULT_MASK_PATH = "assets://makeup/default_mask.png";

    private YMKPrimitiveData() {
    }

    public static String getGlossMaskPath() {
        return GLOSS_MASK_PATH;
    }

    public static String getDefaultMaskPath() {
        return DEFAULT_MASK_PATH;
    }

    /** A lipstick pattern carries gloss when its type is gloss or holographic. */
    public static boolean hasGloss(String patternGuid) {
        LipstickType type = LipstickType.fromGuid(patternGuid);
        return type == LipstickType.GLOSS || type == LipstickType.HOLOGRAPHIC;
    }

    public static boolean isHolographicPattern(String patternGuid) {
        return LipstickType.fromGuid(patternGuid) == LipstickType.HOLOGRAPHIC;
    }

    public static boolean isShimmerPattern(String patternGuid) {
        return LipstickType.fromGuid(patternGuid) == LipstickType.SHIMMER;
    }

    public static String getGlossTextureKey(String patternGuid) {
        return hasGloss(patternGuid) ? "gloss_" + LipstickType.fromGuid(patternGuid).getTypeName() : "";
    }

    public static String getGlossTexture(String patternGuid) {
        return hasGloss(patternGuid) ? "assets://makeup/lipstick/" + getGlossTextureKey(patternGuid) + ".png" : "";
    }

    public static boolean isValid(String guid) {
        return !TextUtils.isEmpty(guid);
    }

    // ---------------------------------------------------------------- colours

    /** One colour: ARGB value with its red, green and blue parts. */
    public static class ColorInfo {
        protected int color;

        public ColorInfo() {
            this(DEFAULT_COLOR);
        }

        public ColorInfo(int color) {
            this.color = color;
        }

        public int getColor() {
            return color;
        }

        public int getRed() {
            return (color >> 16) & 0xFF;
        }

        public int getGreen() {
            return (color >> 8) & 0xFF;
        }

        public int getBlue() {
            return color & 0xFF;
        }

        /** RGB without alpha. */
        public int getRgb() {
            return color & 0xFFFFFF;
        }

        /** Hex code without '#', e.g. "FC288F". */
        public String getColorCode() {
            return String.format(Locale.US, "%06X", getRgb());
        }

        /** Hex string with '#', e.g. "#FC288F". */
        public String getColorString() {
            return "#" + getColorCode();
        }

        @Override
        public String toString() {
            return getColorString();
        }
    }

    /** A colour of a palette with its intensities, shimmer, gloss and texture. */
    public static class ColorEntry extends ColorInfo {
        protected int intensity = DEFAULT_INTENSITY;
        protected int colorIntensity = DEFAULT_INTENSITY;
        protected int shineIntensity = 0;
        protected int shimmer = -1;
        protected boolean shimmerEnabled;
        protected int shimmerColor = DEFAULT_SHIMMER_COLOR;
        protected int shimmerDensity = 0;
        protected int shimmerIntensity = 0;
        protected int gloss = 0;
        protected int transparency = 0;
        protected int index = -1;
        protected String colorId = "";
        protected String colorVariant = "";
        protected String texture = "";
        protected String textureId = "";
        protected String textureSource = "";
        protected String thumbKey = "";
        protected String thumbVariant = "";
        protected String dyeId = "";
        protected String dyeMode = "";
        protected String sha1 = "";
        protected int hairCluster = -1;
        protected boolean active = true;
        protected boolean disabled;
        protected Attribute attribute = Attribute.NONE;
        /** Which of the pattern's textures (lipstick finishes) the colour is drawn with. */
        protected int textureIndex;

        public ColorEntry() {
            super();
        }

        public ColorEntry(int color) {
            super(color);
        }

        public ColorEntry(int color, int intensity) {
            super(color);
            this.intensity = intensity;
            this.colorIntensity = intensity;
        }

        /**
         * A colour with its look parameters, as the panels build it from a product's colour code:
         * texture, gloss and shine (the code's two leading bytes for lipsticks), shimmer switch,
         * shimmer density, attribute, transparency and colour id. Null strings and attribute keep
         * the defaults.
         */
        public ColorEntry(int color, int intensity, String texture, int gloss, int shineIntensity, boolean shimmerEnabled,
                int shimmerDensity, Attribute attribute, int transparency, String colorId) {
            this(color, intensity);
            this.texture = texture == null ? "" : texture;
            this.gloss = gloss;
            this.shineIntensity = shineIntensity;
            this.shimmerEnabled = shimmerEnabled;
            this.shimmerDensity = shimmerDensity;
            this.attribute = attribute == null ? Attribute.NONE : attribute;
            this.transparency = transparency;
            this.colorId = colorId == null ? "" : colorId;
        }

        public ColorEntry(ColorEntry other) {
            super(other == null ? DEFAULT_COLOR : other.color);
            if (other != null) {
                copyFrom(other);
            }
        }

        /** Copy of an entry from an untyped list (an entry, a colour or an ARGB Integer). */
        public ColorEntry(Object other) {
            this(asEntry(other));
        }

        private static ColorEntry asEntry(Object o) {
            if (o == null || o instanceof ColorEntry) {
                return (ColorEntry) o;
            }
            if (o instanceof ColorInfo) {
                return new ColorEntry(((ColorInfo) o).getColor());
            }
            if (o instanceof Integer) {
                return new ColorEntry(((Integer) o).intValue());
            }
            throw new IllegalArgumentException("not a colour: " + o);
        }

        /** Copy of other with another colour. */
        public ColorEntry(ColorEntry other, int rgb) {
            this(other);
            this.color = 0xFF000000 | (rgb & 0xFFFFFF);
        }

        /** Copy of other with another colour id. */
        public ColorEntry(ColorEntry other, String colorId) {
            this(other);
            this.colorId = colorId == null ? "" : colorId;
        }

        private void copyFrom(ColorEntry o) {
            intensity = o.intensity;
            colorIntensity = o.colorIntensity;
            shineIntensity = o.shineIntensity;
            shimmer = o.shimmer;
            shimmerEnabled = o.shimmerEnabled;
            shimmerColor = o.shimmerColor;
            shimmerDensity = o.shimmerDensity;
            shimmerIntensity = o.shimmerIntensity;
            gloss = o.gloss;
            transparency = o.transparency;
            index = o.index;
            colorId = o.colorId;
            colorVariant = o.colorVariant;
            texture = o.texture;
            textureId = o.textureId;
            textureSource = o.textureSource;
            thumbKey = o.thumbKey;
            thumbVariant = o.thumbVariant;
            dyeId = o.dyeId;
            dyeMode = o.dyeMode;
            sha1 = o.sha1;
            hairCluster = o.hairCluster;
            active = o.active;
            disabled = o.disabled;
            attribute = o.attribute;
            textureIndex = o.textureIndex;
        }

        public int getTextureIndex() {
            return textureIndex;
        }

        public void setTextureIndex(int textureIndex) {
            this.textureIndex = textureIndex;
        }

        public int getIntensity() {
            return intensity;
        }

        public void setIntensity(int intensity) {
            this.intensity = intensity;
        }

        public void setIntensity(Integer intensity) {
            if (intensity != null) {
                this.intensity = intensity;
            }
        }

        public int getColorIntensity() {
            return colorIntensity;
        }

        public void setColorIntensity(int colorIntensity) {
            this.colorIntensity = colorIntensity;
        }

        public int getShineIntensity() {
            return shineIntensity;
        }

        public int getShine() {
            return getShineIntensity();
        }

        public boolean hasShine() {
            return shineIntensity > 0;
        }

        public void setShineIntensity(int shineIntensity) {
            this.shineIntensity = shineIntensity;
        }

        public void setShineIntensity(Integer shineIntensity) {
            if (shineIntensity != null) {
                this.shineIntensity = shineIntensity;
            }
        }

        /** Shimmer amount, -1 when the colour has none. */
        public int getShimmer() {
            return shimmer;
        }

        public void setShimmer(int shimmer) {
            this.shimmer = shimmer;
        }

        /** Turns shimmer on or off. */
        public void setShimmer(boolean enabled) {
            this.shimmerEnabled = enabled;
        }

        public void setShimmerIntensity(int shimmerIntensity) {
            this.shimmerIntensity = shimmerIntensity;
        }

        /** The entry's index in its palette (as getIndex). */
        public int getColorIndex() {
            return index;
        }

        public void setColorIndex(int index) {
            this.index = index;
        }

        public boolean isShimmer() {
            return shimmerEnabled;
        }

        public void setShimmerEnabled(boolean enabled) {
            this.shimmerEnabled = enabled;
        }

        public void setShimmerColor(int shimmerColor) {
            this.shimmerColor = shimmerColor;
        }

        public int getShimmerColor() {
            return shimmerColor;
        }

        public int getShimmerDensity() {
            return shimmerDensity;
        }

        public int getShimmerIntensity() {
            return shimmerIntensity;
        }

        public int getGloss() {
            return gloss;
        }

        public int getTransparency() {
            return transparency;
        }

        public int getIndex() {
            return index;
        }

        public void setIndex(int index) {
            this.index = index;
        }

        public String getColorId() {
            return colorId;
        }

        public String getColorVariant() {
            return colorVariant;
        }

        public String getTexture() {
            return texture;
        }

        public String getTextureId() {
            return textureId;
        }

        public String getTextureSource() {
            return textureSource;
        }

        public String getThumbKey() {
            return thumbKey;
        }

        public String getThumbVariant() {
            return thumbVariant;
        }

        public String getDyeId() {
            return dyeId;
        }

        public String getDyeMode() {
            return dyeMode;
        }

        /** The hair dye colour's thumbnail shade key. */
        public String getShade() {
            return thumbVariant;
        }

        /** The hair dye texture's content hash. */
        public String getSha1() {
            return sha1;
        }

        /** The hair dye colour cluster, -1 when unknown. */
        public int getHairCluster() {
            return hairCluster;
        }

        public void setTransparency(int transparency) {
            this.transparency = transparency;
        }

        public boolean isActive() {
            return active;
        }

        public boolean isDisabled() {
            return disabled;
        }

        /** Shown to the user: active and not disabled. */
        public boolean isVisible() {
            return active && !disabled;
        }

        public Attribute getAttribute() {
            return attribute;
        }

        public enum Attribute {
            NONE, SHIMMER, GLOSS, MATTE, METALLIC;

            /** The attribute of that name, ignoring case; NONE when there is none. */
            public static Attribute fromString(String name) {
                if (name != null) {
                    for (Attribute a : values()) {
                        if (a.name().equalsIgnoreCase(name.trim())) {
                            return a;
                        }
                    }
                }
                return NONE;
            }
        }

        /** The JSON form of a colour entry's extra attributes, as the template files hold it. */
        public static final class Json {
            private Json() {
            }

            public static org.json.JSONObject create(int gloss, int shimmerColor, int shimmerIntensity,
                    int shimmerDensity, org.json.JSONObject texture, int transparency, String extra) {
                org.json.JSONObject json = new org.json.JSONObject();
                try {
                    json.put("gloss", gloss);
                    json.put("shimmer_color", String.format(Locale.US, "%06X", shimmerColor & 0xFFFFFF));
                    json.put("shimmer_intensity", shimmerIntensity);
                    json.put("shimmer_density", shimmerDensity);
                    if (texture != null) {
                        json.put("texture", texture);
                    }
                    json.put("transparency", transparency);
                    if (!TextUtils.isEmpty(extra)) {
                        json.put("extra", extra);
                    }
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
                return json;
            }

            /** The texture part, or null when there is no texture. */
            public static org.json.JSONObject fromTexture(String texture) {
                if (TextUtils.isEmpty(texture)) {
                    return null;
                }
                org.json.JSONObject json = new org.json.JSONObject();
                try {
                    json.put("path", texture);
                } catch (org.json.JSONException e) {
                    throw new IllegalStateException(e);
                }
                return json;
            }
        }
    }

    /** A colour entry of a template. */
    public static class TemplateColorEntry extends ColorEntry {
        public TemplateColorEntry() {
            super();
        }

        public TemplateColorEntry(int color) {
            super(color);
        }

        public TemplateColorEntry(ColorEntry other) {
            super(other);
        }
    }

    /** A colour applied by a makeup setting. */
    public static class MakeupColor extends ColorEntry {
        public MakeupColor(int color) {
            super(color);
        }

        public MakeupColor(ColorEntry other) {
            super(other);
        }
    }

    /** A colour of a pattern's colour set. */
    public static class Color extends ColorEntry {
        public Color(int color) {
            super(color);
        }

        public Color(ColorEntry other) {
            super(other);
        }
    }

    /** A keyed item; NONE is the empty choice. */
    public static class Entry {
        public static final Entry NONE = new Entry("");

        private final String key;

        public Entry(String key) {
            this.key = key == null ? "" : key;
        }

        public String getKey() {
            return key;
        }
    }

    // ---------------------------------------------------------------- enums

    public enum SourceType {
        DEFAULT, CUSTOM, DOWNLOAD, MAKEUP_COLLECTION, MAKEUP_PREMIUM, SKU, SHOPCART_CAM, UNDEFINE;

        public static SourceType fromName(String name) {
            for (SourceType t : values()) {
                if (t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }
            return UNDEFINE;
        }
    }

    public enum HiddenInRoom { NO, YES }

    public enum FaceArtLayer2 { NO, YES }

    public enum FoundationIntensityMode {
        NORMAL("normal"),
        HIGH("high");

        /** The name that template files use. */
        public final String xmlValue;

        FoundationIntensityMode(String xmlValue) {
            this.xmlValue = xmlValue;
        }
    }

    public enum HairDyePatternType { NONE, ONE_COLOR, TWO_COLOR, THREE_COLOR }

    public enum TextureSupportedMode { ALL, TWO_D, THREE_D }

    public enum WigColoringMode { NONE, COLORING }

    public enum WigModelMode { NONE, COLORED }

    public enum PatternType {
        NONE, DEFAULT, ORIGINAL, CUSTOM;

        /** The type's key as stored with picked colours ("default", ...). */
        public String getValue() {
            return name().toLowerCase(java.util.Locale.US);
        }
    }

    public enum MakeupMode { NONE, LOOKS, SINGLE }

    /**
     * Eyebrow modes with their default shape values (percent of the slider range; positions are
     * offsets from the detected brow, 0 meaning unchanged).
     */
    public enum EyebrowMode {
        NONE(0, 0, false),
        ORIGINAL(1, 50, false),
        ART_DESIGN(2, 60, true);

        private final int modeId;
        private final int defaultIntensity;
        private final boolean threeD;

        EyebrowMode(int modeId, int defaultIntensity, boolean threeD) {
            this.modeId = modeId;
            this.defaultIntensity = defaultIntensity;
            this.threeD = threeD;
        }

        public int getModeId() {
            return modeId;
        }

        public boolean is3d() {
            return threeD;
        }

        public int getColor() {
            return DEFAULT_COLOR;
        }

        public int getIntensity() {
            return defaultIntensity;
        }

        public int getColorIntensity() {
            return defaultIntensity;
        }

        public int getDefaultColorIntensity() {
            return defaultIntensity;
        }

        public int getDefaultShapeIntensity() {
            return defaultIntensity;
        }

        public int get3dColorIntensity() {
            return defaultIntensity;
        }

        public int get3dShapeIntensity() {
            return defaultIntensity;
        }

        public int getStrength() {
            return defaultIntensity;
        }

        public int getDefinition() {
            return defaultIntensity;
        }

        public int getShape() {
            return 0;
        }

        public int getThickness() {
            return 0;
        }

        public int getDefaultThickness() {
            return 0;
        }

        public int getArch() {
            return 0;
        }

        public int getDefaultArch() {
            return 0;
        }

        /** The arch under the makeup library's name, as on Mask. */
        public int getCurvature() {
            return getArch();
        }

        public int getTail() {
            return 0;
        }

        /** The tail under the makeup library's name, as on Mask. */
        public int getTailPosition() {
            return getTail();
        }

        /** The camera eyebrow panel's 3D defaults: x = arch, y = thickness, dx = head, dy = tail. */
        public int getX() {
            return getArch();
        }

        public int getY() {
            return getThickness();
        }

        public int getDx() {
            return getHeadPosition();
        }

        public int getDy() {
            return getTailPosition();
        }

        public int getHeight() {
            return 0;
        }

        public int getWidth() {
            return 0;
        }

        public int getPositionX() {
            return 0;
        }

        public int getPositionY() {
            return 0;
        }

        /** The colour value under the multi-brand panel's name, as on Mask. */
        public int getColorValue() {
            return getColor();
        }

        public int getXPosition() {
            return getPositionX();
        }

        public int getYPosition() {
            return getPositionY();
        }

        public int getHeadPosition() {
            return 0;
        }

        public int getDefaultPosition() {
            return 0;
        }

        public int getDefaultLeftRight() {
            return 0;
        }

        public int getDefaultTopBottom() {
            return 0;
        }
    }

    /** Lipstick finishes, keyed by pattern guid, name and id. */
    public enum LipstickType {
        NONE(0, "none"),
        MATTE(1, "matte"),
        GLOSS(2, "gloss"),
        SHIMMER(3, "shimmer"),
        HOLOGRAPHIC(4, "holographic"),
        SHEER(5, "sheer"),
        METALLIC(6, "metallic");

        private final int id;
        private final String typeName;

        LipstickType(int id, String typeName) {
            this.id = id;
            this.typeName = typeName;
        }

        public int getId() {
            return id;
        }

        public String getTypeName() {
            return typeName;
        }

        public String getName() {
            return typeName;
        }

        public boolean isDefault() {
            return this == NONE;
        }

        public String getDisplayName() {
            return Character.toUpperCase(typeName.charAt(0)) + typeName.substring(1);
        }

        /** The finishes that the colour picker adjusts: shimmer, gloss (as hasGloss) and holographic reflection. */
        public boolean hasShimmer() {
            return this == SHIMMER;
        }

        public boolean hasGloss() {
            return this == GLOSS || this == HOLOGRAPHIC;
        }

        public boolean hasReflection() {
            return this == HOLOGRAPHIC;
        }

        /** The mask image of this finish; the default mask for plain lipstick. */
        public String getMaskPath() {
            return this == NONE ? getDefaultMaskPath() : "assets://makeup/lipstick/mask_" + typeName + ".png";
        }

        public static LipstickType fromName(String name) {
            if (name != null) {
                for (LipstickType t : values()) {
                    if (t.typeName.equalsIgnoreCase(name.trim()) || t.name().equalsIgnoreCase(name.trim())) {
                        return t;
                    }
                }
            }
            return NONE;
        }

        public static LipstickType fromKey(String key) {
            return fromName(key);
        }

        /** The type whose name a lipstick pattern guid ends with (e.g. "..._gloss"), else NONE. */
        public static LipstickType fromGuid(String guid) {
            if (guid != null) {
                String g = guid.toLowerCase(Locale.US);
                for (LipstickType t : values()) {
                    if (t != NONE && (g.equals(t.typeName) || g.endsWith("_" + t.typeName))) {
                        return t;
                    }
                }
            }
            return NONE;
        }

        public static LipstickType fromPatternId(String patternId) {
            return fromGuid(patternId);
        }

        public static LipstickType getByPatternId(String patternId) {
            return fromGuid(patternId);
        }

        public static LipstickType fromId(int id) {
            for (LipstickType t : values()) {
                if (t.id == id) {
                    return t;
                }
            }
            return NONE;
        }
    }

    /** A lipstick style: how colours are laid on the lips, with its finish. */
    public static class LipstickStyle {
        private final Style style;
        private final LipstickType type;
        private final String styleGuid;

        public LipstickStyle(Style style, LipstickType type, String styleGuid) {
            this.style = style == null ? Style.NONE : style;
            this.type = type == null ? LipstickType.NONE : type;
            this.styleGuid = styleGuid == null ? "" : styleGuid;
        }

        public Style getStyle() {
            return style;
        }

        public LipstickType getType() {
            return type;
        }

        public LipstickType getLipstickType() {
            return type;
        }

        public String getStyleGuid() {
            return styleGuid;
        }

        public String getStyleName() {
            return style.getName();
        }

        public String getName() {
            return style.getName();
        }

        public int getId() {
            return style.ordinal();
        }

        public enum Style {
            NONE("none", true),
            OMBRE("ombre", false),
            UPPER_LOWER("upper_lower", false);

            private final String name;
            private final boolean singleColor;

            Style(String name, boolean singleColor) {
                this.name = name;
                this.singleColor = singleColor;
            }

            public String getName() {
                return name;
            }

            public boolean isSingleColor() {
                return singleColor;
            }

            public static Style fromName(String name) {
                if (name != null) {
                    for (Style s : values()) {
                        if (s.name.equalsIgnoreCase(name.trim()) || s.name().equalsIgnoreCase(name.trim())) {
                            return s;
                        }
                    }
                }
                return NONE;
            }
        }
    }

    /** Known palette guids. */
    public enum PaletteGUID {
        ORIGINAL("original_palette");

        private final String guid;

        PaletteGUID(String guid) {
            this.guid = guid;
        }

        public String getGuid() {
            return guid;
        }
    }

    // ---------------------------------------------------------------- palettes

    /** A palette: a set of colours for one feature. */
    public static class PaletteData {
        public static final PaletteData NONE = new PaletteData("", BeautyMode.UNDEFINED, SourceType.DEFAULT);
        public static final PaletteData EMPTY = new PaletteData("", BeautyMode.UNDEFINED, SourceType.UNDEFINE);

        protected String guid;
        protected String name = "";
        protected String skuGuid = "";
        protected String itemGuid = "";
        protected int index = -1;
        protected BeautyMode beautyMode;
        protected SourceType sourceType;
        protected boolean isNew;
        protected List<ColorEntry> colors = new ArrayList<>();
        protected TemplateMetaBuilder templateMeta;
        protected List<Integer> colorIndexes = new ArrayList<>();
        protected String thumbnail = "";
        protected TextureSupportedMode supportMode = TextureSupportedMode.ALL;

        public PaletteData() {
            this("", BeautyMode.UNDEFINED, SourceType.DEFAULT);
        }

        public PaletteData(String guid, BeautyMode beautyMode, SourceType sourceType) {
            this.guid = guid == null ? "" : guid;
            this.beautyMode = beautyMode == null ? BeautyMode.UNDEFINED : beautyMode;
            this.sourceType = sourceType == null ? SourceType.DEFAULT : sourceType;
        }

        public String getGuid() {
            return guid;
        }

        public String getPaletteId() {
            return guid;
        }

        public String getId() {
            return guid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name == null ? "" : name;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public String getItemGuid() {
            return itemGuid;
        }

        public int getIndex() {
            return index;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public boolean isNew() {
            return isNew;
        }

        /**
         * The palette's colours. The app's code reads them under several of the colour type's names, so
         * the element type follows the caller; the elements are the entries that were set.
         */
        @SuppressWarnings("unchecked")
        public <E extends ColorInfo> List<E> getColors() {
            return (List<E>) (List<?>) colors;
        }

        public String getTitle() {
            return templateMeta == null ? name : templateMeta.getTitle();
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public SourceType getSource() {
            return sourceType;
        }

        public TextureSupportedMode getSupportMode() {
            return supportMode;
        }

        /** The feature type id of the palette's beauty mode. */
        public int getTypeId() {
            return beautyMode.getFeatureType().ordinal();
        }

        public TemplateMetaBuilder getTemplateMeta() {
            return templateMeta;
        }

        /** Each colour's intensity, in colour order. */
        public List<Integer> getIntensities() {
            List<Integer> result = new ArrayList<>();
            for (ColorEntry c : colors) {
                result.add(c.getIntensity());
            }
            return result;
        }

        /** Sets the colours' intensities in order (extra values are ignored). */
        public void setIntensities(List<Integer> intensities) {
            if (intensities == null) {
                return;
            }
            for (int i = 0; i < colors.size() && i < intensities.size(); i++) {
                Integer v = intensities.get(i);
                if (v != null) {
                    colors.get(i).setIntensity(v.intValue());
                }
            }
        }

        /** The indexes (in the full palette) of the colours that are used. */
        public List<Integer> getColorIndexes() {
            return colorIndexes;
        }

        public void setColorIndexes(List<Integer> indexes) {
            this.colorIndexes = indexes == null ? new ArrayList<Integer>() : new ArrayList<>(indexes);
        }

        public void setColors(List<? extends ColorEntry> colors) {
            this.colors = colors == null ? new ArrayList<>() : new ArrayList<>(colors);
        }

        public int getColorCount() {
            return colors.size();
        }
    }

    public static class Palette extends PaletteData {
        public static final Palette NONE = new Palette("", BeautyMode.UNDEFINED, SourceType.DEFAULT);

        /** The guid of the sub palette (a pick of this palette's colours by index); empty when none. */
        protected String subGuid = "";
        protected boolean overlay;
        protected boolean pattern;
        private ColorSetData colorSetData;

        public String getSubGuid() {
            return subGuid;
        }

        public boolean hasSubPalette() {
            return !subGuid.isEmpty();
        }

        public boolean hasOverlay() {
            return overlay;
        }

        public boolean hasPattern() {
            return pattern;
        }

        public List<ColorEntry> getColorEntries() {
            return colors;
        }

        /** The colour set behind this palette: same guid, sharing the palette's colour list. */
        public synchronized ColorSetData getColorSetData() {
            if (colorSetData == null) {
                colorSetData = new ColorSetData();
                colorSetData.guid = guid;
                colorSetData.name = name;
                colorSetData.beautyMode = beautyMode;
                colorSetData.sourceType = sourceType;
                colorSetData.colors = colors;
            }
            return colorSetData;
        }

        public Palette() {
            super();
        }

        public Palette(String guid, BeautyMode beautyMode, SourceType sourceType) {
            super(guid, beautyMode, sourceType);
        }
    }

    public static class PaletteInfo extends PaletteData {
        protected String skuId = "";
        protected String skuItemId = "";

        public PaletteInfo() {
            super();
        }

        public String getSkuId() {
            return skuId;
        }

        public String getSkuItemId() {
            return skuItemId;
        }
    }

    public static class ColorSetData extends PaletteData {
        public ColorSetData() {
            super();
        }
    }

    public static class ColorSet extends ColorSetData {
        public ColorSet() {
            super();
        }
    }

    // ---------------------------------------------------------------- patterns

    /** A pattern: the shape (mask and textures) that colours are laid through. */
    public static class PatternData {
        public static final PatternData NONE = new PatternData("", BeautyMode.UNDEFINED, SourceType.DEFAULT);
        public static final PatternData EMPTY = new PatternData("", BeautyMode.UNDEFINED, SourceType.UNDEFINE);
        public static final PatternData DEFAULT = new PatternData("default_pattern", BeautyMode.UNDEFINED, SourceType.DEFAULT);
        public static final PatternData ORIGINAL = new PatternData("original_pattern", BeautyMode.UNDEFINED, SourceType.DEFAULT);
        public static final PatternData PLACEHOLDER = new PatternData("placeholder_pattern", BeautyMode.UNDEFINED, SourceType.DEFAULT);

        protected String guid;
        protected String name = "";
        protected String key = "";
        protected String category = "";
        protected String skuGuid = "";
        protected String itemGuid = "";
        protected String thumbnailPath = "";
        protected BeautyMode beautyMode;
        protected SourceType sourceType;
        protected PatternType type = PatternType.DEFAULT;
        protected HiddenInRoom hiddenInRoom = HiddenInRoom.NO;
        protected WigModelMode wigModelMode = WigModelMode.NONE;
        protected EyebrowMode browStyle = EyebrowMode.NONE;
        protected LipstickStyle texture;
        protected LipstickStyle lipstickSpec;
        protected float ombreRange = -1f;
        protected float ombreLineOffset = -1f;
        protected PatternInfo info;
        protected boolean downloadable;
        protected boolean isNew;
        protected final Status status = new Status();
        protected final PatternAttributes attributes = new PatternAttributes();
        protected TemplateMetaBuilder templateMeta;
        protected TextureSupportedMode supportMode = TextureSupportedMode.ALL;
        protected EyebrowMode modeInfo = EyebrowMode.NONE;
        protected float version = 1f;
        protected WigColoringMode wigColoringMode = WigColoringMode.NONE;
        protected FaceArtLayer2 faceArtLayer2 = FaceArtLayer2.NO;
        protected HairDyePatternType hairDyePatternType = HairDyePatternType.NONE;
        protected List<ColorEntry> colors = new ArrayList<>();

        public PatternData() {
            this("", BeautyMode.UNDEFINED, SourceType.DEFAULT);
        }

        public PatternData(String guid, BeautyMode beautyMode, SourceType sourceType) {
            this.guid = guid == null ? "" : guid;
            this.beautyMode = beautyMode == null ? BeautyMode.UNDEFINED : beautyMode;
            this.sourceType = sourceType == null ? SourceType.DEFAULT : sourceType;
        }

        public String getGuid() {
            return guid;
        }

        public String getPatternId() {
            return guid;
        }

        public String getId() {
            return guid;
        }

        public String getPatternGuid() {
            return guid;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name == null ? "" : name;
        }

        public String getKey() {
            return key;
        }

        public String getCategory() {
            return category;
        }

        public String getSkuGuid() {
            return skuGuid;
        }

        public String getItemGuid() {
            return itemGuid;
        }

        public String getThumbnail() {
            return thumbnailPath;
        }

        public String getThumbnailPath() {
            return thumbnailPath;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public PatternType getType() {
            return type;
        }

        public HiddenInRoom getHiddenInRoom() {
            return hiddenInRoom;
        }

        public WigModelMode getWigModelMode() {
            return wigModelMode;
        }

        public EyebrowMode getBrowStyle() {
            return browStyle;
        }

        public LipstickStyle getTexture() {
            return texture;
        }

        public LipstickStyle getLipstickSpec() {
            return lipstickSpec;
        }

        public float getOmbreRange() {
            return ombreRange;
        }

        public float getOmbreLineOffset() {
            return ombreLineOffset;
        }

        public PatternInfo getInfo() {
            return info;
        }

        public boolean isDownloadable() {
            return downloadable;
        }

        public boolean isNew() {
            return isNew;
        }

        public Status getStatus() {
            return status;
        }

        public PatternAttributes getAttributes() {
            return attributes;
        }

        public SourceType getSource() {
            return sourceType;
        }

        public TextureSupportedMode getSupportMode() {
            return supportMode;
        }

        /** The eyebrow mode of the pattern. */
        public EyebrowMode getModeInfo() {
            return modeInfo;
        }

        public float getVersion() {
            return version;
        }

        public WigColoringMode getWigColoringMode() {
            return wigColoringMode;
        }

        public FaceArtLayer2 getFaceArtLayer2() {
            return faceArtLayer2;
        }

        /** The colours the pattern carries itself (its masks' colours); empty when its colours come from a palette. */
        public List<ColorEntry> getColors() {
            return colors;
        }

        public void setColors(List<ColorEntry> colors) {
            this.colors = colors == null ? new ArrayList<>() : new ArrayList<>(colors);
        }

        public HairDyePatternType getHairDyePatternType() {
            return hairDyePatternType;
        }

        public TemplateMetaBuilder getTemplateMeta() {
            return templateMeta;
        }

        /** Whether the pattern's files are on the device. */
        public static final class Status {
            private volatile boolean available = true;

            public boolean isAvailable() {
                return available;
            }

            public void setAvailable(boolean available) {
                this.available = available;
            }
        }
    }

    public static class Pattern extends PatternData {
        public static final Pattern NONE = new Pattern("", BeautyMode.UNDEFINED, SourceType.DEFAULT);
        public static final Pattern PLACEHOLDER = new Pattern("placeholder_pattern", BeautyMode.UNDEFINED, SourceType.DEFAULT);

        public Pattern(String guid, BeautyMode beautyMode, SourceType sourceType) {
            super(guid, beautyMode, sourceType);
        }

        /** A pattern with all of its attributes, in the order that the catalog gives them. */
        public Pattern(String guid, Float version, BeautyMode beautyMode, SourceType sourceType, Boolean isNew,
                String thumbnailPath, TemplateMetaBuilder templateMeta, LipstickStyle texture, LipstickStyle lipstickSpec,
                EyebrowMode browStyle, String category, TextureSupportedMode supportMode, HiddenInRoom hiddenInRoom,
                Boolean downloadable, WigColoringMode wigColoringMode, FaceArtLayer2 faceArtLayer2,
                WigModelMode wigModelMode, EyebrowMode modeInfo, HairDyePatternType hairDyePatternType,
                float ombreRange, float ombreLineOffset) {
            super(guid, beautyMode, sourceType);
            this.version = version == null ? 1f : version;
            this.isNew = Boolean.TRUE.equals(isNew);
            this.thumbnailPath = thumbnailPath == null ? "" : thumbnailPath;
            this.templateMeta = templateMeta;
            this.texture = texture;
            this.lipstickSpec = lipstickSpec;
            this.browStyle = browStyle == null ? EyebrowMode.NONE : browStyle;
            this.category = category == null ? "" : category;
            this.supportMode = supportMode == null ? TextureSupportedMode.ALL : supportMode;
            this.hiddenInRoom = hiddenInRoom == null ? HiddenInRoom.NO : hiddenInRoom;
            this.downloadable = Boolean.TRUE.equals(downloadable);
            this.wigColoringMode = wigColoringMode == null ? WigColoringMode.NONE : wigColoringMode;
            this.faceArtLayer2 = faceArtLayer2 == null ? FaceArtLayer2.NO : faceArtLayer2;
            this.wigModelMode = wigModelMode == null ? WigModelMode.NONE : wigModelMode;
            this.modeInfo = modeInfo == null ? EyebrowMode.NONE : modeInfo;
            this.hairDyePatternType = hairDyePatternType == null ? HairDyePatternType.NONE : hairDyePatternType;
            this.ombreRange = ombreRange;
            this.ombreLineOffset = ombreLineOffset;
        }
    }

    /** Flags of a pattern that the engine reads: whether its mask's alpha is used (on unless set). */
    public static class PatternAttributes {
        private boolean alphaEnabled = true;

        public boolean isAlphaEnabled() {
            return alphaEnabled;
        }

        public void setAlphaEnabled(boolean alphaEnabled) {
            this.alphaEnabled = alphaEnabled;
        }
    }

    public static class PatternInfo extends PatternData {
        public PatternInfo() {
            super();
        }
    }

    // ---------------------------------------------------------------- masks and effects

    /** A mask of a pattern, with the shape values the eyebrow tools use. */
    public static class Mask {
        protected String path = "";
        protected int positionX;
        protected int positionY;
        protected int leftRight;
        protected int topBottom;
        protected int thickness;
        protected int arch;
        protected int shape;
        protected int eyebrowColor = DEFAULT_COLOR;
        protected int eyebrowWidth;
        protected int eyebrowHeight;
        protected int eyebrowTail;
        protected int headPosition;
        protected int strength = DEFAULT_INTENSITY;
        protected String overlay = "";
        protected int adjust3d;
        protected FaceContourLayerType layerType = FaceContourLayerType.CONTOUR;
        protected Position position = Position.NONE;

        public Mask() {
        }

        public Mask(String path) {
            this.path = path == null ? "" : path;
        }

        public String getPath() {
            return path;
        }

        public boolean hasMask() {
            return !TextUtils.isEmpty(path);
        }

        public boolean hasOverlay() {
            return !TextUtils.isEmpty(overlay);
        }

        public int get3dAdjust() {
            return adjust3d;
        }

        public int getPositionX() {
            return positionX;
        }

        public int getPositionY() {
            return positionY;
        }

        public int getLeftRight() {
            return leftRight;
        }

        public int getTopBottom() {
            return topBottom;
        }

        public int getThickness() {
            return thickness;
        }

        public int getArch() {
            return arch;
        }

        public int getShape() {
            return shape;
        }

        public int getEyebrowColor() {
            return eyebrowColor;
        }

        public int getEyebrowWidth() {
            return eyebrowWidth;
        }

        public int getEyebrowHeight() {
            return eyebrowHeight;
        }

        public int getEyebrowTail() {
            return eyebrowTail;
        }

        public int getEyebrowArch() {
            return arch;
        }

        public int getEyebrowPositionX() {
            return positionX;
        }

        public int getEyebrowPositionY() {
            return positionY;
        }

        public FaceContourLayerType getLayerType() {
            return layerType;
        }

        // The eyebrow tools read the same shape values under other names.

        public int getColorValue() {
            return eyebrowColor;
        }

        public int getXPosition() {
            return positionX;
        }

        public int getYPosition() {
            return positionY;
        }

        public int getX() {
            return positionX;
        }

        public int getY() {
            return positionY;
        }

        public int getDx() {
            return leftRight;
        }

        public int getDy() {
            return topBottom;
        }

        public int getWidth() {
            return eyebrowWidth;
        }

        public int getHeight() {
            return eyebrowHeight;
        }

        public int getTail() {
            return eyebrowTail;
        }

        public int getTailPosition() {
            return eyebrowTail;
        }

        public int getHeadPosition() {
            return headPosition;
        }

        public int getCurvature() {
            return arch;
        }

        public int getStrength() {
            return strength;
        }

        public int getDefinition() {
            return strength;
        }

        public enum FaceContourLayerType { CONTOUR, HIGHLIGHT }

        /** Which face contour layer the mask is for. */
        public enum Position { NONE, CONTOUR, HIGHLIGHT }

        public Position getPosition() {
            return position;
        }
    }

    /** One makeup effect of a look: a feature with its pattern, palette and colours. */
    public static class Effect {
        protected final BeautyMode beautyMode;
        protected final String zone;
        protected final List<ColorEntry> colorEntries;
        protected final TemplateEntry.PrimitiveStyle style;
        protected final String itemGuid;
        protected final TemplateEntry.ItemDetail detail;
        /** The pattern (zone) guid of the effect. */
        public final String patternGuid;
        protected String customInfo = "";

        public Effect(BeautyMode beautyMode, String patternGuid, List<ColorEntry> colorEntries,
                TemplateEntry.PrimitiveStyle style, String itemGuid, TemplateEntry.ItemDetail detail) {
            this.beautyMode = beautyMode == null ? BeautyMode.UNDEFINED : beautyMode;
            this.patternGuid = patternGuid == null ? "" : patternGuid;
            this.zone = this.patternGuid;
            this.colorEntries = colorEntries == null ? new ArrayList<>() : new ArrayList<>(colorEntries);
            this.style = style;
            this.itemGuid = itemGuid;
            this.detail = detail;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        public String getEffectType() {
            return beautyMode.name();
        }

        public String getZone() {
            return zone;
        }

        public List<ColorEntry> getColorEntries() {
            return Collections.unmodifiableList(colorEntries);
        }

        public TemplateEntry.PrimitiveStyle getStyle() {
            return style;
        }

        public String getCustomInfo() {
            return customInfo;
        }

        public TemplateEntry.ItemDetail getDetail() {
            return detail;
        }

        public String getPatternGuid() {
            return patternGuid;
        }

        public String getPatternId() {
            return patternGuid;
        }

        /** The palette guid that the effect's detail names. */
        public String getPaletteGuid() {
            return detail == null ? "" : detail.getPaletteId();
        }

        public String getItemGuid() {
            return itemGuid;
        }

        public enum Position { NONE, LEFT, RIGHT, BOTH }
    }

    // ---------------------------------------------------------------- looks

    /** A look (a set of effects) as the look lists show it. */
    public static class PrimitiveKind {
        public static final PrimitiveKind NONE = new PrimitiveKind("", "", "", 1.0f,
                new TemplateMetaBuilder(), new TemplateMetaBuilder(), SourceType.DEFAULT, false);
        public static final PrimitiveKind EMPTY = new PrimitiveKind("empty", "", "", 1.0f,
                new TemplateMetaBuilder(), new TemplateMetaBuilder(), SourceType.DEFAULT, false);

        protected final String guid;
        protected final String path;
        protected final String thumbnail;
        protected final float version;
        protected final TemplateMetaBuilder name;
        protected final TemplateMetaBuilder titleInfo;
        protected final SourceType sourceType;
        protected final boolean isNew;
        protected boolean favorite;
        protected boolean liveSupported = true;
        protected boolean premium;
        protected boolean available = true;

        public PrimitiveKind(String guid, String path, String thumbnail, float version, TemplateMetaBuilder name,
                TemplateMetaBuilder titleInfo, SourceType sourceType, boolean isNew) {
            this.guid = guid == null ? "" : guid;
            this.path = path == null ? "" : path;
            this.thumbnail = thumbnail == null ? "" : thumbnail;
            this.version = version;
            this.name = name;
            this.titleInfo = titleInfo;
            this.sourceType = sourceType == null ? SourceType.DEFAULT : sourceType;
            this.isNew = isNew;
        }

        public String getGuid() {
            return guid;
        }

        public String getId() {
            return guid;
        }

        public String getPath() {
            return path;
        }

        public String getThumbnail() {
            return thumbnail;
        }

        public float getVersion() {
            return version;
        }

        public String getName() {
            return name == null ? "" : name.getName();
        }

        public TemplateMetaBuilder getTitleInfo() {
            return titleInfo;
        }

        public SourceType getSourceType() {
            return sourceType;
        }

        public boolean isNew() {
            return isNew;
        }

        public boolean isFavorite() {
            return favorite;
        }

        public void setFavorite(boolean favorite) {
            this.favorite = favorite;
        }

        public boolean isLive() {
            return liveSupported;
        }

        public void setLiveSupported(boolean liveSupported) {
            this.liveSupported = liveSupported;
        }

        public boolean isPremium() {
            return premium || sourceType == SourceType.MAKEUP_PREMIUM;
        }

        public boolean isAvailable() {
            return available;
        }
    }

    /** The colour entry type under its short name in the app's code. */
    public static class c extends ColorEntry {
        public c(int color) {
            super(color);
        }

        public c(ColorEntry other) {
            super(other);
        }
    }

    /** The look type under its second name in the app's code. */
    public static class LookKind extends PrimitiveKind {
        public LookKind(String guid, String path, String thumbnail, float version, TemplateMetaBuilder name,
                TemplateMetaBuilder titleInfo, SourceType sourceType, boolean isNew) {
            super(guid, path, thumbnail, version, name, titleInfo, sourceType, isNew);
        }
    }

    public static class Look extends PrimitiveKind {
        public Look(String guid, String path, String thumbnail, float version, TemplateMetaBuilder name,
                TemplateMetaBuilder titleInfo, SourceType sourceType, boolean isNew) {
            super(guid, path, thumbnail, version, name, titleInfo, sourceType, isNew);
        }
    }
}
