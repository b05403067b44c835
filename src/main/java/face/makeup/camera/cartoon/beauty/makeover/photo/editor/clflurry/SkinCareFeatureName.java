/*
 * Pairs each skin-care feature with the name reported for it and its SkinCareDaily.Score, and
 * converts a score back to its feature.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;

public enum SkinCareFeatureName {
    ALL("all", SkinCareDaily.Score.ALL),
    SPOTS("spot", SkinCareDaily.Score.SPOT),
    WRINKLES("wrinkle", SkinCareDaily.Score.WRINKLE),
    TEXTURE("texture", SkinCareDaily.Score.TEXTURE),
    DARK_CIRCLE("dark_circle", SkinCareDaily.Score.DARK_CIRCLE);

    private final String name;
    private final SkinCareDaily.Score score;

    SkinCareFeatureName(String name, SkinCareDaily.Score score) {
        this.name = name;
        this.score = score;
    }

    /**
     * Searches the constants in order for one whose score is the same reference. A score matched
     * by no constant, null included, falls back to ALL.
     */
    public static SkinCareFeatureName fromScore(SkinCareDaily.Score score) {
        for (SkinCareFeatureName scoreName : SkinCareFeatureName.values()) {
            if (scoreName.score == score) {
                return scoreName;
            }
        }
        return ALL;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return name;
    }

    /**
     * Same lookup as fromScore, under a second name.
     */
    public static SkinCareFeatureName from(SkinCareDaily.Score score) {
        return fromScore(score);
    }
}
