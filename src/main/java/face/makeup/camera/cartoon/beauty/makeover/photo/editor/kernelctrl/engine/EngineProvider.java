package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.engine;

public class EngineProvider {
}
