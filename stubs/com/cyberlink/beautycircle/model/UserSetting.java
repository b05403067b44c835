// Stand-in for the community module's UserSetting.
package com.cyberlink.beautycircle.model;

public class UserSetting {
}
