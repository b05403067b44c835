// Stand-in for the GPU image library's base filter type.
package com.cyberlink.clgpuimage;

public class BaseFilter {
}
