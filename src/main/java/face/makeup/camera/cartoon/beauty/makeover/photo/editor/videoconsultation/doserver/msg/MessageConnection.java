package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.message.CustomMessage;

import java.util.ArrayList;
import java.util.List;

import ycl.socket.SocketClient;
import ycl.socket.msg.JsonConverter;
import ycl.socket.msg.model.SocketMessage;

/**
 * The call's message socket: received envelopes go to the handlers of their type (SocketClient);
 * sent messages are written, as JSON, to the socket's outgoing queue, together with the message
 * offset up to which this side has read. After disconnect every send fails.
 */
final class MessageConnection extends SocketClient {
    private static final String TAG = "MessageConnection";

    private final List<String> outgoing = new ArrayList<>();
    private volatile DoNetworkCall.MsgOffset offset;
    private volatile boolean disconnected;

    synchronized ListenableFuture<Void> send(SocketMessage message) {
        if (disconnected) {
            return Futures.immediateFailedFuture(new IllegalStateException("disconnected"));
        }
        outgoing.add(JsonConverter.GSON.toJson(message));
        VideoConsultationUtility.Logger.debug(TAG, "queued " + message.type);
        return Futures.immediateFuture(null);
    }

    void sendCustomMessage(CustomMessage message) {
        send(message);
    }

    /** Tells the server up to which message this side has read. */
    void sendOffset(DoNetworkCall.MsgOffset offset) {
        this.offset = offset;
    }

    DoNetworkCall.MsgOffset getOffset() {
        return offset;
    }

    /** The messages written so far, oldest first. */
    synchronized List<String> getOutgoing() {
        return new ArrayList<>(outgoing);
    }

    void disconnect() {
        disconnected = true;
    }
}
