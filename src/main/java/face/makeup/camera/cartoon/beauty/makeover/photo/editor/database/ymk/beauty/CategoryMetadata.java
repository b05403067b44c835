package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.beauty;

public class CategoryMetadata {}
