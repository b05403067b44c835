// Stand-in for the community module's consultation server API (Call).
package com.cyberlink.beautycircle.utility.doserver;

public final class DoNetworkCall {
    public static class CallHistory {
    }

    public static class CallHistoryResponse {
    }

    public static class CallInfo {
    }

    public static class CallInfoParticipant {
    }

    public static class CallStatus {
    }

    public static class CallStatusParticipant {
    }

    public static class Client {
    }

    public static class CreateCallInfo {
    }

    public static class DownloadMessage {
    }

    public static class ExInfo {
    }

    public static class GetCallIdResponse {
    }

    public static class IsClientExistInfo {
    }

    public static class LeaveCallSummary {
    }

    public static class MsgOffset {
    }

    public static class PreJoinCallInfo {
    }

    /** The products picked during a call. */
    public static class Products {
        public final java.util.List<String> productIds;

        Products(java.util.List<String> productIds) {
            this.productIds = productIds;
        }

        public static Products of(java.util.List<String> productIds) {
            return new Products(new java.util.ArrayList<>(productIds));
        }
    }

}
