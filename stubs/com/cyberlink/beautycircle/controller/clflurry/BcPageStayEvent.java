// Stand-in for the community module's page stay event (logged only).
package com.cyberlink.beautycircle.controller.clflurry;

public class BcPageStayEvent extends BcEvent {
    public BcPageStayEvent(String pageName, long stayTime, long viewCount, long impressionCount, long clickCount, boolean userClicked, long scrollDepth) {
        super("BC_Page_Stay");
        put("page", pageName).put("stay_time", stayTime).put("view_count", viewCount).put("impression", impressionCount)
                .put("click", clickCount).put("user_clicked", userClicked).put("scroll_depth", scrollDepth).send();
    }
}
