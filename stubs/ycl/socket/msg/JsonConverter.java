// Stand-in for the live socket JSON converter.
package ycl.socket.msg;

import com.google.gson.Gson;

public final class JsonConverter {
    public static final Gson GSON = new Gson();

    private JsonConverter() {
    }
}
