// Stand-in for the maker's signed-in user info model, written from the app's call sites.
package com.perfectcorp.model.network.account;

import com.perfectcorp.model.Model;

public class UserInfo extends Model {
    public Long id;
    public String displayName;
    public String avatarUrl;
    public Credit credit;

    /** The user's coins. */
    public static class Credit extends Model {
        public String credit;
        public String timeLimitCoin;
    }
}
