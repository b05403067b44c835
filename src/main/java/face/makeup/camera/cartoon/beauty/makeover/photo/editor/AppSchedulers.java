package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/** Schedulers shared by the app's Rx chains. */
public final class AppSchedulers {
    /** Background work that may block (disk, database). */
    public static final Scheduler BACKGROUND = Schedulers.io();

    private AppSchedulers() {
    }
}
