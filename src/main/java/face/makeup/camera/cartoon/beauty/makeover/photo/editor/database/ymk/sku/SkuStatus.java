package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku;

public class SkuStatus {}
