package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern;

public class PatternInfoDao {}
