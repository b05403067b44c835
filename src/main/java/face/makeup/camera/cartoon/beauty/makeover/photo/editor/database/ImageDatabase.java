package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** Ids of images that are not in the photo library. */
public final class ImageDatabase {
    private ImageDatabase() {
    }

    /**
     * Images held only for a while (camera shots, received pictures): they carry negative ids
     * below -1, and further ids may be registered while such an image is open.
     */
    public static final class TemporaryIds {
        private static final Set<Long> IDS = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());

        private TemporaryIds() {
        }

        public static boolean contains(long id) {
            return id < -1L || IDS.contains(id);
        }

        public static void add(long id) {
            IDS.add(id);
        }

        public static void remove(long id) {
            IDS.remove(id);
        }
    }
}
