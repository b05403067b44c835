// Stand-in for the community module's Contest.
package com.cyberlink.beautycircle.model;

public class Contest {
}
