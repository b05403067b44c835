// Stand-in for the community module's tab show/stay event (logged only).
package com.cyberlink.beautycircle.controller.clflurry;

public class BcTabEvent extends BcEvent {
    public BcTabEvent(String tab) {
        super("BC_Tab");
        put("tab", tab).put("operation", "show").send();
    }

    public BcTabEvent(String tab, Long startTime, Long endTime) {
        super("BC_Tab");
        put("tab", tab).put("operation", "leave").put("stay_time", endTime != null && startTime != null ? endTime - startTime : null).send();
    }
}
