package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.model;

public class CategoryMetadata {}
