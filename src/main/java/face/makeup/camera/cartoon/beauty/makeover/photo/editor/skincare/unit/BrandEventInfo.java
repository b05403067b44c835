package face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit;

public class BrandEventInfo {
}
