package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

public class ActionTable {
}
