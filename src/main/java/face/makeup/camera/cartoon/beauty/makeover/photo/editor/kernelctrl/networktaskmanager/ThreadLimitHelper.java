/*
 * Gives two thread limits: the CPU core count plus two, capped at 19, or a fixed 10.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;

public final class ThreadLimitHelper {
    public static int getThreadLimit() {
        // With 8 cores this gives 10, and with 20 cores it gives 22, which is capped to 19.
        int thread = Globals.getCpuCoreCount() + 2;
        return (thread < 19) ? thread : 19;
    }

    public static int getDefaultThreadLimit() {
        return 10;
    }
}
