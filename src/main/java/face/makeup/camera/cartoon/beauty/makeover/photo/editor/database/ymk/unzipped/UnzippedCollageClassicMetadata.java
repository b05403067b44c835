package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.unzipped;

public class UnzippedCollageClassicMetadata {}
