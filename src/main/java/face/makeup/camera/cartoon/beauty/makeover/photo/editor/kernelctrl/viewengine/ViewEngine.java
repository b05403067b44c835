package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.ImageBuffer;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DevelopSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The editor's image cache. Each image id has a source image (the photo as loaded, or as set by
 * the beautifier) and the original image (the photo file). Library photos (id >= 0) are loaded
 * from their file on first use; reserved ids (below zero: camera, compare, temporary) hold only
 * what was put.
 * <p>
 * Images handed out by {@code getImage} are copies the caller owns and releases.
 */
public final class ViewEngine {
    private static final String TAG = "ViewEngine";

    /** Ids of images that are not library photos. */
    public static final class ImageIds {
        public static final long CAMERA = -7L;
        public static final long PRIMARY = -10L;
        public static final long SECONDARY = -11L;
        public static final long CONSULTATION = -12L;
        public static final long TEMPORARY = -20L;

        private ImageIds() {
        }

        public static boolean isReserved(long id) {
            return id < -1L;
        }
    }

    /** Ids whose images replace the editing session's own (its engine state is reset on entry). */
    public static final class SpecialIds {
        private SpecialIds() {
        }

        public static boolean contains(long id) {
            return id == ImageIds.CAMERA || id == ImageIds.CONSULTATION;
        }
    }

    /** Whether an image is in the cache. */
    public static final class Engine {
        public boolean isLoaded(long id) {
            return getInstance().sources.containsKey(id);
        }
    }

    public static final Engine engine = new Engine();

    /** A hair-dye mask of an image: its size and one byte a pixel. */
    public static final class HairDyeMask {
        public static final class Size {
            public final long width;
            public final long height;

            public Size(long width, long height) {
                this.width = width;
                this.height = height;
            }
        }

        public Size size;
        public byte[] data;
    }

    private static final ViewEngine INSTANCE = new ViewEngine();

    public static ViewEngine getInstance() {
        return INSTANCE;
    }

    private final Map<Long, EngineImage> sources = new ConcurrentHashMap<>();
    private final Map<Long, EngineImage> originals = new ConcurrentHashMap<>();
    private final Map<Long, HairDyeMask> hairDyeMasks = new ConcurrentHashMap<>();
    private final Map<Long, Exporter.ExportFormat> exportFormats = new ConcurrentHashMap<>();
    private volatile long currentView = -1L;

    private ViewEngine() {
    }

    public void setCurrentView(long id) {
        currentView = id;
    }

    public long getCurrentView() {
        return currentView;
    }

    // ---- put / remove ----

    /** Stores a copy of the image as the source (and original, if none) of the id. */
    public void putImage(long id, EngineImage image) {
        if (image == null) {
            throw new IllegalArgumentException("image is null");
        }
        EngineImage copy = copyOf(image, 1.0);
        replace(sources, id, copy);
        if (!originals.containsKey(id)) {
            originals.put(id, copyOf(image, 1.0));
        }
    }

    /** Replaces the source image of the id (the rendered result) with a copy of the image. */
    public void setSourceBuffer(long id, EngineImage image) {
        if (image == null || image.getImageBuffer() == null) {
            throw new IllegalArgumentException("source buffer is null");
        }
        ensureLoaded(id);
        replace(sources, id, copyOf(image, 1.0));
    }

    /** Puts back a saved state's image as the source of the id. */
    public void restoreBuffer(long id, EngineImage image) {
        setSourceBuffer(id, image);
    }

    /** Drops the cached images of the id; with keepOriginal the original stays. */
    public void removeImage(long id, boolean keepOriginal) {
        replace(sources, id, null);
        if (!keepOriginal) {
            replace(originals, id, null);
        }
        hairDyeMasks.remove(id);
    }

    public void releaseImage(long id) {
        removeImage(id, false);
    }

    public void clearCache(long id) {
        removeImage(id, false);
        exportFormats.remove(id);
    }

    public void clearImageCache(long id) {
        clearCache(id);
    }

    // ---- get ----

    public EngineImage getImage(long id) {
        return getImage(id, 1.0, null);
    }

    /**
     * A copy of the id's source image scaled by the factor, or null when there is none. When
     * reuse is given it receives the pixels and is returned.
     */
    public EngineImage getImage(long id, double scale, EngineImage reuse) {
        ensureLoaded(id);
        return copyInto(sources.get(id), scale, reuse);
    }

    public EngineImage getSourceBuffer(long id, double scale, EngineImage reuse) {
        return getImage(id, scale, reuse);
    }

    /** A copy of the id's original photo, or null. */
    public EngineImage getOriginalBuffer(long id) {
        ensureLoaded(id);
        return copyInto(originals.get(id), 1.0, null);
    }

    /** A copy of a temporary image (one that has no original). */
    public EngineImage getTemporaryBuffer(long id) {
        return copyInto(sources.get(id), 1.0, null);
    }

    /**
     * The id's image for display with the develop setting applied. The engine applies no develop
     * effect of its own here, so this is the source image.
     */
    public EngineImage renderImage(long id, double scale, DevelopSetting setting, EngineImage reuse) {
        return getImage(id, scale, reuse);
    }

    /** A new image, the source scaled by the factor. */
    public EngineImage resize(EngineImage source, float factor) {
        return copyInto(source, factor, null);
    }

    // ---- hair dye ----

    public HairDyeMask getHairDyeMask(long id) {
        return hairDyeMasks.get(id);
    }

    public void setHairDyeMask(long id, HairDyeMask mask) {
        if (mask == null) {
            hairDyeMasks.remove(id);
        } else {
            hairDyeMasks.put(id, mask);
        }
    }

    // ---- export ----

    /** Remembers the format the id's image is to be exported in. */
    public void prepareExport(long id, Exporter.ExportFormat format) {
        if (format != null) {
            exportFormats.put(id, format);
        }
    }

    public Exporter.ExportFormat getExportFormat(long id) {
        Exporter.ExportFormat format = exportFormats.get(id);
        return format != null ? format : Exporter.ExportFormat.DEFAULT;
    }

    // ---- internals ----

    /** Loads a library photo from its file the first time it is asked for. */
    private void ensureLoaded(long id) {
        if (id < 0 || sources.containsKey(id)) {
            return;
        }
        String path = MediaData.getSettingStore().getImagePath(id);
        if (TextUtils.isEmpty(path) || !new File(path).exists()) {
            return;
        }
        Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            Log.e(TAG, "cannot decode " + path);
            return;
        }
        EngineImage image = new EngineImage(bitmap);
        image.setSourceFileName(path);
        bitmap.recycle();
        EngineImage original = copyOf(image, 1.0);
        if (originals.putIfAbsent(id, original) != null) {
            original.release();
        }
        if (sources.putIfAbsent(id, image) != null) {
            image.release();
        }
    }

    private static void replace(Map<Long, EngineImage> map, long id, EngineImage image) {
        EngineImage old = image == null ? map.remove(id) : map.put(id, image);
        if (old != null && old != image) {
            old.release();
        }
    }

    private static EngineImage copyOf(EngineImage image, double scale) {
        return copyInto(image, scale, null);
    }

    private static EngineImage copyInto(EngineImage source, double scale, EngineImage reuse) {
        if (source == null || source.getImageBuffer() == null) {
            return null;
        }
        EngineImage result = reuse != null ? reuse : new EngineImage();
        if (scale == 1.0) {
            result.createBufferFromImageBuffer(source);
            return result;
        }
        Bitmap full = source.getBitmap();
        if (full == null) {
            return null;
        }
        int w = Math.max(1, (int) Math.round(full.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(full.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(full, w, h, true);
        result.createBufferFromBitmap(scaled);
        if (scaled != full) {
            scaled.recycle();
        }
        full.recycle();
        return result;
    }
}
