package face.makeup.camera.cartoon.beauty.makeover.photo.editor.session;

public class EffectUtils {}
