package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.favorite;

public class LookInfoDao {}
