// Stand-in for the community module's consultation server API (calls: ids, joining, status, messages, leaving).
package com.cyberlink.beautycircle.utility.doserver;

import com.cyberlink.beautycircle.model.network.BcHttp;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.gson.annotations.SerializedName;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;

public final class DoNetworkCall {
    private DoNetworkCall() {
    }

    /** The products picked during a call. */
    public static class Products {
        public final List<String> productIds;

        Products(List<String> productIds) {
            this.productIds = productIds;
        }

        public static Products of(List<String> productIds) {
            return new Products(new ArrayList<>(productIds));
        }
    }

    /** Where in the call's message stream the client is. */
    public static class MsgOffset {
        public long offset;

        public MsgOffset() {
        }

        public long getOffset() {
            return offset;
        }
    }

    /** What the app tells the server about itself when it joins a call. */
    public static class ExInfo {
        public final String appVersion;
        public final String version;
        public final List<String> featureSet;

        public ExInfo(String appVersion, String version, List<String> featureSet) {
            this.appVersion = appVersion;
            this.version = version;
            this.featureSet = featureSet;
        }

        /** The makeup version of the member's app. */
        public String getVersion() {
            return version;
        }

        public List<String> getFeatureSet() {
            return featureSet;
        }
    }

    public static class GetCallIdResponse {
        @SerializedName(value = "callId", alternate = {"id"})
        public String callId;
        public long guestId = -1L;
        public long guestUserId = -1L;
        public String guestToken;

        public String getCallId() {
            return callId;
        }

        public long getGuestId() {
            return guestId;
        }

        public long getGuestUserId() {
            return guestUserId;
        }

        public String getGuestToken() {
            return guestToken;
        }
    }

    /** A member of a call as the call info lists it. */
    public static class CallInfoParticipant {
        public long userId;
        public long baId;
        public String name;
        public String avatar;
        public ExInfo exInfo;
        public String meetingData;

        public long getUserId() {
            return userId;
        }

        public long getBaId() {
            return baId;
        }

        public String getName() {
            return name;
        }

        public String getAvatar() {
            return avatar;
        }

        public ExInfo getExInfo() {
            return exInfo;
        }

        public String getMeetingData() {
            return meetingData;
        }
    }

    /** A member of a call as the call status lists it. */
    public static class CallStatusParticipant extends CallInfoParticipant {
        public String state;
        public int memberId;
        public int mediaStatus;
        public long idleTime;

        /** "joined", "leaved" and so on. */
        public String getState() {
            return state;
        }

        public int getMemberId() {
            return memberId;
        }

        /** Bit flags of the member's camera and microphone. */
        public int getMediaStatus() {
            return mediaStatus;
        }

        public long getIdleTime() {
            return idleTime;
        }
    }

    /** A device waiting in a call. */
    public static class Client {
        public String callId;
        public long guestId;
        public long baId;
        public long idleTime;

        /** Milliseconds since the client last reported. */
        public long getIdleTime() {
            return idleTime;
        }

        public String getCallId() {
            return callId;
        }

        public long getGuestId() {
            return guestId;
        }

        public long getBaId() {
            return baId;
        }
    }

    public static class CallInfo {
        public String callId;
        public String hostId;
        public int pollingInterval;
        public MsgOffset msgOffset;
        public CallInfoParticipant participant;
        public ArrayList<Client> clients = new ArrayList<>();

        public String getCallId() {
            return callId;
        }

        public String getHostId() {
            return hostId;
        }

        public int getPollingInterval() {
            return pollingInterval;
        }

        public MsgOffset getMsgOffset() {
            return msgOffset;
        }

        public CallInfoParticipant getParticipant() {
            return participant;
        }

        public List<Client> getClients() {
            return clients;
        }
    }

    public static class CallStatus {
        public String status;
        public int pollingInterval;
        public Integer availableBaCount;
        public ArrayList<CallStatusParticipant> participants = new ArrayList<>();

        public String getStatus() {
            return status;
        }

        public int getPollingInterval() {
            return pollingInterval;
        }

        public Integer getAvailableBaCount() {
            return availableBaCount;
        }

        /** The listed member with the given member id, or null. */
        public CallStatusParticipant getParticipant(int memberId) {
            for (CallStatusParticipant participant : participants) {
                if (participant.memberId == memberId) {
                    return participant;
                }
            }
            return null;
        }

    }

    public static class IsClientExistInfo {
        public ArrayList<Client> clients = new ArrayList<>();
        public int pollingInterval;

        public int getPollingInterval() {
            return pollingInterval;
        }

        public List<Client> getClients() {
            return clients;
        }
    }

    public static class CreateCallInfo {
        public String callId;
        @SerializedName(value = "hostId", alternate = {"id"})
        public String hostId;
        public String callToken;
        public String accessToken;

        public String getCallId() {
            return callId;
        }

        public String getHostId() {
            return hostId;
        }

        public String getCallToken() {
            return callToken;
        }

        public String getAccessToken() {
            return accessToken;
        }
    }

    public static class PreJoinCallInfo {
        public String hostId;
        public MsgOffset msgOffset;

        public String getHostId() {
            return hostId;
        }

        public MsgOffset getMsgOffset() {
            return msgOffset;
        }
    }

    public static class DownloadMessage {
        public String callToken;
        public MsgOffset msgOffset;

        public String getCallToken() {
            return callToken;
        }

        public MsgOffset getMsgOffset() {
            return msgOffset;
        }
    }

    public static class LeaveCallSummary {
        public long duration;
        public long cost;

        public long getDuration() {
            return duration;
        }

        public long getCost() {
            return cost;
        }
    }

    /** A finished call kept for the history page. */
    /** The products of a finished call. */
    public static class ProductInfo {
        public ArrayList<String> productRefs = new ArrayList<>();

        public List<String> getProductRefs() {
            return productRefs;
        }
    }

    public static class CallHistory {
        public long time;
        public Products products;
        public ProductInfo productInfo;

        public ProductInfo getProductInfo() {
            if (productInfo == null && products != null) {
                productInfo = new ProductInfo();
                productInfo.productRefs.addAll(products.productIds);
            }
            return productInfo;
        }

        public static CallHistory create(long time, Products products) {
            CallHistory h = new CallHistory();
            h.time = time;
            h.products = products;
            return h;
        }

        public long getTime() {
            return time;
        }
    }

    public static class CallHistoryResponse {
        public ArrayList<CallHistory> results = new ArrayList<>();
        public Long nextCursor;

        public List<CallHistory> getHistories() {
            return results;
        }

        /** Where the next page starts; null when there is none. */
        public Long getNextCursor() {
            return nextCursor;
        }

        public static CallHistoryResponse of(CallHistory history) {
            CallHistoryResponse r = new CallHistoryResponse();
            if (history != null) {
                r.results.add(history);
            }
            return r;
        }

        public List<CallHistory> getResults() {
            return results;
        }
    }

    // --- calls ---

    /** A new call's id (the number the server gives the call); without a signed-in user the server's guest account comes along. */
    public static <P> PromisedTask<P, Void, GetCallIdResponse> getCallId() {
        final Long userId = AccountManager.getUserId();
        return BcHttp.task(() -> {
            GetCallIdResponse r = BcHttp.parse(BcHttp.postForm("/api/consult/call/get-call-id", DoHttp.params("userId", userId)), GetCallIdResponse.class);
            GetCallIdResponse guest = userId == null ? DoHttp.getOne("/user/guest", DoHttp.params(), GetCallIdResponse.class) : null;
            if (guest != null) {
                r.guestId = guest.guestId;
                r.guestUserId = guest.guestUserId;
                r.guestToken = guest.guestToken;
            }
            return r;
        });
    }

    public static <P> PromisedTask<P, Void, GetCallIdResponse> requestCallId() {
        return getCallId();
    }

    /** Opens the meeting's call on the server; the call keeps the meeting's id, the caller's tokens and room token, and is hosted under the number the server gives it. */
    public static <P> PromisedTask<P, Void, CreateCallInfo> createCall(boolean isGuest, Object meetingId, Object accessToken, Object baId,
                                                                    Object rtcToken, Object rtcRoom, Object callMode, Object invitedBaId, Object rtcParams) {
        return BcHttp.task(() -> {
            CreateCallInfo r = BcHttp.parse(BcHttp.postForm("/api/consult/call/create",
                    DoHttp.params("isGuest", isGuest, "meetingId", meetingId, "accessToken", accessToken, "baId", baId, "rtcToken", rtcToken,
                            "rtcRoom", rtcRoom, "callMode", callMode, "invitedBaId", invitedBaId, "rtcParams", rtcParams)), CreateCallInfo.class);
            r.callId = r.callId != null ? r.callId : String.valueOf(meetingId);
            r.accessToken = r.accessToken != null || accessToken == null ? r.accessToken : String.valueOf(accessToken);
            // The call is known by the room token the caller made for it.
            r.callToken = r.callToken != null || rtcToken == null ? r.callToken : String.valueOf(rtcToken);
            return r;
        });
    }

    public static <P> PromisedTask<P, Void, CallInfo> getCallInfo(Object callId, Object hostId, Object memberId) {
        return DoHttp.get("/call/info", DoHttp.params("callId", callId, "hostId", hostId, "memberId", memberId), CallInfo.class);
    }

    public static <P> PromisedTask<P, Void, CallStatus> getCallStatus(boolean isGuest, Object callId, Object hostId, Object memberId, Object callToken) {
        return DoHttp.get("/call/status", DoHttp.params("isGuest", isGuest, "callId", callId, "hostId", hostId, "memberId", memberId,
                "callToken", callToken), CallStatus.class);
    }

    public static <P> PromisedTask<P, Void, CallStatus> heartbeat(boolean isGuest, Object callId, Object hostId, Object memberId, Object callToken) {
        return DoHttp.post("/call/heartbeat", DoHttp.params("isGuest", isGuest, "callId", callId, "hostId", hostId, "memberId", memberId,
                "callToken", callToken), CallStatus.class);
    }

    public static <P> PromisedTask<P, Void, IsClientExistInfo> isClientExist(Object callId, Object guestId, Object callMode) {
        return DoHttp.get("/call/is-client-exist", DoHttp.params("callId", callId, "guestId", guestId, "callMode", callMode), IsClientExistInfo.class);
    }

    public static <P> PromisedTask<P, Void, PreJoinCallInfo> preJoinCall(Object accessToken, long baId, Object callId, Object clientType,
                                                                      Object rtcToken, Object rtcRoom, Object callMode, Object rtcParams) {
        return DoHttp.post("/call/pre-join", DoHttp.params("accessToken", accessToken, "baId", baId, "callId", callId, "clientType", clientType,
                "rtcToken", rtcToken, "rtcRoom", rtcRoom, "callMode", callMode, "rtcParams", rtcParams), PreJoinCallInfo.class);
    }

    public static <P> PromisedTask<P, Void, DownloadMessage> confirmJoinCall(Object accessToken, Object callId) {
        return DoHttp.post("/call/confirm-join", DoHttp.params("accessToken", accessToken, "callId", callId), DownloadMessage.class);
    }

    public static <P> PromisedTask<P, Void, String> joinCallDone(boolean isGuest, Object callId, Object memberId, Object hostId, Object callToken) {
        return DoHttp.post("/call/join-done", DoHttp.params("isGuest", isGuest, "callId", callId, "memberId", memberId, "hostId", hostId,
                "callToken", callToken), String.class);
    }

    public static <P> PromisedTask<P, Void, DownloadMessage> reJoinCall(boolean isGuest, Object callId, String streamingServer, String streamingKey,
                                                                     Object hostId, Object memberId, Object callToken) {
        return DoHttp.post("/call/re-join", DoHttp.params("isGuest", isGuest, "callId", callId, "streamingServer", streamingServer,
                "streamingKey", streamingKey, "hostId", hostId, "memberId", memberId, "callToken", callToken), DownloadMessage.class);
    }

    public static <P> PromisedTask<P, Void, String> updateMedia(boolean isGuest, Object callId, Object callToken, Object participantId, Object userId, int streamMask) {
        return DoHttp.post("/call/update-media", DoHttp.params("isGuest", isGuest, "callId", callId, "callToken", callToken,
                "participantId", participantId, "userId", userId, "streamMask", streamMask), String.class);
    }

    public static <P> PromisedTask<P, Void, LeaveCallSummary> leaveCall(boolean isGuest, Object callId, Object a, Object b, Object c,
                                                                     Products products, String reason) {
        return DoHttp.post("/call/leave", DoHttp.params("isGuest", isGuest, "callId", callId, "p1", a, "p2", b, "p3", c,
                "products", products != null ? String.join(",", products.productIds) : null, "reason", reason), LeaveCallSummary.class);
    }

    public static <P> PromisedTask<P, Void, CallHistoryResponse> queryCallHistory(long userId, DoNetworkManager.UserRole targetRole, long toId,
                                                                                Long cursor, boolean autoRefresh) {
        return DoHttp.get("/call/history", DoHttp.params("userId", userId, "targetRole", targetRole, "toId", toId, "cursor", cursor,
                "autoRefresh", autoRefresh), CallHistoryResponse.class);
    }
}
