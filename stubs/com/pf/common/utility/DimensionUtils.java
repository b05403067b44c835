// Stand-in for the maker's common library: dimension resources in pixels.
package com.pf.common.utility;

public final class DimensionUtils {
    private DimensionUtils() {
    }

    public static int getPixelSize(int id) {
        return ResourceUtils.getDimensionPixelSize(id);
    }
}
