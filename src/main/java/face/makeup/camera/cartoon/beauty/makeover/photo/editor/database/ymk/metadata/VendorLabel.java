package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.metadata;

public class VendorLabel {}
