// Stand-in for the maker's ad library: shows no ad and reports none loaded. The ad request settings.
package com.pfAD;

public class PFADInitParam {
    public final String adUnitId;

    public PFADInitParam(String adUnitId) {
        this.adUnitId = adUnitId;
    }
}
