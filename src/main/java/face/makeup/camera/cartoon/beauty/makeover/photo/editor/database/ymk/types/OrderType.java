package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types;

public class OrderType {}
