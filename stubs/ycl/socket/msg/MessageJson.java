// Stand-in for the live socket message JSON writer.
package ycl.socket.msg;

import com.google.gson.Gson;

public final class MessageJson {
    public static final Gson DEFAULT = JsonConverter.GSON;

    private MessageJson() {
    }
}
