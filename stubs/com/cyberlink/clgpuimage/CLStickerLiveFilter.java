// Stand-in for the GPU image library's live sticker filter.
package com.cyberlink.clgpuimage;

public class CLStickerLiveFilter {
    /** Per-frame sticker data the engine fills. */
    public static class StickerData {
    }
}
