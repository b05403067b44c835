// Stand-in for the community module's LogHandler.
package com.cyberlink.beautycircle.utility.doserver;

public class LogHandler {
}
