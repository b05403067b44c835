package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Locale;
import java.util.Set;

/**
 * Where a SKU may be offered, as its JSON's "supportedMode" says: everywhere (DEFAULT), only in
 * exclusive (brand) mode, only in the live camera, or only in consultation. Some features also
 * mark SKUs for a kind of effect (eyebrow, hair dye, highlight, 3D).
 */
public enum SupportedMode {
    DEFAULT,
    EXCLUSIVE,
    LIVE_CAMERA,
    CONSULTATION,
    EYEBROW,
    HAIR_DYE,
    HIGHLIGHT,
    THREE_D;

    /** Offered in the photo editor and camera. */
    public static final Set<SupportedMode> DEFAULT_MODES = Collections.unmodifiableSet(EnumSet.of(DEFAULT));

    /** Offered in the live camera. */
    public static final Set<SupportedMode> LIVE_MODES = Collections.unmodifiableSet(EnumSet.of(DEFAULT, LIVE_CAMERA));

    /** Offered in consultation. */
    public static final Set<SupportedMode> CONSULTATION_MODES = Collections.unmodifiableSet(EnumSet.of(DEFAULT, CONSULTATION));

    /** The SKU's mode; a SKU that names none, or an unknown one, is DEFAULT. */
    public static SupportedMode of(SkuMetadata metadata) {
        String mode = metadata.getJson().optString("supportedMode", "");
        try {
            return mode.isEmpty() ? DEFAULT : valueOf(mode.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return DEFAULT;
        }
    }
}
