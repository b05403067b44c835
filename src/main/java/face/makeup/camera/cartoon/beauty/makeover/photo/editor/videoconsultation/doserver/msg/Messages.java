package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg;

public class Messages {
}
