// Stand-in for FilterGroup.
package com.cyberlink.clgpuimage;

public class FilterGroup {
}
