package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.makeup.MakeupItemMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.MakeupItemTreeManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import io.reactivex.Single;

import java.util.List;

/**
 * The download page of a category made of sub-categories (looks, eyewear): lists the items of all
 * its sub-categories in the category tree. "KEY_EXTRA_DOWNLOAD_DISPLAY_TYPE" (a
 * MakeupItemTreeManager.DisplayMakeupType ordinal, default All) picks the tree.
 */
public class ExtraDownloadCategoryActivity extends ExtraDownloadActivity {

    @Override
    protected Single<List<MakeupItemMetadata>> loadItems() {
        final MakeupItemTreeManager.DisplayMakeupType type = MakeupItemTreeManager.DisplayMakeupType.values()[
                getIntent().getIntExtra("KEY_EXTRA_DOWNLOAD_DISPLAY_TYPE", MakeupItemTreeManager.DisplayMakeupType.All.ordinal())];
        // The content status and the category's tree are fetched first: the tree is stored with the status it comes with.
        return new NetworkCache.CategoryTask().build()
                .flatMap(status -> new NetworkCache.TreeTask(QuickLaunchPreferenceHelper.BrandPreference.getBrandId(), categoryId, type).build())
                .flatMap(tree -> new NetworkCache.MakeupItemsByTreeTask(MakeupItemTreeManager.INSTANCE.getSubCategories(type, categoryId)).build());
    }
}
