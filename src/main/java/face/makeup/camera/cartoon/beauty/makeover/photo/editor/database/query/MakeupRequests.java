package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.query;

public class MakeupRequests {}
