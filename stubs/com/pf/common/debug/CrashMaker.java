// Stand-in for the maker's common library: test crashes started from the test settings.
package com.pf.common.debug;

public enum CrashMaker {
    /** Throws a Java exception on the main thread. */
    JAVA,
    /** Stands for a native crash; no native code is loaded here, so it throws from Java too. */
    C;

    public void trigger() {
        throw new RuntimeException("Test crash (" + name() + ")");
    }
}
