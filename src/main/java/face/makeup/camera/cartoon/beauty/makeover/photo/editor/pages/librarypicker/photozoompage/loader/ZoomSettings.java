package face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photozoompage.loader;

import android.content.Context;

/** Settings of the image zoom view and of the loaders feeding it. */
public final class ZoomSettings {
    private ZoomSettings() {
    }

    /** How images may be scaled: whether scaling is on and the smallest scale allowed. */
    public static class ZoomOptions {
        public boolean scaleEnabled = true;
        private float minScale = 1f;
        private final String cacheName;

        public ZoomOptions(Context context, String cacheName) {
            this.cacheName = cacheName;
        }

        public float getMinScale() {
            return minScale;
        }

        public void setMinScale(float minScale) {
            this.minScale = minScale;
        }

        public String getCacheName() {
            return cacheName;
        }
    }
}
