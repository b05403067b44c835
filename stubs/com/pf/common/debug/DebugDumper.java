// Stand-in for the maker's common library: when enabled, logs how long each timed section took.
package com.pf.common.debug;

public final class DebugDumper extends DebugTimer {
    private DebugDumper(boolean enabled, String name) {
        super(enabled, name);
    }

    public static DebugDumper create(boolean enabled, String name) {
        return new DebugDumper(enabled, name);
    }
}
