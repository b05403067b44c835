package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types;

/** Order of a content list, by the name the server takes. */
public enum OrderType {
    PUBLISH_DATE,
    DOWNLOAD_COUNT
}
