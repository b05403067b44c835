package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.db;

public class SkuMetadataTable {}
