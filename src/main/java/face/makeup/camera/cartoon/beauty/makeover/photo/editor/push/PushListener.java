package face.makeup.camera.cartoon.beauty.makeover.photo.editor.push;

public class PushListener {
}
