package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver;

public class OneOnOneRemindService {
}
