package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database;

/** Records of the photo library (held by MediaData; no caller reads it yet). */
public class RecordStore {
}
