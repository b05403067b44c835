package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database;

/** The image files of the photo library on disk (held by MediaData; no caller reads it yet). */
public class FileStore {
}
