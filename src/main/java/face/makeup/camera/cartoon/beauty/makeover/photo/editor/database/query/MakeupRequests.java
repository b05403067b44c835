package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.query;

/** Checks of the image ids edit requests carry. */
public final class MakeupRequests {
    private MakeupRequests() {
    }

    /** A library image id: present and not negative (negative ids are temporary images). */
    public static boolean isValidImageId(Long imageId) {
        return imageId != null && imageId >= 0L;
    }
}
