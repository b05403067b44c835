package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

/**
 * A live camera panel that takes part in the camera page's navigation: back presses, a new intent
 * while open, and deleting an item of its list.
 */
public interface LiveCamPanel {
    /** True when the default back may go on: the panel has nothing of its own to close. */
    boolean onBackPressed();

    void onNewIntent();

    void onDeleteItem(int position);
}
