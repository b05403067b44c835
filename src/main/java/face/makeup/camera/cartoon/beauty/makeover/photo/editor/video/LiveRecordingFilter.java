package face.makeup.camera.cartoon.beauty.makeover.photo.editor.video;

public class LiveRecordingFilter {
}
