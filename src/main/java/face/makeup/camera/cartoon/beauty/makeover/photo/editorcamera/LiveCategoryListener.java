package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera;

import java.util.List;

/**
 * Supplies the live camera categories and receives the one selected.
 */
public interface LiveCategoryListener
{
    List<LiveCategoryCtrl.LiveCategory> getCategories();

    void onCategorySelected(LiveCategoryCtrl.LiveCategory category);
}
