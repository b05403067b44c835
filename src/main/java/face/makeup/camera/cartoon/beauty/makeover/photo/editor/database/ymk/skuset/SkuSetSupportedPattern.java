package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset;

public class SkuSetSupportedPattern {}
