package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

/**
 * The photo editor opened for a photo sent by another app (through
 * LibraryPickerActivityForIntent). It keeps the other screens open when it leaves
 * ("EXTRA_FINISH_ALL_ACTIVITIES" false), and the share page leaves out the offer to edit again.
 */
public class EditViewActivityForIntent extends EditViewActivity {
}
