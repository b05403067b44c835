// Stand-in for the community module's consultation server API (server time and page texts).
package com.cyberlink.beautycircle.utility.doserver;

import com.google.gson.annotations.SerializedName;
import com.pf.common.utility.PromisedTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class DoNetworkMisc {
    private DoNetworkMisc() {
    }

    /** The keys of the texts the server hands out. */
    public enum KeyOfServerTexts {
        CALL_PAGE_TITLE
    }

    public static class ServerTime {
        @SerializedName(value = "time", alternate = {"timestamp"})
        public long time;

        public long getTime() {
            return time;
        }
    }

    public static class ServerTexts {
        public List<Text> texts;

        public List<Text> getTexts() {
            return texts;
        }
    }

    /** One server text: its key and the text in the asked locale. */
    public static class Text {
        public String key;
        public String text;

        public String getText() {
            return text;
        }
    }

    public static <P> PromisedTask<P, Void, ServerTime> getServerTime() {
        return DoHttp.get("/misc/server-time", DoHttp.params(), ServerTime.class);
    }

    public static <P> PromisedTask<P, Void, ServerTexts> getServerTexts(List<KeyOfServerTexts> keys, Locale locale) {
        List<String> names = new ArrayList<>();
        for (KeyOfServerTexts k : keys) {
            names.add(k.name());
        }
        return DoHttp.get("/misc/server-texts", DoHttp.params("keys", String.join(",", names), "locale", locale.toString()), ServerTexts.class);
    }
}
