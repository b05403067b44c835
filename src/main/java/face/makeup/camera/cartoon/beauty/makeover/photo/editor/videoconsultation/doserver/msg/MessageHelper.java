/*
 * Moves consultation action messages between this app and the socket server. Outgoing messages
 * become SocketMessages, with the wire type taken from Type and the body as Gson JSON, and each
 * send waits up to 15 seconds for a matching ack before its future fails. Incoming envelopes are
 * parsed by their type string. Acks go straight to listeners and cancel the matching send timeout.
 * Other messages are queued and handed to listeners one at a time, and the next is dispatched only
 * after onSendAck replies to the head. The listener map, the pending queue and the timeout map are
 * plain unsynchronized collections shared by all these paths.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg;

import android.util.Pair;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.beautycircle.utility.doserver.DoNetworkManager;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ToastUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.MeetingStates;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.VideoConsultationUIControl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.message.CustomMessage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.ActionMessage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.GuidControlMessage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.LookInfoControlMessage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.LookMessage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.action.SkinCareControlMessage;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import ycl.socket.SocketClient;
import ycl.socket.msg.JsonConverter;
import ycl.socket.msg.model.Envelope;
import ycl.socket.msg.model.SocketMessage;

/**
 * MessageHelper is a data conversion operator which to
 * filter for common message and parse the the json string
 * to common message object. It include two actions of
 * filtering message: 1. Runnable message filtering in Teach mode only;
 * 2. Send ACK message when a message reach Server.
 * */
public class MessageHelper {
    private static final String TAG = "MessageHelper";

    /**
     * Created here, with a handler registered in the constructor; start must run before the server
     * begins delivering from the given offset.
     */
    private final MessageConnection connection;

    //message type event
    private final Map<Class<? extends ActionMessage>, HashSet<MessageListener<? extends ActionMessage>>>
            listeners = new HashMap<>();

    /**
     * FIFO of received non-ack messages; the head is the one listeners are currently handling, and
     * it stays queued until onSendAck or a teach-mode drop removes it.
     */
    private final Queue<Pair<Type, ActionMessage>> pendingMessages = new LinkedList<>();

    private final VideoConsultationUIControl ui;

    public MessageHelper(VideoConsultationUIControl ui) {
        this.ui = ui;
        this.connection = new MessageConnection();
        // Every envelope of this kind has its data passed to receiveMessage; other envelope types
        // are not routed here.
        connection.addHandler(Envelope.SocketEnvelope.class, new SocketClient.MessageHandler<Envelope.SocketEnvelope>() {
            @Override
            public void onMessage(SocketClient ws, Envelope.SocketEnvelope msg) {
                receiveMessage(msg.data);
            }
        });
    }

    public void sendCustomMessage(CustomMessage customMessage) {
        connection.sendCustomMessage(customMessage);
    }

    public void sendOffset(DoNetworkCall.MsgOffset offset) {
        connection.sendOffset(offset);
    }

    /** Starts the call's messaging: the server is told the offset from which this side reads. */
    public void start(MeetingStates.CallInfo info) {
        sendOffset(info.msgOffset);
    }

    /** Send message and wait up to 15 seconds for its ack. */
    public ListenableFuture<Void> sendMessage(ActionMessage message) {
        // Completes with null when the ack disposes the timeout task, and fails on a socket send
        // error, on timeout, or at once when the action is NONE.
        final SettableFuture<Void> future = SettableFuture.create();
        // Any action string other than control, enter or leave maps to NONE and takes the failure
        // branch below.
        final Action action = Action.fromValue(message.action);
        if(action != Action.NONE) {
            // Send success is ignored here, because the future may only succeed once the ack
            // arrives.
            FutureHelper.addCallback(send(message), new FileDownloadCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid) {
                    //success to send message
                }

                @Override
                public void onFailure(Throwable t) {
                    future.setException(t);
                }
            });
            // Only NONE has a sendingNote of -1, and NONE never reaches this branch.
            if (action.sendingNote != -1) {
                ui.showStatusMessage(action.sendingNote);
            }

            // Fails the future unless the ack disposes this task within 15 seconds.
            final Disposable[] self = new Disposable[1];
            // Runs once after 15 seconds on the main thread unless dispatchAck disposes it first.
            final Disposable sendMessageTimeoutTask = Completable.complete()
                .delay(15, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnDispose(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        future.set(null);
                    }
                })
                .subscribe(new io.reactivex.functions.Action() {
                    @Override
                    public void run() throws Exception {
                        // Failing first makes the self-dispose below harmless: its doOnDispose
                        // set(null) finds the future already done.
                        future.setException(new TimeoutException("Timeout!! Send message over 15 sec."));
                        final Disposable task = timeoutTasks.get(action);
                        // The identity check keeps this task from removing a newer task that a
                        // later send of the same action put under the same key.
                        if (task != null && task == self[0]) {
                            task.dispose();
                            timeoutTasks.remove(action);
                        }
                        ui.hideStatusMessage();
                    }
                });
            self[0] = sendMessageTimeoutTask;
            // The map holds one task per Action, so a second send of the same action before the
            // first ack replaces the older entry; that older task can then end only through its
            // own timeout.
            timeoutTasks.put(action, sendMessageTimeoutTask);
        } else {
            future.setException(new IllegalArgumentException("message action is NONE:\n" + message));
            ToastUtils.show("message action is NONE:\n" + message);
        }
        // Every failure path (send error, timeout, NONE action) is reported to DoNetworkManager's
        // error log.
        FutureHelper.addCallback(future, new FileDownloadCallback<Void>() {

            @Override
            public void onSuccess(Void aVoid) {

            }

            @Override
            public void onFailure(Throwable t) {
                DoNetworkManager.getInstance().logError("MessageHelper", "send message failed: " + t);
            }
        });
        return future;
    }

    /** Convert Message to SocketMessage and then send to socket. */
    private ListenableFuture<Void> send(ActionMessage message) {
        // The wire type comes from the message's exact class; a class not listed in Type gets
        // NONE's value.
        final SocketMessage msg = toSocketMessage(message);
        VideoConsultationUtility.Logger.debug(TAG, "[send] " + msg);
        return connection.send(msg);
    }

    /** Receive and handle message. */
    private void receiveMessage(SocketMessage msg) {
        VideoConsultationUtility.Logger.debug(TAG, "[receiveMessage]" + msg);
        // An unknown type string maps to NONE and the message is logged and dropped.
        final Type type = Type.fromValue(msg.type);
        switch (type) {
            case NONE:
                Log.e(TAG, "unsupported type, message = " + msg);
                break;

            case TRY_LOOK:
            case TRY_SKU:
            case TEACH_MODE:
            case TRY_SKIN_CARE:
                // Gson builds the concrete subclass registered for this type, for example
                // GuidControlMessage for try_look.
                ActionMessage message = JsonConverter.GSON.fromJson(msg.data, type.clazz);
                Pair<Type, ActionMessage> msgPair = new Pair<>(type, message);
                // A message counts as an ack when its action equals one of the Action ack strings,
                // such as control_ack.
                if (!Action.isAck(message.action)) {
                    pendingMessages.offer(msgPair);
                    // Dispatch happens only when the new message is the sole entry. If A is being
                    // handled when B arrives, B waits until onSendAck polls A, sends A's reply and
                    // dispatches B.
                    if (pendingMessages.size() == 1) {
                        dispatchMessage(msgPair);
                    }
                } else {
                    dispatchAck(msgPair);
                }
        }
    }

    /** Get the message listeners of the input type. */
    private Iterable<MessageListener<? extends ActionMessage>> getListeners(Type type) {
        final Set<MessageListener<? extends ActionMessage>> list = listeners.get(type.clazz);
        if (CollectionUtils.isEmpty(list)) {
            VideoConsultationUtility.Logger.info(TAG, "type list is empty, class name=" + type.clazz.getName());
            return Collections.emptyList();
        } else {
            return new HashSet<>(list);
        }
    }

    /**
     * The set for a class is created on its first listener.
     */
    public void addListener(Class<? extends ActionMessage> clazz,
                            MessageListener<? extends ActionMessage> listener) {
        if (!listeners.containsKey(clazz)) {
            listeners.put(clazz, new HashSet<>(Collections.singletonList(listener)));
        } else {
            Objects.requireNonNull(listeners.get(clazz)).add(listener);
        }
    }

    /**
     * An emptied set stays in the map; getListeners treats it as having no listeners.
     */
    public void removeListener(Class<? extends ActionMessage> clazz,
                               MessageListener<? extends ActionMessage> listener) {
        if (listeners.containsKey(clazz)) {
            Objects.requireNonNull(listeners.get(clazz)).remove(listener);
        }
    }

    /**
     * onMessage receives requests from the other side; onAck receives the other side's replies to
     * messages sent from here.
     */
    public interface MessageListener<T extends ActionMessage> {
        void onMessage(T message);
        void onAck(T message);
    }

    /**
     * Keyed by the sent message's Action. An entry lives from sendMessage until its ack arrives or
     * its own timeout fires.
     */
    private final Map<Action, Disposable> timeoutTasks = new EnumMap<>(Action.class);

    /**
     * True while any sent message is still waiting for its ack or its timeout.
     */
    public boolean isSending() {
        return !timeoutTasks.isEmpty();
    }

    /**
     * Peeks rather than polls, because the head must stay queued until it is answered.
     */
    private void dispatchNextPending() {
        if (!pendingMessages.isEmpty()) {
            dispatchMessage(pendingMessages.peek());
        }
    }

    private void dispatchMessage(Pair<Type, ActionMessage> msg) {
        final Action action = Action.fromValue(msg.second.action);
        // CONTROL messages count only in teach mode; otherwise the message is removed and the next
        // pending one is tried, so a run of such messages is drained recursively.
        if (action == Action.CONTROL && !ui.isTeachingMode()) {
            VideoConsultationUtility.Logger.info(TAG, "dispatchOnMessageReceive, not in teach mode drop message:" + msg.second);
            pendingMessages.poll();
            dispatchNextPending();
            return;
        }
        VideoConsultationUtility.Logger.info(TAG, "dispatchOnMessageReceive message:" + msg.second);
        for (MessageListener<? extends ActionMessage> listener : getListeners(msg.first)) {
            // Only CONTROL has this receivedNote. The status is shown once per listener, and not
            // at all when the class has no listeners.
            if (action.receivedNote == R.string.applying_makeup___) {
                ui.showStatusMessage(R.string.applying_makeup___);
            }
            ((MessageListener<ActionMessage>) listener).onMessage(msg.second);
        }
    }

    private void dispatchAck(Pair<Type, ActionMessage> msg) {
        // Maps the ack string back to the action it answers; for example, enter_ack gives ENTER.
        final Action action = Action.fromAck(msg.second.action);
        for (MessageListener<? extends ActionMessage> listener : getListeners(msg.first)) {
            // Only the first listener's iteration finds the task, because it is removed there;
            // disposing it completes the matching sendMessage future with null.
            Disposable timeout = timeoutTasks.get(action);
            if (timeout != null) {
                timeout.dispose();
                timeoutTasks.remove(action);
                // Only CONTROL uses the sending___ note, so CONTROL acks show applied or
                // apply_unsuccessful from the ack's errorCode, while ENTER and LEAVE acks just
                // clear the status.
                if(action.sendingNote != R.string.sending___) {
                    ui.hideStatusMessage();
                } else {
                    ui.showStatusMessage(
                            msg.second.errorCode > 0 ?
                                    R.string.apply_unsuccessful : R.string.applied);
                }
            }
            ((MessageListener<ActionMessage>) listener).onAck(msg.second);
        }
    }

    /**
     * Answers the head of the pending queue and fails at once when nothing is pending. Any
     * positive errorCode becomes reply code 1, otherwise 0; for example, LOOK_NOT_FOUND (2) yields
     * createReply(1).
     */
    public ListenableFuture<Void> onSendAck(Error result) {
        VideoConsultationUtility.Logger.info(TAG, "onSendAck");

        if (pendingMessages.isEmpty()) {
            VideoConsultationUtility.Logger.warn(TAG, "onSendAck mPendingMessagesQueue is empty");
            return Futures.immediateFailedFuture(new IllegalStateException("onSendAck mPendingMessagesQueue is empty"));
        }

        final Pair<Type, ActionMessage> pair = pendingMessages.poll();
        VideoConsultationUtility.Logger.debug(TAG, "sendAck error: " + result.reason);
        ActionMessage ackMessage = pair.second.createReply(result.errorCode > 0 ? 1 : 0);
        if (Action.fromAck(ackMessage.action) == Action.CONTROL) {
            ui.showStatusMessage(
                    result.errorCode > 0 ?
                            R.string.apply_unsuccessful : R.string.applied);
        }

        // The reply is sent before the next message is dispatched, and the next one is dispatched
        // whatever the send's outcome.
        ListenableFuture<Void> future = send(ackMessage);
        dispatchNextPending();

        return future;
    }

    public void disconnect() {
        connection.disconnect();
    }

    /**
     * The returned message's class decides its wire type when sent: LookInfoControlMessage is sent
     * as try_sku, GuidControlMessage as try_look, SkinCareControlMessage as try_skin_care and
     * LookMessage as teach_mode.
     */
    public static ActionMessage createTrySkuMessage(
            Action action,
            String type,
            List<LookInfoControlMessage.MakeupItem> makeups) {
        LookInfoControlMessage message = new LookInfoControlMessage();
        message.action = action.value;

        message.info = new LookInfoControlMessage.MakeupInfo();
        message.info.currentType = type;
        message.info.makeups = makeups;
        return message;
    }

    public static ActionMessage createTryLookMessage(Action action, String guid) {
        GuidControlMessage message = new GuidControlMessage();
        message.action = action.value;

        message.guid = guid;
        return message;
    }

    public static ActionMessage createTrySkinCareMessage(Action action, String prodId) {
        SkinCareControlMessage message = new SkinCareControlMessage();
        message.action = action.value;

        message.prodId = prodId;
        return message;
    }

    public static ActionMessage createTeachModeMessage(Action action, String type, String skuGuid) {
        LookMessage msg = new LookMessage();
        msg.action = action.value;
        msg.type =type;
        msg.skuGuid = skuGuid;
        return msg;
    }

    /**
     * value is the wire string of a request and ack is that string plus "_ack". sendingNote is the
     * status shown while sending, with -1 meaning none; receivedNote is the status shown on
     * receipt, with -2 used by every action except CONTROL.
     */
    public enum Action {
        CONTROL("control", R.string.sending___, R.string.applying_makeup___),
        ENTER("enter", R.string.enabling_teaching_mode___, -2),
        LEAVE("leave", R.string.disabling_teaching_mode___, -2),
        NONE("none", -1, -2);

        public final String value;
        public final int sendingNote, receivedNote;
        public final String ack;

        Action(String value, int sendingNote, int receivedNote) {
            this.value = value;
            this.sendingNote = sendingNote;
            this.receivedNote = receivedNote;
            this.ack = value + "_ack";
        }

        /**
         * Exact, case-sensitive match on the wire string; null or unknown input gives NONE.
         */
        public static Action fromValue(String value) {
            for (Action action : values()) {
                if (action.value.equals(value))
                    return action;
            }
            return NONE;
        }

        public static Action fromAck(String ack) {
            for (Action action : values()) {
                if (action.ack.equals(ack)) {
                    return action;
                }
            }

            return NONE;
        }

        /**
         * Matches any ack string, including NONE's none_ack, which fromAck then maps to NONE.
         */
        static boolean isAck(String ack) {
            for (Action action : values()) {
                if (action.ack.equals(ack)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * errorCode 0 means success; onSendAck treats any positive code as a failed apply.
     */
    public enum Error{
        NONE(0, "None"),
        DOWNLOAD_SKU_FAIL(1, "Download sku fail"),
        LOOK_NOT_FOUND(2, "Look not found"),
        LOOK_ITEM_OR_METADATA_IS_EMPTY(3, "Look item or metadata is empty"),
        STATUS_CODE_NOT_FOUND(4, "Status code not found"),
        DOWNLOAD_LOOK_FAIL(5, "Download look fail"),
        TRY_SKU_MAKEUP_LIST_IS_EMPTY(6, "Try sku makeup list is empty"),
        GET_APPLY_CONFIGURATION_FAIL(7, "Get apply configuration fail"),
        TRY_SKIN_CARE_PRODUCT_IS_EMPTY(8, "Try skin care product is empty"),
        QUERY_SKIN_CARE_PRODUCT_FAIL(9, "Query skin care product fail");

        public final int errorCode;
        public final String reason;

        Error(int errorCode, String reason) {
            this.errorCode = errorCode;
            this.reason = reason;
        }
    }

    /**
     * Links each wire type string to the message class Gson parses it into; NONE pairs an empty
     * value with the base class.
     */
    public enum Type {
        TRY_LOOK("try_look", GuidControlMessage.class),
        TRY_SKU("try_sku", LookInfoControlMessage.class),
        TEACH_MODE("teach_mode", LookMessage.class),
        TRY_SKIN_CARE("try_skin_care", SkinCareControlMessage.class),
        NONE("", ActionMessage.class);

        public final String value;
        final Class<? extends ActionMessage> clazz;

        Type(String value, Class<? extends ActionMessage> clazz) {
            this.value = value;
            this.clazz = clazz;
        }

        /**
         * Compares classes by identity, so a subclass of a listed class maps to NONE.
         */
        static Type fromClass(Class<?> clazz) {
            for (Type type : values()) {
                if (type.clazz == clazz)
                    return type;
            }
            return NONE;
        }

        static Type fromValue(String value) {
            for (Type type : values()) {
                if (type.value.equals(value))
                    return type;
            }
            return NONE;
        }
    }

    /**
     * Pairs the class-derived type string with the Gson JSON of the whole message object.
     */
    private static SocketMessage toSocketMessage(ActionMessage message) {
        SocketMessage msg = new SocketMessage();
        msg.type = Type.fromClass(message.getClass()).value;
        msg.data = JsonConverter.GSON.toJson(message);
        return msg;
    }
}
