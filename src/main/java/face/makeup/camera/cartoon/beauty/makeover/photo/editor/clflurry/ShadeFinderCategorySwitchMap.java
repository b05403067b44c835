/*
 * Maps each ShadeFinderCategory to a fixed small integer through a static ordinal-indexed array.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ShadeFinderUtils;

/**
 * Sizing the array from values() means any category not listed below keeps the default 0; for
 * example DARKER.ordinal() indexes the value 4.
 */
public final class ShadeFinderCategorySwitchMap {
    // Switch case index of each shade finder category, indexed by ordinal.
    public static final int[] CATEGORY_CASES = new int[ShadeFinderUtils.ShadeFinderCategory.values().length];

    static {
        CATEGORY_CASES[ShadeFinderUtils.ShadeFinderCategory.COOLER.ordinal()] = 1;
        CATEGORY_CASES[ShadeFinderUtils.ShadeFinderCategory.LIGHTER.ordinal()] = 2;
        CATEGORY_CASES[ShadeFinderUtils.ShadeFinderCategory.BEST_MATCH.ordinal()] = 3;
        CATEGORY_CASES[ShadeFinderUtils.ShadeFinderCategory.DARKER.ordinal()] = 4;
        CATEGORY_CASES[ShadeFinderUtils.ShadeFinderCategory.WARMER.ordinal()] = 5;
    }
}
