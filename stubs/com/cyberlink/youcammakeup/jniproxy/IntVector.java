// Stand-in for the makeup engine's vector of int values.
package com.cyberlink.youcammakeup.jniproxy;

import java.util.ArrayList;
import java.util.List;

public class IntVector {
    private final List<Integer> values = new ArrayList<>();

    public long size() {
        return values.size();
    }

    public int get(int index) {
        return values.get(index);
    }

    public void add(int value) {
        values.add(value);
    }
}
