package face.makeup.camera.cartoon.beauty.makeover.photo.editor.selfie;

public class EffectManager {
}
