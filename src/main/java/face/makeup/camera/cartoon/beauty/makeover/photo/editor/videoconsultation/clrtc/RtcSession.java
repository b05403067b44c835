package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc;

import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.doserver.DoNetworkCall;
import com.cyberlink.clgpuimage.RenderTarget;
import com.cyberlink.clgpuimage.GpuFrames;
import com.cyberlink.clgpuimage.output.FrameConsumer;
import com.cyberlink.clrtc.Callback;
import com.cyberlink.clrtc.PFRTCHandler;
import com.google.gson.Gson;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The call's media session: the local camera and microphone switches, which side's video fills
 * the main view, the room the call's stream goes to, and the frames the camera hands to it.
 * It runs over the video call library's stand-ins, so no stream leaves the device.
 */
final class RtcSession {
    private static final String TAG = "RtcSession";

    private final View rootView;
    private final PFRTCHandler.Listener listener;
    private final View debugInfoView;
    private final RenderTarget renderTarget = new RenderTarget();
    private final FrameConsumer<GpuFrames.Frame> frameConsumer = this::onFrame;

    private volatile boolean cameraEnabled = true;
    private volatile boolean micEnabled = true;
    private volatile boolean localOnMain = true;
    private volatile boolean ringing;
    private volatile boolean inRoom;
    private volatile boolean cameraStarted;
    private volatile long sentFrames;
    private String rtcToken;
    private String rtcRoom;
    private String callId;
    private String accountToken;
    private boolean isGuest;

    RtcSession(View rootView, PFRTCHandler.Listener listener, View debugInfoView) {
        this.rootView = rootView;
        this.listener = listener;
        this.debugInfoView = debugInfoView;
    }

    /** Gets the session's token and room once, then tells the listener that RTC is ready. */
    void onStart() {
        if (rtcToken != null) {
            return;
        }
        rtcToken = UUID.randomUUID().toString();
        rtcRoom = UUID.randomUUID().toString();
        listener.onRtcReady(rtcToken, rtcRoom);
    }

    void setCallInfo(String callId, String accountToken, boolean isGuest) {
        this.callId = callId;
        this.accountToken = accountToken;
        this.isGuest = isGuest;
    }

    void setDebugInfo(String info) {
        if (debugInfoView instanceof TextView) {
            ((TextView) debugInfoView).setText(info);
        }
        Log.d(TAG, "debug info " + info);
    }

    /** The size of the camera preview, once it is laid out; the screen size before that. */
    Single<Point> measurePreview(CameraCtrl cameraCtrl) {
        return Single.fromCallable(() -> {
            View preview = rootView.findViewById(R.id.cameraGLSurfaceView);
            if (preview != null && preview.getWidth() > 0 && preview.getHeight() > 0) {
                return new Point(preview.getWidth(), preview.getHeight());
            }
            DisplayMetrics metrics = rootView.getResources().getDisplayMetrics();
            return new Point(metrics.widthPixels, metrics.heightPixels);
        });
    }

    /** The stream parameters sent with a create or join request. */
    String buildRtcParams(Point previewSize, DoNetworkCall.ExInfo exInfo) {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("width", previewSize.x);
        params.put("height", previewSize.y);
        params.put("audio", micEnabled);
        params.put("video", cameraEnabled);
        if (exInfo != null) {
            params.put("version", exInfo.getVersion());
            params.put("features", exInfo.getFeatureSet());
        }
        return new Gson().toJson(params);
    }

    /** The other side's features decide the local stream: only a peer that knows makeup gets it. */
    Completable applyExInfo(CameraCtrl cameraCtrl, DoNetworkCall.ExInfo otherSide, DoNetworkCall.ExInfo own) {
        return Completable.fromAction(() -> {
            if (cameraCtrl == null) {
                throw new IllegalStateException("camera controller released");
            }
            Log.d(TAG, "peer ex info " + (otherSide != null ? otherSide.getVersion() + " " + otherSide.getFeatureSet() : "none")
                    + ", own " + (own != null ? own.getVersion() : "none"));
        });
    }

    /** The caller's side: the room of a created call. The ring-back tone runs until answered. */
    void createRoom(DoNetworkCall.CreateCallInfo info) {
        callId = info.getCallId();
        ringing = true;
        enterRoom();
    }

    /** The callee's side: the room of a call that is joined. */
    void joinRoom(DoNetworkCall.PreJoinCallInfo info) {
        enterRoom();
    }

    private void enterRoom() {
        inRoom = true;
        sentFrames = 0;
        listener.onStreamingReady();
    }

    void leaveRoom() {
        inRoom = false;
        ringing = false;
    }

    /** Reconnects the stream after a rejoin. */
    void resetStreaming() {
        sentFrames = 0;
        if (inRoom) {
            listener.onStreamingReady();
        }
    }

    void stopRingtone() {
        ringing = false;
    }

    void startCamera() {
        cameraStarted = true;
    }

    void stopCamera() {
        cameraStarted = false;
    }

    void setMicEnabled(boolean enable, Callback callback) {
        micEnabled = enable;
        callback.onSuccess(Boolean.valueOf(enable));
    }

    void setCameraEnabled(boolean enable, Callback callback) {
        cameraEnabled = enable;
        callback.onSuccess(Boolean.valueOf(enable));
    }

    boolean isMicEnabled() {
        return micEnabled;
    }

    boolean isCameraEnabled() {
        return cameraEnabled;
    }

    boolean isLocalOnMain() {
        return localOnMain;
    }

    void showLocalOnMain() {
        localOnMain = true;
    }

    void showRemoteOnMain() {
        localOnMain = false;
    }

    RenderTarget getRenderTarget() {
        return renderTarget;
    }

    FrameConsumer<GpuFrames.Frame> getFrameConsumer() {
        return frameConsumer;
    }

    /** A camera frame goes to the stream only while in the room with the camera on. */
    private void onFrame(GpuFrames.Frame frame) {
        if (inRoom && cameraStarted && cameraEnabled && frame != null) {
            sentFrames++;
        }
    }

    void release() {
        leaveRoom();
        cameraStarted = false;
        rtcToken = null;
        rtcRoom = null;
    }
}
