// Stand-in for CLStickerLiveFilter.
package com.cyberlink.clgpuimage;

public class CLStickerLiveFilter {
}
