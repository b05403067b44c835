// Stand-in for the GPU image library's render target (where rendered frames go).
package com.cyberlink.clgpuimage;

public class RenderTarget extends BaseFilter {
}
