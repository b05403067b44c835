// Stand-in for the community module's sign-in page click event (logged only).
package com.cyberlink.beautycircle.controller.clflurry;

public class ClickTrackingEvent extends BcEvent {
    public ClickTrackingEvent(String button) {
        super("BC_Click_Tracking");
        put("button", button).send();
    }
}
