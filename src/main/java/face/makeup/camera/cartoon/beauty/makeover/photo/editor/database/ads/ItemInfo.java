package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ads;

public class ItemInfo {}
