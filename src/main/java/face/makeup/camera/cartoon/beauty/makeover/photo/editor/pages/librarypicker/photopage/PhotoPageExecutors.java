package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photopage;

import com.pf.common.concurrent.NamedThreadFactories;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The threads the photo pages load their photo lists on. */
public final class PhotoPageExecutors {
    /** One thread, so list loads run in the order they were asked for. */
    public static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(NamedThreadFactories.create("PHOTO_PAGE"));

    private PhotoPageExecutors() {
    }
}
