package face.makeup.camera.cartoon.beauty.makeover.photo.editor.core;

public class CadeVenusEngine {
}
