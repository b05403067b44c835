// Stand-in for the community module's log line writer.
package com.cyberlink.beautycircle.utility.doserver;

public interface LogWriter {
    void write(String tag, String message);
}
