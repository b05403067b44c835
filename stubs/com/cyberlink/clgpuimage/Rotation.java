// Stand-in for Rotation.
package com.cyberlink.clgpuimage;

public class Rotation {
}
