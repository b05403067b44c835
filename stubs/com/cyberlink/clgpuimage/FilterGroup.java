// Stand-in for the GPU image library's filter group (filters applied in order).
package com.cyberlink.clgpuimage;

import java.util.ArrayList;
import java.util.List;

public class FilterGroup extends ImageFilter {
    private final List<ImageFilter> filters = new ArrayList<>();

    public void addFilter(ImageFilter filter) {
        filters.add(filter);
    }

    public List<ImageFilter> getFilters() {
        return filters;
    }

    @Override
    public void onOutputSizeChanged(int width, int height) {
        super.onOutputSizeChanged(width, height);
        for (ImageFilter filter : filters) {
            filter.onOutputSizeChanged(width, height);
        }
    }

    @Override
    public void destroy() {
        for (ImageFilter filter : filters) {
            filter.destroy();
        }
        super.destroy();
    }
}
