// Stand-in for the makeup engine's common native helpers.
package com.cyberlink.youcammakeup.jniproxy;

public final class CommonJNI {
    private CommonJNI() {
    }

    /** The pointer size of the running VM, in bits. */
    public static int RuntimeHelper_GetNativePointerSizeInBits() {
        String model = System.getProperty("sun.arch.data.model", "");
        if ("32".equals(model)) {
            return 32;
        }
        return "64".equals(model) || System.getProperty("os.arch", "").contains("64") ? 64 : 32;
    }
}
