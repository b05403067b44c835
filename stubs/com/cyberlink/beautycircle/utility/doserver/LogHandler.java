// Stand-in for the community module's log target with normal and error lines.
package com.cyberlink.beautycircle.utility.doserver;

public interface LogHandler {
    void log(String tag, String message);

    void error(String tag, String message);
}
