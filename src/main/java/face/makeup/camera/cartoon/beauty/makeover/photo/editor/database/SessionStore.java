package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database;

public class SessionStore {}
