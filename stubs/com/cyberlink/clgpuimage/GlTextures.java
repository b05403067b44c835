// Stand-in for GlTextures.
package com.cyberlink.clgpuimage;

public class GlTextures {
}
