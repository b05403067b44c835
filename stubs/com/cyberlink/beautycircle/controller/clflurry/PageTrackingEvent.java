// Stand-in for the community module's sign-in page show event (logged only).
package com.cyberlink.beautycircle.controller.clflurry;

public class PageTrackingEvent extends BcEvent {
    public PageTrackingEvent(boolean signedIn) {
        super("BC_Page_Tracking");
        put("signed_in", signedIn).send();
    }
}
