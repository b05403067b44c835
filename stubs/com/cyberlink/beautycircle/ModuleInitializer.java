// Stand-in for the community module's ModuleInitializer.
package com.cyberlink.beautycircle;

public class ModuleInitializer {
}
