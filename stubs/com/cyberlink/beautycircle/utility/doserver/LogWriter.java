// Stand-in for the community module's LogWriter.
package com.cyberlink.beautycircle.utility.doserver;

public class LogWriter {
}
