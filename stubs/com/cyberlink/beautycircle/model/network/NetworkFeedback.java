// Stand-in for the community module's feedback API: sends a feedback report to the community server and reports its answer.
package com.cyberlink.beautycircle.model.network;

import com.pf.common.utility.PromisedTask;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public final class NetworkFeedback {
    private NetworkFeedback() {
    }

    /** What the app reports about itself with every feedback. */
    public static class FeedbackConfig implements Serializable {
        private static final long serialVersionUID = 1L;
        public String product;
        public String version;
        public String versionType;
        public String sr;
        public List<String> attachmentPath;

        public FeedbackConfig() {
        }

        public FeedbackConfig(String product, String version, String versionType, String sr) {
            this.product = product;
            this.version = version;
            this.versionType = versionType;
            this.sr = sr;
        }
    }

    /** The files collected for a report (logs, screenshots). */
    public static class FeedbackData {
        public ArrayList<NetworkFile.FileInfo> files = new ArrayList<>();
    }

    /** A complete report: the user's text and address, the device and the attachments. */
    public static class FeedbackReport {
        public String email;
        public String description;
        public String product;
        public String version;
        public String versionType;
        public String sr;
        public String timeZone;
        public String language;
        public String vendor;
        public String model;
        public String resolution;
        public String osVersion;
        public String umaId;
        public String codeName;
        public String rooted;
        public ArrayList<NetworkFile.FileInfo> attachments = new ArrayList<>();
    }

    /** The server's answer to a report. */
    public static class SendResult {
        public String status;
        public String message;
    }

    /** Sends the report as JSON; the task's result is the server's answer, its error the server's error. */
    public static <P> PromisedTask<P, Void, SendResult> sendFeedback(final String to, final FeedbackReport report) {
        return BcHttp.task(() -> {
            java.util.Map<String, Object> body = new java.util.LinkedHashMap<>();
            body.put("to", to);
            body.put("report", report);
            String answer = BcHttp.postJson("/api/feedback/send", body);
            SendResult result = answer.trim().isEmpty() ? new SendResult() : BcHttp.parse(answer, SendResult.class);
            if (result.status == null) {
                result.status = "OK";
            }
            return result;
        });
    }
}
