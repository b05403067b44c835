// Stand-in for the camera library's source of the live makeup filter.
package com.pf.makeupcam.camera;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;

public interface LiveFilterProvider {
    CLMakeupLiveFilter getMakeupLiveFilter();
}
