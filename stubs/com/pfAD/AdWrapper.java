// Stand-in for the maker's ad library: shows no ad and reports none loaded. A loaded-ad holder.
package com.pfAD;

public class AdWrapper {
    /** No ad is ever loaded. */
    public boolean isLoaded() {
        return false;
    }

    /** Nothing was shown, so nothing is consumed. */
    public boolean isConsumed() {
        return false;
    }
}
