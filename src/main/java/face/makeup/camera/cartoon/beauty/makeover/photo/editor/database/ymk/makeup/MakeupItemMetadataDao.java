package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup;

public class MakeupItemMetadataDao {}
