// Stand-in for a_2.
package com.cyberlink.clgpuimage.a;

public class a_2 {
}
