package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache;

import android.app.Activity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;

/** The server's content status (what is new), with its cache; notices are read after it. */
public class NoticeCacheBuilder extends NetworkCache.CategoryTask {
    /** The page the status is shown on (the request runs the same for every page). */
    public NoticeCacheBuilder withActivity(BaseFragmentActivity activity) {
        return this;
    }

    public NoticeCacheBuilder with(Activity activity) {
        return this;
    }
}
