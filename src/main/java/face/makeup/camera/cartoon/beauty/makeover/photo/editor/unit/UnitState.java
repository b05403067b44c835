package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

public class UnitState {
}
