// Stand-in for the makeup engine's list of model version strings.
package com.cyberlink.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

public class ModelVersionVector {
    private final List<String> values = new ArrayList<>();

    /** The version string at the index, or "" when the engine gave none. */
    public String get(int index) {
        return index < values.size() ? values.get(index) : "";
    }

    public void add(String value) {
        values.add(value);
    }
}
