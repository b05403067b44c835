/*
 * Gson model for a batch of socket envelopes with a server timestamp. fromJson parses a batch and
 * turns JSON syntax errors into InvalidObjectException, and getMessages exposes the parsed
 * envelopes for iteration.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg;

import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;
import com.pf.common.annotation.GsonModel;
import com.pf.common.utility.ViewSetUtils;

import java.io.InvalidObjectException;
import java.util.Collections;
import java.util.List;

import ycl.socket.msg.JsonConverter;
import ycl.socket.msg.model.Envelope;

/** The message wrapper for receiving a set of CLRTC socket message. */
@GsonModel
public final class MessagePack {
    // Not a compile-time constant, so reads see the value Gson sets.
    @SerializedName("timestamp")
    public final long timeMs = Long.valueOf(Long.MIN_VALUE).longValue();

    /**
     * Gson uses the private constructor, so a batch without a message key keeps this empty list
     * and the timestamp stays Long.MIN_VALUE.
     */
    private final List<Envelope.SocketEnvelope> message = Collections.emptyList();

    @SuppressWarnings("unused")
    private MessagePack() {
        // for json binding only
    }

    public static MessagePack fromJson(String json) throws InvalidObjectException {
        try {
            return JsonConverter.GSON.fromJson(json, MessagePack.class);
        } catch (JsonSyntaxException e) {
            // The Gson cause is not attached; only the fixed text reaches the caller.
            throw new InvalidObjectException("invalid JSON");
        }
    }

    Iterable<? extends Envelope<?>> getMessages() {
        // The single list is wrapped in an array to fit concat's Iterable-array argument.
        return ViewSetUtils.view(ViewSetUtils.concat(new Iterable[]{message}));
    }

    @Override
    public String toString() {
        return "\"MessagePack\":" + JsonConverter.GSON.toJson(this);
    }

}
