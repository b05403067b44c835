package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;

import java.util.Date;

/** The notices published since a date, one page at a time, with their cache. */
public class NoticeCacheQuery extends NetworkCache.NoticeListTask {
    public NoticeCacheQuery(Date since, int page) {
        super(since, page);
    }

    /** The page the notices are shown on (the query runs the same for every page). */
    public NoticeCacheQuery withActivity(BaseFragmentActivity activity) {
        return this;
    }
}
