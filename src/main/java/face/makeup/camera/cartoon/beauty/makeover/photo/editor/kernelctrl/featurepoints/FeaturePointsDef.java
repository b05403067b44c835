/*
 * Builds fixed lists of face landmark identifiers that name which points belong to each face
 * region, all drawn from the nested FeaturePoints enum. Each static getter builds a new mutable
 * list on every call, so a caller can add, remove or sort entries without affecting later calls or
 * other callers. The region lists are written out by hand and overlap: the jaw, eye, mouth and
 * brow groups are subsets of the core list, which is a subset of the full-face list, and
 * getAllPoints returns every constant. The class keeps no state, so the getters can be called in
 * any order.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.featurepoints;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds only static factory methods and the two nested enums, so it is used without creating an
 * instance.
 */
public class FeaturePointsDef {
    /**
     * Returns 55 points: eye centers, the four shape points, chin, eye corners, 15 mouth points, 5
     * nose points, both ear tops, and the six plain and twelve 3D brow points. Compared with
     * getFullFacePoints it leaves out the two ear bottoms and the three forehead points. Compared
     * with the enum it also leaves out MOUTH_BOTTOM_LIP_2, MOUTH_CENTER and both EYEBROW_BOTTOM
     * constants. The eye corners here come in LEFT, RIGHT, TOP, BOTTOM order, not the enum's LEFT,
     * TOP, RIGHT, BOTTOM order. As a result, a position in this list does not name the same point
     * as that position in getEyePoints.
     */
    public static List<FeaturePoints> getCorePoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.LEFT_EYE_CENTER, FeaturePoints.RIGHT_EYE_CENTER, FeaturePoints.LEFT_SHAPE_TOP, FeaturePoints.LEFT_SHAPE_BOTTOM, FeaturePoints.RIGHT_SHAPE_TOP, FeaturePoints.RIGHT_SHAPE_BOTTOM, FeaturePoints.CHIN_CENTER, FeaturePoints.LEFT_EYE_LEFT, FeaturePoints.LEFT_EYE_RIGHT, FeaturePoints.LEFT_EYE_TOP, FeaturePoints.LEFT_EYE_BOTTOM, FeaturePoints.RIGHT_EYE_LEFT, FeaturePoints.RIGHT_EYE_RIGHT, FeaturePoints.RIGHT_EYE_TOP, FeaturePoints.RIGHT_EYE_BOTTOM, FeaturePoints.MOUTH_LEFT_CORNER, FeaturePoints.MOUTH_RIGHT_CORNER, FeaturePoints.MOUTH_TOP_LIP_1, FeaturePoints.MOUTH_INTERP_TOP_LEFT, FeaturePoints.MOUTH_INTERP_TOP_RIGHT, FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT, FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_LEFT, FeaturePoints.MOUTH_INTERP_UPPER_RIGHT, FeaturePoints.MOUTH_INTERP_UPPER_LEFT, FeaturePoints.MOUTH_TOP_LIP_2, FeaturePoints.MOUTH_BOTTOM_LIP_1, FeaturePoints.MOUTH_INTERP_INNER_RIGHT, FeaturePoints.MOUTH_INTERP_INNER_LEFT, FeaturePoints.NOSE_TOP, FeaturePoints.NOSE_RIGHT, FeaturePoints.NOSE_BOTTOM, FeaturePoints.NOSE_LEFT, FeaturePoints.NOSE_BRIDGE_TOP, FeaturePoints.LEFT_EAR_TOP, FeaturePoints.RIGHT_EAR_TOP, FeaturePoints.RIGHT_EYEBROW_LEFT, FeaturePoints.RIGHT_EYEBROW_TOP, FeaturePoints.RIGHT_EYEBROW_RIGHT, FeaturePoints.LEFT_EYEBROW_LEFT, FeaturePoints.LEFT_EYEBROW_TOP, FeaturePoints.LEFT_EYEBROW_RIGHT, FeaturePoints.BROW_3D_RIGHT_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE, FeaturePoints.BROW_3D_RIGHT_TOP_INNER, FeaturePoints.BROW_3D_RIGHT_INNER, FeaturePoints.BROW_3D_RIGHT_BOTTOM, FeaturePoints.BROW_3D_LEFT_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE, FeaturePoints.BROW_3D_LEFT_TOP_INNER, FeaturePoints.BROW_3D_LEFT_INNER, FeaturePoints.BROW_3D_LEFT_BOTTOM});
    }

    /**
     * Returns the 5 shape and chin points, in the same order as positions 3 to 7 of getCorePoints.
     */
    public static List<FeaturePoints> getJawPoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.LEFT_SHAPE_TOP, FeaturePoints.LEFT_SHAPE_BOTTOM, FeaturePoints.RIGHT_SHAPE_TOP, FeaturePoints.RIGHT_SHAPE_BOTTOM, FeaturePoints.CHIN_CENTER});
    }

    /**
     * Returns a new empty mutable list rather than a shared immutable one, so a caller that adds
     * points to it cannot change what later calls get.
     */
    public static List<FeaturePoints> getEmptyPoints() {
        return new ArrayList<>(0);
    }

    /**
     * Returns 10 points, left eye then right eye. Each eye lists center, left, top, right and
     * bottom, which matches the enum declaration order for these constants.
     */
    public static List<FeaturePoints> getEyePoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.LEFT_EYE_CENTER, FeaturePoints.LEFT_EYE_LEFT, FeaturePoints.LEFT_EYE_TOP, FeaturePoints.LEFT_EYE_RIGHT, FeaturePoints.LEFT_EYE_BOTTOM, FeaturePoints.RIGHT_EYE_CENTER, FeaturePoints.RIGHT_EYE_LEFT, FeaturePoints.RIGHT_EYE_TOP, FeaturePoints.RIGHT_EYE_RIGHT, FeaturePoints.RIGHT_EYE_BOTTOM});
    }

    /**
     * Returns 17 points: the 10 from getEyePoints in the same order, then the 5 nose points, then
     * both ear tops. No nose or ear point is listed twice.
     */
    public static List<FeaturePoints> getEyeNosePoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.LEFT_EYE_CENTER, FeaturePoints.LEFT_EYE_LEFT, FeaturePoints.LEFT_EYE_TOP, FeaturePoints.LEFT_EYE_RIGHT, FeaturePoints.LEFT_EYE_BOTTOM, FeaturePoints.RIGHT_EYE_CENTER, FeaturePoints.RIGHT_EYE_LEFT, FeaturePoints.RIGHT_EYE_TOP, FeaturePoints.RIGHT_EYE_RIGHT, FeaturePoints.RIGHT_EYE_BOTTOM, FeaturePoints.NOSE_TOP, FeaturePoints.NOSE_RIGHT, FeaturePoints.NOSE_BOTTOM, FeaturePoints.NOSE_LEFT, FeaturePoints.NOSE_BRIDGE_TOP, FeaturePoints.LEFT_EAR_TOP, FeaturePoints.RIGHT_EAR_TOP});
    }

    /**
     * Returns 15 mouth points, in the same order as the mouth block of getCorePoints.
     * MOUTH_BOTTOM_LIP_2 and MOUTH_CENTER are not included, even though the enum declares them.
     */
    public static List<FeaturePoints> getMouthPoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.MOUTH_LEFT_CORNER, FeaturePoints.MOUTH_RIGHT_CORNER, FeaturePoints.MOUTH_TOP_LIP_1, FeaturePoints.MOUTH_INTERP_TOP_LEFT, FeaturePoints.MOUTH_INTERP_TOP_RIGHT, FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT, FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_LEFT, FeaturePoints.MOUTH_INTERP_UPPER_RIGHT, FeaturePoints.MOUTH_INTERP_UPPER_LEFT, FeaturePoints.MOUTH_TOP_LIP_2, FeaturePoints.MOUTH_BOTTOM_LIP_1, FeaturePoints.MOUTH_INTERP_INNER_RIGHT, FeaturePoints.MOUTH_INTERP_INNER_LEFT});
    }

    /**
     * Returns 20 points: the six plain brow points, the twelve 3D brow points (right side before
     * left), then both ear tops. The two EYEBROW_BOTTOM constants are not included.
     */
    public static List<FeaturePoints> getEyebrowEarPoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.RIGHT_EYEBROW_LEFT, FeaturePoints.RIGHT_EYEBROW_TOP, FeaturePoints.RIGHT_EYEBROW_RIGHT, FeaturePoints.LEFT_EYEBROW_LEFT, FeaturePoints.LEFT_EYEBROW_TOP, FeaturePoints.LEFT_EYEBROW_RIGHT, FeaturePoints.BROW_3D_RIGHT_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE, FeaturePoints.BROW_3D_RIGHT_TOP_INNER, FeaturePoints.BROW_3D_RIGHT_INNER, FeaturePoints.BROW_3D_RIGHT_BOTTOM, FeaturePoints.BROW_3D_LEFT_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE, FeaturePoints.BROW_3D_LEFT_TOP_INNER, FeaturePoints.BROW_3D_LEFT_INNER, FeaturePoints.BROW_3D_LEFT_BOTTOM, FeaturePoints.LEFT_EAR_TOP, FeaturePoints.RIGHT_EAR_TOP});
    }

    /**
     * Returns 14 points: the 8 eye corners without the eye centers, the two upper shape points,
     * both ear bottoms, then both ear tops. It is the only region list that holds ear bottoms but
     * no eye centers.
     */
    public static List<FeaturePoints> getEyeEarPoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.LEFT_EYE_LEFT, FeaturePoints.LEFT_EYE_TOP, FeaturePoints.LEFT_EYE_RIGHT, FeaturePoints.LEFT_EYE_BOTTOM, FeaturePoints.RIGHT_EYE_LEFT, FeaturePoints.RIGHT_EYE_TOP, FeaturePoints.RIGHT_EYE_RIGHT, FeaturePoints.RIGHT_EYE_BOTTOM, FeaturePoints.LEFT_SHAPE_TOP, FeaturePoints.RIGHT_SHAPE_TOP, FeaturePoints.LEFT_EAR_BOTTOM, FeaturePoints.RIGHT_EAR_BOTTOM, FeaturePoints.LEFT_EAR_TOP, FeaturePoints.RIGHT_EAR_TOP});
    }

    /**
     * Returns 60 points: the 55 of getCorePoints plus both ear bottoms and the three forehead
     * points, which makes 64 enum constants minus the four left out everywhere except
     * getAllPoints. The ears come as both tops then both bottoms. The forehead ends in LEFT,
     * MIDDLE, RIGHT order, which differs from the enum's MIDDLE, LEFT, RIGHT.
     */
    public static List<FeaturePoints> getFullFacePoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.LEFT_EYE_CENTER, FeaturePoints.RIGHT_EYE_CENTER, FeaturePoints.LEFT_SHAPE_TOP, FeaturePoints.LEFT_SHAPE_BOTTOM, FeaturePoints.RIGHT_SHAPE_TOP, FeaturePoints.RIGHT_SHAPE_BOTTOM, FeaturePoints.CHIN_CENTER, FeaturePoints.LEFT_EYE_LEFT, FeaturePoints.LEFT_EYE_RIGHT, FeaturePoints.LEFT_EYE_TOP, FeaturePoints.LEFT_EYE_BOTTOM, FeaturePoints.RIGHT_EYE_LEFT, FeaturePoints.RIGHT_EYE_RIGHT, FeaturePoints.RIGHT_EYE_TOP, FeaturePoints.RIGHT_EYE_BOTTOM, FeaturePoints.MOUTH_LEFT_CORNER, FeaturePoints.MOUTH_RIGHT_CORNER, FeaturePoints.MOUTH_TOP_LIP_1, FeaturePoints.MOUTH_INTERP_TOP_LEFT, FeaturePoints.MOUTH_INTERP_TOP_RIGHT, FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT, FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_LEFT, FeaturePoints.MOUTH_INTERP_UPPER_RIGHT, FeaturePoints.MOUTH_INTERP_UPPER_LEFT, FeaturePoints.MOUTH_TOP_LIP_2, FeaturePoints.MOUTH_BOTTOM_LIP_1, FeaturePoints.MOUTH_INTERP_INNER_RIGHT, FeaturePoints.MOUTH_INTERP_INNER_LEFT, FeaturePoints.NOSE_TOP, FeaturePoints.NOSE_RIGHT, FeaturePoints.NOSE_BOTTOM, FeaturePoints.NOSE_LEFT, FeaturePoints.NOSE_BRIDGE_TOP, FeaturePoints.LEFT_EAR_TOP, FeaturePoints.RIGHT_EAR_TOP, FeaturePoints.LEFT_EAR_BOTTOM, FeaturePoints.RIGHT_EAR_BOTTOM, FeaturePoints.RIGHT_EYEBROW_LEFT, FeaturePoints.RIGHT_EYEBROW_TOP, FeaturePoints.RIGHT_EYEBROW_RIGHT, FeaturePoints.LEFT_EYEBROW_LEFT, FeaturePoints.LEFT_EYEBROW_TOP, FeaturePoints.LEFT_EYEBROW_RIGHT, FeaturePoints.BROW_3D_RIGHT_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE, FeaturePoints.BROW_3D_RIGHT_TOP_INNER, FeaturePoints.BROW_3D_RIGHT_INNER, FeaturePoints.BROW_3D_RIGHT_BOTTOM, FeaturePoints.BROW_3D_LEFT_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE, FeaturePoints.BROW_3D_LEFT_TOP_INNER, FeaturePoints.BROW_3D_LEFT_INNER, FeaturePoints.BROW_3D_LEFT_BOTTOM, FeaturePoints.FOREHEAD_LEFT, FeaturePoints.FOREHEAD_MIDDLE, FeaturePoints.FOREHEAD_RIGHT});
    }

    /**
     * Holds the same 60 points as getFullFacePoints and differs only in ear order: left top, left
     * bottom, right top, right bottom. Because of that, from the ear block onward the two lists
     * put different points at the same index.
     */
    public static List<FeaturePoints> getForeheadFacePoints() {
        return Lists.newArrayList(new FeaturePoints[]{FeaturePoints.LEFT_EYE_CENTER, FeaturePoints.RIGHT_EYE_CENTER, FeaturePoints.LEFT_SHAPE_TOP, FeaturePoints.LEFT_SHAPE_BOTTOM, FeaturePoints.RIGHT_SHAPE_TOP, FeaturePoints.RIGHT_SHAPE_BOTTOM, FeaturePoints.CHIN_CENTER, FeaturePoints.LEFT_EYE_LEFT, FeaturePoints.LEFT_EYE_RIGHT, FeaturePoints.LEFT_EYE_TOP, FeaturePoints.LEFT_EYE_BOTTOM, FeaturePoints.RIGHT_EYE_LEFT, FeaturePoints.RIGHT_EYE_RIGHT, FeaturePoints.RIGHT_EYE_TOP, FeaturePoints.RIGHT_EYE_BOTTOM, FeaturePoints.MOUTH_LEFT_CORNER, FeaturePoints.MOUTH_RIGHT_CORNER, FeaturePoints.MOUTH_TOP_LIP_1, FeaturePoints.MOUTH_INTERP_TOP_LEFT, FeaturePoints.MOUTH_INTERP_TOP_RIGHT, FeaturePoints.MOUTH_INTERP_BOTTOM_LEFT, FeaturePoints.MOUTH_INTERP_BOTTOM_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_RIGHT, FeaturePoints.MOUTH_INTERP_LOWER_LEFT, FeaturePoints.MOUTH_INTERP_UPPER_RIGHT, FeaturePoints.MOUTH_INTERP_UPPER_LEFT, FeaturePoints.MOUTH_TOP_LIP_2, FeaturePoints.MOUTH_BOTTOM_LIP_1, FeaturePoints.MOUTH_INTERP_INNER_RIGHT, FeaturePoints.MOUTH_INTERP_INNER_LEFT, FeaturePoints.NOSE_TOP, FeaturePoints.NOSE_RIGHT, FeaturePoints.NOSE_BOTTOM, FeaturePoints.NOSE_LEFT, FeaturePoints.NOSE_BRIDGE_TOP, FeaturePoints.LEFT_EAR_TOP, FeaturePoints.LEFT_EAR_BOTTOM, FeaturePoints.RIGHT_EAR_TOP, FeaturePoints.RIGHT_EAR_BOTTOM, FeaturePoints.RIGHT_EYEBROW_LEFT, FeaturePoints.RIGHT_EYEBROW_TOP, FeaturePoints.RIGHT_EYEBROW_RIGHT, FeaturePoints.LEFT_EYEBROW_LEFT, FeaturePoints.LEFT_EYEBROW_TOP, FeaturePoints.LEFT_EYEBROW_RIGHT, FeaturePoints.BROW_3D_RIGHT_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_OUTER, FeaturePoints.BROW_3D_RIGHT_TOP_MIDDLE, FeaturePoints.BROW_3D_RIGHT_TOP_INNER, FeaturePoints.BROW_3D_RIGHT_INNER, FeaturePoints.BROW_3D_RIGHT_BOTTOM, FeaturePoints.BROW_3D_LEFT_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_OUTER, FeaturePoints.BROW_3D_LEFT_TOP_MIDDLE, FeaturePoints.BROW_3D_LEFT_TOP_INNER, FeaturePoints.BROW_3D_LEFT_INNER, FeaturePoints.BROW_3D_LEFT_BOTTOM, FeaturePoints.FOREHEAD_LEFT, FeaturePoints.FOREHEAD_MIDDLE, FeaturePoints.FOREHEAD_RIGHT});
    }

    /**
     * Returns all 64 constants in declaration order. Adding a constant to the enum adds it here
     * automatically but to none of the hand-written lists. Reordering the enum changes the order
     * here.
     */
    public static List<FeaturePoints> getAllPoints() {
        return Lists.newArrayList(FeaturePoints.values());
    }

    /**
     * Declares the landmark identifiers, grouped by feature: eyes, nose, face shape, ears, chin,
     * mouth, plain and 3D brows, then forehead. The getters above refer to constants by name, so
     * reordering these constants changes only their ordinals and the order of getAllPoints.
     */
    public enum FeaturePoints {
        LEFT_EYE_CENTER,
        LEFT_EYE_LEFT,
        LEFT_EYE_TOP,
        LEFT_EYE_RIGHT,
        LEFT_EYE_BOTTOM,
        RIGHT_EYE_CENTER,
        RIGHT_EYE_LEFT,
        RIGHT_EYE_TOP,
        RIGHT_EYE_RIGHT,
        RIGHT_EYE_BOTTOM,
        NOSE_TOP,
        NOSE_RIGHT,
        NOSE_BOTTOM,
        NOSE_LEFT,
        NOSE_BRIDGE_TOP,
        LEFT_SHAPE_TOP,
        LEFT_SHAPE_BOTTOM,
        RIGHT_SHAPE_TOP,
        RIGHT_SHAPE_BOTTOM,
        LEFT_EAR_TOP,
        LEFT_EAR_BOTTOM,
        RIGHT_EAR_TOP,
        RIGHT_EAR_BOTTOM,
        CHIN_CENTER,
        MOUTH_LEFT_CORNER,
        MOUTH_RIGHT_CORNER,
        MOUTH_TOP_LIP_1,
        MOUTH_TOP_LIP_2,
        MOUTH_BOTTOM_LIP_1,
        MOUTH_BOTTOM_LIP_2,
        MOUTH_INTERP_TOP_LEFT,
        MOUTH_INTERP_TOP_RIGHT,
        MOUTH_INTERP_BOTTOM_LEFT,
        MOUTH_INTERP_BOTTOM_RIGHT,
        MOUTH_INTERP_LOWER_RIGHT,
        MOUTH_INTERP_LOWER_LEFT,
        MOUTH_INTERP_UPPER_RIGHT,
        MOUTH_INTERP_UPPER_LEFT,
        MOUTH_INTERP_INNER_RIGHT,
        MOUTH_INTERP_INNER_LEFT,
        MOUTH_CENTER,
        RIGHT_EYEBROW_LEFT,
        RIGHT_EYEBROW_TOP,
        RIGHT_EYEBROW_RIGHT,
        RIGHT_EYEBROW_BOTTOM,
        LEFT_EYEBROW_LEFT,
        LEFT_EYEBROW_TOP,
        LEFT_EYEBROW_RIGHT,
        LEFT_EYEBROW_BOTTOM,
        BROW_3D_RIGHT_OUTER,
        BROW_3D_RIGHT_TOP_OUTER,
        BROW_3D_RIGHT_TOP_MIDDLE,
        BROW_3D_RIGHT_TOP_INNER,
        BROW_3D_RIGHT_INNER,
        BROW_3D_RIGHT_BOTTOM,
        BROW_3D_LEFT_OUTER,
        BROW_3D_LEFT_TOP_OUTER,
        BROW_3D_LEFT_TOP_MIDDLE,
        BROW_3D_LEFT_TOP_INNER,
        BROW_3D_LEFT_INNER,
        BROW_3D_LEFT_BOTTOM,
        /**
         * These three are the only constants beyond the 61 already counted, and they appear only
         * in the full-face, forehead-face and all-points lists.
         */
        FOREHEAD_MIDDLE,
        FOREHEAD_LEFT,
        FOREHEAD_RIGHT
    }

    /**
     * Declares a second set of twelve constants that none of the getters in this class reference.
     * The trailing comma after the last constant is allowed by Java and adds nothing.
     */
    public enum FeatureSets {
        SKIN_SET,
        RESHAPE_SET,
        PIMPLE_SET,
        EYE_SET,
        CONTOUR_NOSE_SET,
        MOUTH_SET,
        EYEBROW_SET,
        LOOK_SET,
        FACE_TATTOO_SET,
        HAIR_SET,
        EYE_FEATURE_SET,
        ACCESSORY_SET,
    }

}
