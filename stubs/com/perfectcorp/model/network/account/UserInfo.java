// Stand-in for the maker's signed-in user info model, written from the app's call sites.
package com.perfectcorp.model.network.account;

import com.perfectcorp.model.Model;

public class UserInfo extends Model {
    public Long id;
    public String displayName;
    public String avatarUrl;
    /** The account's country code. */
    public String region;
    public Credit credit;

    /** The server's answer to a subscription check. */
    public static class CheckIAPResponse extends Model {
        public java.util.ArrayList<CheckIAPInfo> results = new java.util.ArrayList<>();
    }

    /** One subscription of the user, as the server reports it. */
    public static class CheckIAPInfo extends Model {
        public boolean subscribed;
        public boolean accountHold;
        public String orderId;
        public String productId;
    }

    /** The user's coins. */
    public static class Credit extends Model {
        public String credit;
        public String timeLimitCoin;
    }
}
