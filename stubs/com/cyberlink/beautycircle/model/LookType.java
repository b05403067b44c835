// Stand-in for the community module's LookType.
package com.cyberlink.beautycircle.model;

public class LookType {
}
