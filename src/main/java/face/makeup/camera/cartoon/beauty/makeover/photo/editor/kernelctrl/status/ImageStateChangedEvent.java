package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status;

public class ImageStateChangedEvent {
}
