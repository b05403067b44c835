package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

/**
 * Maps a centred slider (progress 0..200, 100 in the middle) to a signed value (-100..100, 0 in
 * the middle) and back.
 */
public final class ProgressMapper {
    private ProgressMapper() {
    }

    /** Progress 0..200 to value -100..100 (100 gives 0). */
    public static int fromProgress(int progress) {
        int p = Math.max(0, Math.min(200, progress));
        return p - 100;
    }

    /** Value -100..100 to progress 0..200 (0 gives 100). */
    public static int toProgress(float value) {
        float v = Math.max(-100f, Math.min(100f, value));
        return Math.round(v + 100f);
    }

    /** The value of a slider progress (same as {@link #fromProgress(int)}). */
    public static int toValue(int progress) {
        return fromProgress(progress);
    }
}
