package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types;

/** Layout of collage templates; NONE asks for every layout. */
public enum CollageLayoutType {
    NONE,
    PORTRAIT,
    LANDSCAPE
}
