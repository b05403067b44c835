package face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry;

import android.content.Intent;

/**
 * YMK_Looks_Store: where the looks store was opened from. The opener puts the source into the
 * store's intent.
 */
public final class YMKLooksStoreEvent {
    private YMKLooksStoreEvent() {
    }

    public enum Source {
        LIVE_CAME_MORE("livecam_more"),
        ;

        static final String EXTRA_KEY = "YMK_LOOKS_STORE_SOURCE";

        private final String name;

        Source(String name) {
            this.name = name;
        }

        public void putTo(final Intent intent) {
            intent.putExtra(EXTRA_KEY, name);
        }
    }
}
