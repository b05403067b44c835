// Stand-in for the maker's common library: when enabled, logs how long each section took.
package com.pf.common.debug;

public final class Profiler extends DebugTimer {
    public static final class Section extends DebugTimer.Session {
        Section(DebugTimer owner) {
            super(owner);
        }
    }

    private Profiler(boolean enabled, String name) {
        super(enabled, name);
    }

    public static Profiler create(boolean enabled, String name) {
        return new Profiler(enabled, name);
    }

    @Override
    public Section start() {
        return new Section(this);
    }
}
