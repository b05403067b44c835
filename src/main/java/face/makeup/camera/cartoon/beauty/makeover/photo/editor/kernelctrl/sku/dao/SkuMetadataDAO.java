package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.dao;

public class SkuMetadataDAO {}
