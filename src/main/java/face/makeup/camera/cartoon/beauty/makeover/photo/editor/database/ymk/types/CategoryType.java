package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types;

import com.pf.ymk.model.BeautyMode;

/**
 * Categories of downloadable content, each with the category id the server knows it by.
 * The name is what the server and the template table store.
 */
public enum CategoryType {
    LOOKS(1L),
    NATURAL_LOOKS(7420059L),
    COSTUME_LOOKS(3L),
    COLLAGES(4L),
    EYE_SHADOWS(5L),
    EYE_LINES(6L),
    EYE_LASHES(7L),
    FACE_PAINT(8L),
    WIGS(9L),
    EYE_WEAR(10L),
    HAIR_BAND(11L),
    NECKLACE(12L),
    EARRINGS(13L),
    HAT(14L),
    // Live camera effects; listed for the store, but their downloads come with the camera.
    EFFECTS(15L);

    private final long id;

    CategoryType(long id) {
        this.id = id;
    }

    public long getValue() {
        return id;
    }

    public static long getId(CategoryType type) {
        return type.id;
    }

    public static long toCategoryId(CategoryType type) {
        return type.id;
    }

    /** The type with this category id, or null when there is none. */
    public static CategoryType fromId(long id) {
        for (CategoryType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        return null;
    }

    /** The downloadable category of a makeup feature, or null for features without one. */
    public static CategoryType fromBeautyMode(BeautyMode mode) {
        if (mode == null) {
            return null;
        }
        switch (mode.name()) {
            case "EYE_SHADOW":
                return EYE_SHADOWS;
            case "EYE_LINES":
                return EYE_LINES;
            case "EYE_LASHES":
                return EYE_LASHES;
            case "FACE_ART":
                return FACE_PAINT;
            case "WIG":
                return WIGS;
            case "EYE_WEAR":
                return EYE_WEAR;
            case "HAIR_BAND":
                return HAIR_BAND;
            case "NECKLACE":
                return NECKLACE;
            case "EARRINGS":
                return EARRINGS;
            case "HAT":
                return HAT;
            default:
                return null;
        }
    }

    /** Accessories (wigs, eye wear, hair bands, necklaces, earrings, hats) are special categories. */
    public static boolean isSpecialCategory(CategoryType type) {
        return type == WIGS || type == EYE_WEAR || type == HAIR_BAND || type == NECKLACE || type == EARRINGS || type == HAT;
    }
}
