// Stand-in for the community module's BcEntrySource.
package com.cyberlink.beautycircle.controller.clflurry;

public class BcEntrySource {
}
