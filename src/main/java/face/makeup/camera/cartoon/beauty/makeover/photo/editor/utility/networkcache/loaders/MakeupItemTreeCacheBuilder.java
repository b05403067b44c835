package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.loaders;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.MakeupItemTreeManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

/** Loads the makeup item tree of a brand (or of the locale) and display type, with its cache. */
public class MakeupItemTreeCacheBuilder extends NetworkCache.TreeTask {
    public MakeupItemTreeCacheBuilder(String locale, long makeupId, MakeupItemTreeManager.DisplayMakeupType displayMakeupType) {
        super(locale, makeupId, displayMakeupType);
    }
}
