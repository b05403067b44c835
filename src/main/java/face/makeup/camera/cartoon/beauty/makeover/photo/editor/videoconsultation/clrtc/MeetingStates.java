/*
 * Models one video call as a chain of states that share an immutable CallInfo. INITIAL and
 * DISPOSED are fixed singletons. BaseState subclasses each start a worker thread and a 20-second
 * timer when built. goNext runs the subclass's beforeGoNext check, tears down the current state,
 * then hands back nextState(). dispose tears down the state and can report leaving the call to the
 * server. updateMedia sends the camera and screen-share flags to the server as a bit mask, which
 * hasFirstStream and hasSecondStream read back.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureUtils;
import com.pf.common.utility.PromisedTask;

import java.util.concurrent.TimeUnit;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility.Logger;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Has no instance state, only nested types, the two shared singleton states and static helpers for
 * the stream mask.
 */
public final class MeetingStates {
    private static final String TAG = "PfMeetingStates";

    /**
     * Immutable call parameters passed from one state to the next. To change a value, copy it
     * through new Builder(info), set the field and build again.
     */
    public static final class CallInfo {
        public final String accountToken;
        public final String callId;
        public final String callToken;
        public final int participantId;
        public final String brandId;
        public final int joinType;
        public final String msgDownloadUrl;
        public final DoNetworkCall.MsgOffset msgOffset;
        public final long userId;
        public final String brandIds;
        public final String stunPwd;
        public final String fingerprint;
        public final String joinToken;
        public final String specificCalleeId;
        public final boolean isGuest;
        public final String hostId;
        public final String baId;
        public final String invitedBaId;
        public final String rtcToken;
        public final String rtcRoom;
        public final int callMode;
        public final int clientType;
        public final long guestId;
        public final boolean transferred;

        /**
         * Copies every builder field one to one, so the builder can be reused or changed
         * afterwards without affecting this instance.
         */
        private CallInfo(final Builder builder) {
            this.accountToken = builder.accountToken;
            this.callId = builder.callId;
            this.callToken = builder.callToken;
            this.participantId = builder.participantId;
            this.brandId = builder.brandId;
            this.joinType = builder.joinType;
            this.msgDownloadUrl = builder.msgDownloadUrl;
            this.msgOffset = builder.msgOffset;
            this.userId = builder.userId;
            this.brandIds = builder.brandIds;
            this.stunPwd = builder.stunPwd;
            this.fingerprint = builder.fingerprint;
            this.joinToken = builder.joinToken;
            this.specificCalleeId = builder.specificCalleeId;
            this.isGuest = builder.isGuest;
            this.hostId = builder.hostId;
            this.baId = builder.baId;
            this.invitedBaId = builder.invitedBaId;
            this.rtcToken = builder.rtcToken;
            this.rtcRoom = builder.rtcRoom;
            this.callMode = builder.callMode;
            this.clientType = builder.clientType;
            this.guestId = builder.guestId;
            this.transferred = builder.transferred;
        }

        // keeps tokens and passwords out of logs
        private static String mask(final String secret) {
            // Null or empty input comes back unchanged, so a log still shows that the field was
            // missing; any other value, whatever its length, prints as three asterisks.
            return TextUtils.isEmpty(secret) ? secret : "***";
        }

        /**
         * accountToken, callToken, stunPwd and joinToken go through mask; the fields declared
         * after isGuest are not rendered.
         */
        @Override
        public String toString() {
            return "accountToken:" + mask(accountToken) + ", callId:" + callId + ", callToken:" + mask(callToken) +
                ", participantId:" + participantId + ", brandId:" + brandId + ", joinType:" + joinType +
                ", msgDownloadUrl:" + msgDownloadUrl + ", msgOffset:" + msgOffset + ",userId:" + userId +
                ",brandIds:" + brandIds + ",stunPwd:" + mask(stunPwd) + ",fingerprint:" + fingerprint + "joinToken:" + mask(joinToken)+
                "specificCalleeId:" + specificCalleeId + "isGuest:" + isGuest;
        }

        /**
         * Every field starts at its Java default (null, 0 or false) unless a setter or the copy
         * constructor sets it.
         */
        public static class Builder {
            private String accountToken;
            private String callId;
            private String callToken;
            private int participantId;
            private String brandId;
            private int joinType;
            private String msgDownloadUrl;
            private DoNetworkCall.MsgOffset msgOffset;
            private long userId;
            private String brandIds;
            private String stunPwd;
            private String fingerprint;

            private String joinToken;
            private String specificCalleeId;
            private boolean isGuest;
            private String hostId;
            private String baId;
            private String invitedBaId;
            private String rtcToken;
            private String rtcRoom;
            private int callMode;
            private int clientType;
            private long guestId;
            private boolean transferred;

            public Builder() {
            }

            /**
             * Seeds the builder from an existing CallInfo, so a state can derive an updated copy,
             * for example new Builder(info).rtcToken(t).build(), while all other fields stay the
             * same.
             */
            public Builder(final CallInfo info) {
                this.accountToken = info.accountToken;
                this.callId = info.callId;
                this.callToken = info.callToken;
                this.participantId = info.participantId;
                this.brandId = info.brandId;
                this.joinType = info.joinType;
                this.msgDownloadUrl = info.msgDownloadUrl;
                this.msgOffset = info.msgOffset;
                this.userId = info.userId;
                this.brandIds = info.brandIds;
                this.stunPwd = info.stunPwd;
                this.fingerprint = info.fingerprint;
                this.joinToken = info.joinToken;
                this.specificCalleeId = info.specificCalleeId;
                this.isGuest = info.isGuest;
                this.hostId = info.hostId;
                this.baId = info.baId;
                this.invitedBaId = info.invitedBaId;
                this.rtcToken = info.rtcToken;
                this.rtcRoom = info.rtcRoom;
                this.callMode = info.callMode;
                this.clientType = info.clientType;
                this.guestId = info.guestId;
                this.transferred = info.transferred;
            }

            public Builder accountToken(final String accountToken) {
                this.accountToken = accountToken;
                return this;
            }

            public Builder callId(final String callId) {
                this.callId = callId;
                return this;
            }

            public Builder callToken(final String callToken) {
                this.callToken = callToken;
                return this;
            }

            public Builder participantId(final int participantId) {
                this.participantId = participantId;
                return this;
            }

            public Builder brandId(final String brandId) {
                this.brandId = brandId;
                return this;
            }

            public Builder joinType(final int joinType) {
                this.joinType = joinType;
                return this;
            }

            public Builder msgDownloadUrl(final String msgDownloadUrl) {
                this.msgDownloadUrl = msgDownloadUrl;
                return this;
            }

            public Builder msgOffset(final DoNetworkCall.MsgOffset msgOffset) {
                this.msgOffset = msgOffset;
                return this;
            }

            public Builder userId(final long userId) {
                this.userId = userId;
                return this;
            }

            public Builder brandIds(final String brandIds) {
                this.brandIds = brandIds;
                return this;
            }

            public Builder stunPwd(final String stunPwd) {
                this.stunPwd = stunPwd;
                return this;
            }

            public Builder fingerprint(final String fingerprint) {
                this.fingerprint = fingerprint;
                return this;
            }

            /**
             * Passing false leaves everything as it is, so callers can chain this without a
             * condition. Passing true blanks callId, callToken and brandId and zeroes
             * participantId. An empty callId or callToken then makes BaseState.sendLeaveCall skip
             * the leave request.
             */
            public Builder clearIdentity(final boolean clearIdentity) {
                if (clearIdentity) {
                    this.callId = "";
                    this.callToken = "";
                    this.brandId = "";
                    this.participantId = 0;
                }
                return this;
            }

            public Builder joinToken(final String joinToken) {
                this.joinToken = joinToken;
                return this;
            }

            public Builder specificCalleeId(final String specificCalleeId) {
                this.specificCalleeId = specificCalleeId;
                return this;
            }

            public Builder guest(final boolean guest) {
                this.isGuest = guest;
                return this;
            }

            public Builder hostId(final String hostId) {
                this.hostId = hostId;
                return this;
            }

            public Builder baId(final String baId) {
                this.baId = baId;
                return this;
            }

            public Builder invitedBaId(final String invitedBaId) {
                this.invitedBaId = invitedBaId;
                return this;
            }

            public Builder rtcToken(final String rtcToken) {
                this.rtcToken = rtcToken;
                return this;
            }

            public Builder rtcRoom(final String rtcRoom) {
                this.rtcRoom = rtcRoom;
                return this;
            }

            public Builder callMode(final int callMode) {
                this.callMode = callMode;
                return this;
            }

            public Builder clientType(final int clientType) {
                this.clientType = clientType;
                return this;
            }

            public Builder guestId(final long guestId) {
                this.guestId = guestId;
                return this;
            }

            /** Marks a call that another advisor took over. */
            public Builder transferred(final boolean transferred) {
                this.transferred = transferred;
                return this;
            }

            /**
             * Package-private, so CallInfo instances can only be created from inside this package.
             */
            CallInfo build() {
                return new CallInfo(this);
            }
        }
    }

    /**
     * One step in a call's lifecycle. goNext and dispose resolve to the state that replaces this
     * one; callers switch to that returned state rather than keep using this one.
     */
    public interface State {
        ListenableFuture<State> goNext();

        ListenableFuture<State> dispose(final boolean leaveCall, final DoNetworkCall.Products items, final String callEndReason);

        /**
         * Resolves to the stream mask that was sent, built from the two flags as buildStreamMask
         * describes.
         */
        ListenableFuture<Integer> updateMedia(final boolean isActive, final boolean isScreenShareActive);

        void onStreamMask(final int streamingMask);

        void onEvent(String event, String data);

        CallInfo getInfo();

        /** The streaming server handed out a (new) token and room for this call. */
        default void handleRtcReady(String rtcToken, String rtcRoom) {
        }

        /**
         * No-op unless a state overrides it, like handleRtcReady.
         */
        default void handleRtcError(int errorCode) {
        }
    }

    /**
     * Placeholder before any call exists. Every future-returning method fails at once with
     * "INITIAL_STATE", and getInfo is null, so nothing can advance or be disposed from here.
     */
    public static final State INITIAL = new State() {
        @Override
        public ListenableFuture<State> goNext() {
            return Futures.<State>immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public ListenableFuture<State> dispose(final boolean leaveCall, final DoNetworkCall.Products items, final String callEndReason) {
            return Futures.<State>immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public ListenableFuture<Integer> updateMedia(final boolean isActive, final boolean isScreenShareActive) {
            return Futures.immediateFailedFuture(new RuntimeException("INITIAL_STATE"));
        }

        @Override
        public void onStreamMask(final int streamingMask) {
        }

        @Override
        public void onEvent(String event, String data) {
        }

        @Override
        public CallInfo getInfo() {
            return null;
        }
    };

    /**
     * Terminal state. goNext and dispose both resolve to DISPOSED itself, so a repeated dispose is
     * harmless, while updateMedia fails because no call is left to update.
     */
    static final State DISPOSED = new State() {
        @Override
        public ListenableFuture<State> goNext() {
            return Futures.<State>immediateFuture(DISPOSED);
        }

        @Override
        public ListenableFuture<State> dispose(final boolean leaveCall, final DoNetworkCall.Products items, final String callEndReason) {
            return Futures.<State>immediateFuture(DISPOSED);
        }

        @Override
        public ListenableFuture<Integer> updateMedia(final boolean isActive, final boolean isScreenShareActive) {
            return Futures.immediateFailedFuture(new RuntimeException("DISPOSED_STATE"));
        }

        @Override
        public void onStreamMask(final int streamingMask) {
        }

        @Override
        public void onEvent(String event, String data) {
        }

        @Override
        public CallInfo getInfo() {
            return null;
        }
    };

    /**
     * Shared lifecycle for the live states. A subclass supplies stateName, beforeGoNext and
     * nextState, and may react to worker-thread messages in onMessage.
     */
    public static abstract class BaseState implements State {
        protected final CallInfo info;
        private final CompositeDisposable disposables = new CompositeDisposable();
        /**
         * Each state gets a fresh timer started in the constructor. Subclasses check isExpired
         * against the 20 000 ms limit.
         */
        protected final StateTimer stateTimer = new StateTimer(TimeUnit.SECONDS.toMillis(20));
        protected final Handler handler;
        /**
         * Owned by this state alone and stopped in cleanup, either when goNext succeeds or on
         * dispose.
         */
        private final HandlerThread workerThread;

        protected BaseState(final CallInfo info) {
            this.info = info;
            // stateName() is abstract and runs here, before any subclass constructor body, so
            // overrides must not rely on subclass fields. info is logged through
            // CallInfo.toString, which masks its secrets.
            Logger.debug(TAG, "[LIFECYCLE]" + stateName() + "constructor: " + info);
            workerThread = new HandlerThread("BaseState_worker");
            workerThread.start();
            // Bound to the worker looper, so onMessage runs off the main thread. Messages posted
            // after cleanup are removed or never delivered.
            handler = new Handler(workerThread.getLooper()) {
                @Override
                public void handleMessage(final Message msg) {
                    Logger.debug(TAG, stateName() + "msg.what: " + msg.what);
                    onMessage(msg);
                }
            };
            stateTimer.start();
        }

        /**
         * Subscriptions added here are disposed in cleanup and in dispose. Once the composite has
         * been disposed, RxJava disposes any later addition straight away.
         */
        protected final void addDisposable(final Disposable disposable) {
            disposables.add(disposable);
        }

        protected final void removeDisposable(final Disposable disposable) {
            disposables.remove(disposable);
        }

        /**
         * final, so every subclass shares this sequence: ask beforeGoNext, then clean up, then
         * build the next state. The callback runs on the main thread, so nextState() is created
         * there too.
         */
        @Override
        public final ListenableFuture<State> goNext() {
            Logger.debug(TAG, "[LIFECYCLE]" + stateName() + "actionBeforeGoNext");
            final SettableFuture<State> future = SettableFuture.create();
            FutureUtils.addCallback(beforeGoNext(), new FutureCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean result) {
                    onBeforeGoNextResult(result);
                }

                public void onBeforeGoNextResult(final Boolean result) {
                    // Both null and false count as a refusal. The future then fails and no cleanup
                    // happens, so this state and its worker thread stay alive.
                    if (result != null && result) {
                        Logger.debug(TAG, "[LIFECYCLE]" + stateName() + "actionBeforeGoNext success");
                        // Cleanup comes before nextState(), so this state's subscriptions and
                        // worker thread are stopped before the next state, which starts its own
                        // thread and timer, is created.
                        cleanup();
                        future.set(nextState());
                    } else {
                        Logger.error(TAG, "[LIFECYCLE]" + stateName() + "actionBeforeGoNext error");
                        future.setException(new RuntimeException("error"));
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    // A failure in beforeGoNext is wrapped rather than passed on as is, and the
                    // state is left untouched, as with a false result.
                    future.setException(new RuntimeException(t));
                }
            }, CallingThread.MAIN);
            return future;
        }

        /**
         * Resolves to DISPOSED at once. The leave request, if any, is sent without waiting, and
         * its result is only logged.
         */
        @Override
        public ListenableFuture<State> dispose(final boolean leaveCall, final DoNetworkCall.Products items, final String callEndReason) {
            Logger.debug(TAG, "[LIFECYCLE]" + stateName() + "dispose");
            // cleanup disposes the same composite again. A second dispose of a CompositeDisposable
            // does nothing, so this ordering does no harm.
            disposables.dispose();
            cleanup();
            if (leaveCall) {
                sendLeaveCall(items, callEndReason);
            }
            return Futures.immediateFuture(DISPOSED);
        }

        /**
         * The server request uses the guest flag, callId, callToken, participantId and userId from
         * info. A TaskError from the request becomes the future's exception.
         */
        @Override
        public ListenableFuture<Integer> updateMedia(final boolean isActive, final boolean isScreenShareActive) {
            if (info != null) {
                Logger.debug(TAG, "[LIFECYCLE]" + stateName() + "updateMedia");
                final SettableFuture<Integer> future = SettableFuture.create();
                // For example isActive=true and isScreenShareActive=false give 1, and both true
                // give 1|4=5.
                final int streamMask = buildStreamMask(isActive, isScreenShareActive);
                DoNetworkCall.updateMedia(info.isGuest, info.callId, info.callToken, info.participantId, info.userId, streamMask).addCallback(new PromisedTask.TaskCallback() {
                    @Override
                    protected void onDone(Object o) {
                        onMediaUpdated((Void) o);
                    }

                    protected void onMediaUpdated(Void result) {
                        Logger.debug(TAG, "[LIFECYCLE]" + stateName() + "updateMedia success, streamMask: " + streamMask);
                        future.set(streamMask);
                    }

                    @Override
                    protected void onError(PromisedTask.TaskError error) {
                        Logger.debug(TAG, "[LIFECYCLE]" + stateName() + "Update Media fail, task error: " + error);
                        future.setException(error);
                    }
                });
                return future;
            }
            // A state built with a null CallInfo cannot update media and fails here without
            // calling the server.
            return Futures.immediateFailedFuture(new RuntimeException("info is null"));
        }

        @Override
        public CallInfo getInfo() {
            return info;
        }

        @Override
        public void onStreamMask(final int streamingMask) {
        }

        @Override
        public void onEvent(String event, String data) {
        }

        protected void onMessage(final Message msg) {
        }

        /**
         * Sent only when there is a call to leave, meaning info is present and both callId and
         * callToken are non-empty. Otherwise it returns silently, which also covers identities
         * blanked by clearIdentity.
         */
        private void sendLeaveCall(DoNetworkCall.Products items, String callEndReason) {
            if (info != null && !TextUtils.isEmpty(info.callId) && !TextUtils.isEmpty(info.callToken)) {
                Logger.debug(TAG, "[LIFECYCLE]" + stateName() + "LeaveCall");
                DoNetworkCall.leaveCall(info.isGuest, info.callId, info.callToken, info.participantId, info.userId, items, callEndReason).addCallback(new PromisedTask.ResultCallback() {
                    @Override
                    protected void onDone(Object o) {
                        onLeaveCallSummary((DoNetworkCall.LeaveCallSummary) o);
                    }

                    protected void onLeaveCallSummary(DoNetworkCall.LeaveCallSummary result) {
                        Logger.debug(TAG, "[LIFECYCLE]" + stateName() + "LeaveCall success: " + info.callId + ", " + CallInfo.mask(info.callToken) + ", " + info.participantId + ", " + info.userId);
                    }

                    @Override
                    protected void onError(final PromisedTask.TaskError err) {
                        Logger.debug(TAG, "[LIFECYCLE]" + stateName() + "LeaveCall fail: " + err);
                    }
                });
            }
        }

        /**
         * Runs at most once on a successful goNext, and again on dispose. Each step can be
         * repeated without effect.
         */
        private void cleanup() {
            disposables.dispose();
            // A null token removes every pending callback and message, including delayed ones.
            handler.removeCallbacksAndMessages(null);
            // quitSafely lets the looper finish messages already due and then stops the thread.
            // The queue has just been emptied, so nothing more reaches onMessage.
            workerThread.quitSafely();
        }

        protected abstract String stateName();

        /**
         * Called on the main thread, and only after beforeGoNext resolved to true and cleanup ran.
         */
        protected abstract State nextState();

        /**
         * Must resolve to true to allow the transition. False, null or a failed future all keep
         * the current state.
         */
        protected abstract ListenableFuture<Boolean> beforeGoNext();
    }

    /**
     * Wall-clock timeout check. A startTime of 0 means the timer was never started and counts as
     * not expired.
     */
    static class StateTimer {
        private final long timeoutMillis;
        private long startTime;

        private StateTimer(final long timeoutMillis) {
            this.timeoutMillis = timeoutMillis;
        }

        void start() {
            this.startTime = System.currentTimeMillis();
        }

        boolean isExpired() {
            if (startTime == 0) {
                return false;
            } else {
                // The comparison is strict. With a 20 000 ms timeout started at T, a check at T+20
                // 000 is not expired, and one at T+20 001 is.
                return System.currentTimeMillis() - startTime > timeoutMillis;
            }
        }
    }

    /**
     * Bit flags combined by OR. CAMERA_ON is bit 0 (value 1) and SHARED_SRC_ON is bit 2 (value 4).
     */
    static final int OFF = 0;
    static final int  CAMERA_ON = 1;
    static final int  SHARED_SRC_ON = 4;

    /**
     * True when the camera bit is set. Mask 5 gives true and mask 4 gives false.
     */
    public static boolean hasFirstStream(final int streamMask) {
        return (streamMask & CAMERA_ON) > 0;
    }

    /**
     * True when the shared-source bit is set. Mask 5 gives true and mask 1 gives false.
     */
    public static boolean hasSecondStream(final int streamMask) {
        return (streamMask & SHARED_SRC_ON) > 0;
    }

    private static int buildStreamMask(final boolean isActive, final boolean isScreenShareActive) {
        int streamMask = OFF;
        if (isActive) {
            streamMask |= CAMERA_ON;
        }

        if (isScreenShareActive) {
            streamMask |= SHARED_SRC_ON;
        }
        return streamMask;
    }
}
