package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation;

public class CallingPage {
}
