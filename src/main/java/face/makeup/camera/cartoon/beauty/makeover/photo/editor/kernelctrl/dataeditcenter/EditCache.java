package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Edit models kept per image while its pages are open (e.g. the share page's before/after). */
public final class EditCache {
    private static final EditCache INSTANCE = new EditCache();

    private final Map<Long, DataEditCenter> edits = new ConcurrentHashMap<>();

    private EditCache() {
    }

    public static EditCache getInstance() {
        return INSTANCE;
    }

    public void put(long imageId, DataEditCenter edit) {
        if (edit == null) {
            edits.remove(imageId);
        } else {
            edits.put(imageId, new DataEditCenter(edit));
        }
    }

    public DataEditCenter get(long imageId) {
        return edits.get(imageId);
    }

    /** Drops what was kept for the image. */
    public void release(long imageId) {
        edits.remove(imageId);
    }
}
