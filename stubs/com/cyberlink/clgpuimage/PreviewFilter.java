// Stand-in for the GPU image library's camera preview filter group.
package com.cyberlink.clgpuimage;

public class PreviewFilter extends FilterGroup {
}
