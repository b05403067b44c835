/*
 * Joins two arrays into a new array whose component type matches the first array.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import java.util.Arrays;

public abstract class ArrayUtils {
    public static <T> T[] concat(T[] first, T[] second) {
        // Pads a copy of first to the combined length, then fills the tail from second; for
        // example [a,b] and [c] give [a,b,c].
        T[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);

        return result;
    }
}
