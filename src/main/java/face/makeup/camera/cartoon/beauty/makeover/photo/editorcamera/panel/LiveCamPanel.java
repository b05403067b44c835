package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

/**
 * A live camera panel that takes part in the camera page's navigation: back presses, a new intent
 * while open, and deleting an item of its list.
 */
public interface LiveCamPanel {
    /** True when the panel consumed the back press. */
    boolean onBackPressed();

    void onNewIntent();

    void onDeleteItem(int position);
}
