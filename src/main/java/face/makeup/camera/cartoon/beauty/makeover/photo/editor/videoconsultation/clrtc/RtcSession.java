package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc;

public class RtcSession {
}
