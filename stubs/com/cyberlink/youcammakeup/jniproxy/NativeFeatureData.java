// Stand-in for the makeup engine's feature (accessory/wig) data.
package com.cyberlink.youcammakeup.jniproxy;

public class NativeFeatureData {
    private float size;

    public float getSize() {
        return size;
    }

    public void setSize(float size) {
        this.size = size;
    }
}
