// Stand-in for the maker's common library: when enabled, logs how long each timed section took.
package com.pf.common.debug;

import com.pf.common.utility.Log;

public class DebugTimer {
    /** One timed section; closing it logs the time when the timer is enabled. */
    public static class Token implements AutoCloseable {
        private final DebugTimer owner;
        private final long start = System.nanoTime();

        Token(DebugTimer owner) {
            this.owner = owner;
        }

        @Override
        public void close() {
            if (owner.enabled) {
                Log.d("DebugTimer", owner.name + " took " + (System.nanoTime() - start) / 1000 + " us");
            }
        }

        public void end() {
            close();
        }
    }

    public static class Session extends Token {
        Session(DebugTimer owner) {
            super(owner);
        }
    }

    private final boolean enabled;
    private final String name;

    protected DebugTimer(boolean enabled, String name) {
        this.enabled = enabled;
        this.name = name;
    }

    public static DebugTimer create(boolean enabled, String name) {
        return new DebugTimer(enabled, name);
    }

    public Session start() {
        return new Session(this);
    }
}
