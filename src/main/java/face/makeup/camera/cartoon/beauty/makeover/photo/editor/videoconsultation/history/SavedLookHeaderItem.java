package face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.history;

public class SavedLookHeaderItem {
}
