// Stand-in for the community module's tab click event (logged only).
package com.cyberlink.beautycircle.controller.clflurry;

public class BcTabClickEvent extends BcEvent {
    public BcTabClickEvent(String clickedTab, String currentTab) {
        super("BC_Tab_Click");
        put("click", clickedTab).put("current", currentTab).send();
    }
}
