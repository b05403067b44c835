package face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting;

public class PhotoQuality {}
