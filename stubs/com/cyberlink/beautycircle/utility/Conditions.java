// Stand-in for the community module's condition type.
package com.cyberlink.beautycircle.utility;

public final class Conditions {
    private Conditions() {
    }

    /** A yes/no check evaluated when needed. */
    public interface Condition {
        boolean check();
    }
}
