// Stand-in for the camera library's hair dye spec; plain data.
package com.pf.makeupcam.camera;

import java.util.List;

public class HairDyeSpec {
    private final List<String> paletteGuids;
    private final Object colorData;

    public HairDyeSpec(List<String> paletteGuids, Object colorData) {
        this.paletteGuids = paletteGuids;
        this.colorData = colorData;
    }

    public List<String> getPaletteGuids() {
        return paletteGuids;
    }

    public Object getColorData() {
        return colorData;
    }
}
