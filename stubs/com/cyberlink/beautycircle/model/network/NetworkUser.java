// Stand-in for the community module's user API: user info, settings and skin-care records on the community server.
package com.cyberlink.beautycircle.model.network;

import com.cyberlink.beautycircle.model.UserSetting;
import com.perfectcorp.model.network.account.UserInfo;
import com.pf.common.utility.PromisedTask;

import java.util.LinkedHashMap;
import java.util.Map;

public final class NetworkUser {
    private NetworkUser() {
    }

    /** Asks the server for a user's public info. */
    public static <P> PromisedTask<P, Void, UserInfo> queryUserInfo(final long userId, final Long curUserId, final String token) {
        return BcHttp.task(() -> {
            Map<String, Object> q = new LinkedHashMap<>();
            q.put("userId", userId);
            q.put("curUserId", curUserId);
            q.put("token", token);
            return BcHttp.parse(BcHttp.get("/api/user/info", q), UserInfo.class);
        });
    }

    public static <P> PromisedTask<P, Void, UserInfo> userInfo(final long userId, final Long curUserId, final String token) {
        return queryUserInfo(userId, curUserId, token);
    }

    /** Asks the server for a user's settings. */
    public static <P> PromisedTask<P, Void, UserSetting> getUserSetting(final Long userId) {
        return BcHttp.task(() -> BcHttp.parse(BcHttp.get("/api/user/setting", single("userId", userId)), UserSetting.class));
    }

    /** Changes the settings that are not null; the task's result is the server's answer text. */
    public static <P> PromisedTask<P, Void, String> updateSetting(final String token, final Boolean autoFollow, final Boolean messageNotFollowed) {
        return BcHttp.task(() -> {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("token", token);
            f.put("autoFollow", autoFollow);
            f.put("messageNotFollowed", messageNotFollowed);
            return BcHttp.postForm("/api/user/update-setting", f);
        });
    }

    /** Asks the server for the products that suit a skin check; the result is the server's JSON text. */
    public static <P> PromisedTask<P, Void, String> querySkinCareProducts(String token, Object grade, Object pimpleCount, Object blackheadCount,
                                                                      boolean isDaily, Object doctor, Object tight, String locale,
                                                                      Object offset, Object limit, String country) {
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("token", token);
        q.put("grade", grade);
        q.put("pimpleCount", pimpleCount);
        q.put("blackheadCount", blackheadCount);
        q.put("isDaily", isDaily);
        q.put("doctor", doctor);
        q.put("tight", tight);
        q.put("locale", locale);
        q.put("offset", offset);
        q.put("limit", limit);
        q.put("country", country);
        return BcHttp.task(() -> BcHttp.get("/api/user/skincare/products", q));
    }

    /** Asks the server for the products that suit an acne check; the result is the server's JSON text. */
    public static <P> PromisedTask<P, Void, String> queryAcneProducts(String token, Object grade, Object types, Object areas,
                                                                  boolean isDaily, Object doctor, Object tight, String region,
                                                                  Object offset, Object limit, String identity) {
        Map<String, Object> q = new LinkedHashMap<>();
        q.put("token", token);
        q.put("grade", grade);
        q.put("types", types);
        q.put("areas", areas);
        q.put("isDaily", isDaily);
        q.put("doctor", doctor);
        q.put("tight", tight);
        q.put("region", region);
        q.put("offset", offset);
        q.put("limit", limit);
        q.put("identity", identity);
        return BcHttp.task(() -> BcHttp.get("/api/user/acne/products", q));
    }

    /** Deletes a stored record of the user on the server. */
    public static <P> PromisedTask<P, Void, Void> deleteRecord(final String token, final String type, final String recordId) {
        return BcHttp.task(() -> {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("token", token);
            f.put("type", type);
            f.put("recordId", recordId);
            BcHttp.postForm("/api/user/delete-record", f);
            return null;
        });
    }

    public static <P> PromisedTask<P, Void, Void> deleteSkinCareRecord(String token, String type, String recordId) {
        return deleteRecord(token, type, recordId);
    }

    /** Asks the server for the subscriptions it knows of the account. */
    public static PromisedTask<Void, Void, UserInfo.CheckIAPResponse> checkIAP(final String token) {
        return BcHttp.task(() -> BcHttp.parse(BcHttp.get("/api/user/check-iap", single("token", token)), UserInfo.CheckIAPResponse.class));
    }

    /** Reports a store purchase to the server; the result is the server's answer text. */
    public static PromisedTask<Void, Void, String> updateIAP(final String token, final String type, final String purchaseToken) {
        return BcHttp.task(() -> {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("token", token);
            f.put("type", type);
            f.put("purchaseToken", purchaseToken);
            return BcHttp.postForm("/api/user/update-iap", f);
        });
    }

    private static Map<String, Object> single(String key, Object value) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put(key, value);
        return m;
    }
}
