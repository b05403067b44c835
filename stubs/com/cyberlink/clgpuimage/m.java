// Stand-in for m.
package com.cyberlink.clgpuimage;

public class m {
}
