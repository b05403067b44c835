// Stand-in for IBeautyFilter2.
package com.cyberlink.clgpuimage;

public class IBeautyFilter2 {
}
