package face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess;

public class Exporter {}
