package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.model;

public class MeetingInfo {
}
