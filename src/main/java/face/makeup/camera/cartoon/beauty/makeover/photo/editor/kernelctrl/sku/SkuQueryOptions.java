package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

public class SkuQueryOptions {}
