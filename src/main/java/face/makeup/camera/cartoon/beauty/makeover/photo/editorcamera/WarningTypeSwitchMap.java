/*
 * Converts a shade-finder warning type to a small case number by indexing an array with the enum
 * ordinal.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import com.pf.makeupcam.camera.ShadeFinderQualityCheck;

/** Lookup table from {@link ShadeFinderQualityCheck.WarningType} ordinals to switch case indices. */
public final class WarningTypeSwitchMap {
    /**
     * Sized to the enum's value count, so every ordinal is a valid index; types not assigned below
     * read as 0.
     */
    public static final int[] $SwitchMap$com$pf$makeupcam$camera$ShadeFinderQualityCheck$WarningType = new int[ShadeFinderQualityCheck.WarningType.values().length];

    static {
        // Case numbers start at 1 in the order listed, for example TOO_DARK maps to 2 and
        // NOT_SUPPORT_ORIENTATION to 6.
        $SwitchMap$com$pf$makeupcam$camera$ShadeFinderQualityCheck$WarningType[ShadeFinderQualityCheck.WarningType.KEEP_FACE_IN_CENTER.ordinal()] = 1;
        $SwitchMap$com$pf$makeupcam$camera$ShadeFinderQualityCheck$WarningType[ShadeFinderQualityCheck.WarningType.TOO_DARK.ordinal()] = 2;
        $SwitchMap$com$pf$makeupcam$camera$ShadeFinderQualityCheck$WarningType[ShadeFinderQualityCheck.WarningType.BAD_LIGHTING.ordinal()] = 3;
        $SwitchMap$com$pf$makeupcam$camera$ShadeFinderQualityCheck$WarningType[ShadeFinderQualityCheck.WarningType.LOOK_STRAIGHT.ordinal()] = 4;
        $SwitchMap$com$pf$makeupcam$camera$ShadeFinderQualityCheck$WarningType[ShadeFinderQualityCheck.WarningType.TOO_FAR.ordinal()] = 5;
        $SwitchMap$com$pf$makeupcam$camera$ShadeFinderQualityCheck$WarningType[ShadeFinderQualityCheck.WarningType.NOT_SUPPORT_ORIENTATION.ordinal()] = 6;
    }
}
