package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

/**
 * Maps a centred slider (progress 0..100, 50 in the middle) to a signed value (-100..100, 0 in
 * the middle) and back.
 */
public final class ProgressMapper {
    private ProgressMapper() {
    }

    /** Progress 0..100 to value -100..100 (50 gives 0). */
    public static int fromProgress(int progress) {
        int p = Math.max(0, Math.min(100, progress));
        return (p - 50) * 2;
    }

    /** Value -100..100 to progress 0..100 (0 gives 50). */
    public static int toProgress(float value) {
        float v = Math.max(-100f, Math.min(100f, value));
        return Math.round(v / 2f + 50f);
    }

    /** The slider progress of a value (same as {@link #toProgress(float)}). */
    public static int toValue(int value) {
        return toProgress(value);
    }
}
