// Stand-in for the maker's common library (com.pf.common): written from this app's call sites.
package com.pf.common.rx.hangup;

/** Says whether the owner of a stream (an activity, a fragment) has gone, so its results must not be delivered. */
public interface HangUpToken {
    boolean isHungUp();
}
