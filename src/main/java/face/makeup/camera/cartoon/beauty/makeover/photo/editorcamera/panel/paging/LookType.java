/*
 * Enumerates nine look kinds; the declaration order fixes each constant's ordinal.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.paging;

public enum LookType {
    ORIGINAL,
    BUILT_IN,
    DOWNLOADED,
    SHOP,
    VIDEO_CONSULTATION,
    PLACEHOLDER,
    PREMIUM,
    MAKEUP_COLLECTION,
    DIVIDER
}
