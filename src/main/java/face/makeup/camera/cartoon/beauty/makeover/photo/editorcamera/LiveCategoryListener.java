package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import java.util.List;

/**
 * Supplies the live camera categories and receives the one selected.
 */
public interface LiveCategoryListener extends face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment.CameraSettings
{
    List<LiveCategoryCtrl.LiveCategory> getCategories();

    void onCategorySelected(LiveCategoryCtrl.LiveCategory category);

    /*
     * State of a video consultation that the panels read. Outside a consultation the local user
     * has the control and nothing is locked, so these defaults hold.
     */
    default boolean isConnected() {
        return false;
    }

    default boolean isController() {
        return true;
    }

    default boolean isRemoteControl() {
        return false;
    }

    default boolean isTeachingMode() {
        return false;
    }

    default boolean isSelectionLocked() {
        return false;
    }

    default boolean isSuspended() {
        return false;
    }

    default boolean isBusy() {
        return false;
    }
}
