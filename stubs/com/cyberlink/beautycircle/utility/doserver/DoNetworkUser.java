// Stand-in for the community module's consultation server API (users, advisors called before, gifts).
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.BcHttp;
import com.google.gson.reflect.TypeToken;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Models the user answers (advisors called, customers, gift groups, gifts, ratings) and fetches
 * them through DoHttp, mostly wrapped in Result, with a Gson TypeToken carrying the generic result
 * type. BAInfo.create fills only the online flag and the nested user's id, avatar and name; the
 * store keeps id 0 and a null name, and looks stays empty. getStats always sets status OK, even
 * when the fetched Stats is null, so callers tell "no ratings" apart by the null result.
 */
public final class DoNetworkUser {
    private DoNetworkUser() {
    }

    /** The server's answer: a status, the result and, for review lists, the review texts. */
    public static class Result<T> {
        public String status;
        public T result;
        public ArrayList<String> customerReviews;

        public T getResult() {
            return result;
        }

        public T getResults() {
            return result;
        }

        public List<String> getCustomerReviews() {
            return customerReviews;
        }
    }

    public static class User {
        public long userId;
        public String displayName;
        public String avatar;

        public long getUserId() {
            return userId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public String getAvatar() {
            return avatar;
        }
    }

    public static class Store {
        public long id;
        public String name;

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    /** An advisor the user called, with the looks saved in the calls. */
    public static class BAInfo {
        public User user = new User();
        public Store store = new Store();
        public boolean online;
        public ArrayList<String> looks = new ArrayList<>();

        public static BAInfo create(boolean online, long userId, String avatar, String displayName) {
            BAInfo info = new BAInfo();
            info.online = online;
            info.user.userId = userId;
            info.user.avatar = avatar;
            info.user.displayName = displayName;
            return info;
        }

        public User getUser() {
            return user;
        }

        public Store getStore() {
            return store;
        }

        public boolean isOnline() {
            return online;
        }

        public List<String> getLooks() {
            return looks;
        }
    }

    /** A customer an advisor talked to. */
    public static class CustomerInfo {
        public User user = new User();

        public User getUser() {
            return user;
        }

        public long getUserId() {
            return user.userId;
        }
    }

    public static class Setting {
        public String type;
        public String on;

        public String getType() {
            return type;
        }

        public String getOn() {
            return on;
        }
    }

    /** A group of gifts and its switch. */
    public static class GiftGroup {
        public long id;
        public Setting setting;

        public long getId() {
            return id;
        }

        public Setting getSetting() {
            return setting;
        }
    }

    public static class Gift {
        public String title;
        public String description;
        public String imageUrl;
        public int amount;

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImageUrl() {
            return imageUrl;
        }

        public int getAmount() {
            return amount;
        }
    }

    public static class Condition {
        public int enterTimes;

        public int getEnterTimes() {
            return enterTimes;
        }
    }

    /** A gift a user can claim. */
    public static class GiftDetail {
        public long id;
        public Gift gift;
        public Condition condition;
        public boolean claimed;

        public long getId() {
            return id;
        }

        public Gift getGift() {
            return gift;
        }

        public Condition getCondition() {
            return condition;
        }

        public boolean isClaimed() {
            return claimed;
        }
    }

    /** An advisor's rating. */
    public static class Stats {
        public long ratingCount;
        public long ratingTotal;

        public long getRatingCount() {
            return ratingCount;
        }

        public long getRatingTotal() {
            return ratingTotal;
        }
    }

    public static <P> PromisedTask<P, Void, Result<List<BAInfo>>> listCalledBA(long userId, int limit, String next, boolean withLooks) {
        return DoHttp.get("/user/list-called-ba", DoHttp.params("userId", userId, "limit", limit, "next", next, "withLooks", withLooks),
                new TypeToken<Result<List<BAInfo>>>() { }.getType());
    }

    public static <P> PromisedTask<P, Void, Result<Object>> listCustomerReviews(String token) {
        return DoHttp.get("/user/list-customer-reviews", DoHttp.params("token", token), new TypeToken<Result<Object>>() { }.getType());
    }

    public static <P> PromisedTask<P, Void, Result<List<GiftGroup>>> listGiftGroup() {
        return DoHttp.get("/user/list-gift-group", DoHttp.params(), new TypeToken<Result<List<GiftGroup>>>() { }.getType());
    }

    public static <P> PromisedTask<P, Void, Result<List<GiftDetail>>> getGiftDetail(long groupId, long userId) {
        return DoHttp.get("/user/list-gift", DoHttp.params("groupId", groupId, "userId", userId), new TypeToken<Result<List<GiftDetail>>>() { }.getType());
    }

    public static <P> PromisedTask<P, Void, Void> claimGift(String token, long giftId) {
        return DoHttp.post("/user/claim-gift", DoHttp.params("token", token, "giftId", giftId), Void.class);
    }

    /** The user's rating; a user with no ratings yet gets no stats. */
    public static <P> PromisedTask<P, Void, Result<Stats>> getStats(final long userId) {
        return BcHttp.task(() -> {
            Result<Stats> r = new Result<>();
            r.result = DoHttp.getOne("/user/stats", DoHttp.params("userId", userId), Stats.class);
            r.status = "OK";
            return r;
        });
    }
}
