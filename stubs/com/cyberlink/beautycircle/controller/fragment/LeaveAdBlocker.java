// Stand-in for the community module's LeaveAdBlocker.
package com.cyberlink.beautycircle.controller.fragment;

public class LeaveAdBlocker {
}
