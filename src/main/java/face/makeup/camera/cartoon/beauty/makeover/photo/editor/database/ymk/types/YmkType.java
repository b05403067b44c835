/*
 * Exposes each downloadable content category as a ContentQuery whose order is always PUBLISH_DATE
 * and whose collage layout is always NONE, so the constants differ only in category.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types;

/** The content lists the app shows, newest first, one per downloadable category. */
public enum YmkType implements ContentQuery {
    LOOKS(CategoryType.LOOKS),
    NATURAL_LOOKS(CategoryType.NATURAL_LOOKS),
    COSTUME_LOOKS(CategoryType.COSTUME_LOOKS),
    COLLAGES(CategoryType.COLLAGES),
    EYE_SHADOWS(CategoryType.EYE_SHADOWS),
    EYE_LINES(CategoryType.EYE_LINES),
    EYE_LASHES(CategoryType.EYE_LASHES),
    FACE_PAINT(CategoryType.FACE_PAINT),
    WIGS(CategoryType.WIGS),
    EYE_WEAR(CategoryType.EYE_WEAR),
    HAIR_BAND(CategoryType.HAIR_BAND),
    NECKLACE(CategoryType.NECKLACE),
    EARRINGS(CategoryType.EARRINGS),
    HAT(CategoryType.HAT);

    /**
     * Set once per constant; this is the only part of the query that varies between constants.
     */
    private final CategoryType categoryType;

    YmkType(CategoryType categoryType) {
        this.categoryType = categoryType;
    }

    @Override
    public OrderType getOrderType() {
        return OrderType.PUBLISH_DATE;
    }

    @Override
    public CategoryType getCategoryType() {
        return categoryType;
    }

    @Override
    public CollageLayoutType getCollageLayoutType() {
        // The same for every constant, including COLLAGES, so no list is limited to portrait or
        // landscape.
        return CollageLayoutType.NONE;
    }
}
