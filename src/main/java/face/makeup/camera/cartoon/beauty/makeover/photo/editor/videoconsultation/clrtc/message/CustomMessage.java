package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.message;

public class CustomMessage {
}
