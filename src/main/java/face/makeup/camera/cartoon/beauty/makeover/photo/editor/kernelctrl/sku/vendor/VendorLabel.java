package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.vendor;

public class VendorLabel {}
