// Stand-in for the community module's interface of pages that keep the leave-app ad from showing.
package com.cyberlink.beautycircle.controller.fragment;

public interface LeaveAdBlocker {
    boolean isBlocking();
}
