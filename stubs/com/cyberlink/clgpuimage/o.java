// Stand-in for o.
package com.cyberlink.clgpuimage;

public class o {
}
