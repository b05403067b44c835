// Stand-in for the community module's Logger.
package com.cyberlink.beautycircle.utility.doserver;

public class Logger {
}
