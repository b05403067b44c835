package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

/**
 * The photo editor opened for a photo sent by another app (through
 * LibraryPickerActivityForIntent, "EXTRA_FINISH_ALL_ACTIVITIES" false). Leaving returns to the
 * sending app ("SENDER_INTENT"), and the share page leaves out the offer to edit again.
 */
public class EditViewActivityForIntent extends EditViewActivity {
}
