// Stand-in for the community module's user settings, as the community server reports them (nullable switches).
package com.cyberlink.beautycircle.model;

public class UserSetting {
    public Boolean messageNotFollowed;
    public Boolean autoFollow;
}
