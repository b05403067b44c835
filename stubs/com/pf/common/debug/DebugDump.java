// Stand-in for the maker's common library: when enabled, logs how long each scope took.
package com.pf.common.debug;

public final class DebugDump extends DebugTimer {
    public static final class Scope extends DebugTimer.Session {
        Scope(DebugTimer owner) {
            super(owner);
        }
    }

    private DebugDump(boolean enabled, String name) {
        super(enabled, name);
    }

    public static DebugDump create(boolean enabled, String name) {
        return new DebugDump(enabled, name);
    }

    public Scope begin() {
        return new Scope(this);
    }
}
