package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category;

public class VendorLabel {}
