// Stand-in for PreviewFilter.
package com.cyberlink.clgpuimage;

public class PreviewFilter {
}
