// Stand-in for the community module's contest model.
package com.cyberlink.beautycircle.model;

public class Contest {
    public Long id;
    public String title;
    public String description;
    public String descriptionForPost;
    public String titleForPost;

    /** The server's answer to a contest query. */
    public static class ContestInfoResult {
        public Contest result;
    }
}
