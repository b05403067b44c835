package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

public class VenusHelper {
}
