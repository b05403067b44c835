package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.RequestManager;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.librarypicker.photozoompage.loader.ZoomSettings;

import java.io.InputStream;

/**
 * Loads the small images of the makeup panels (pattern and palette thumbnails, texture, mask and
 * gloss images) from a file path, an asset ("assets://...") or a content URI, and keeps them in a
 * memory cache shared by all screens (about an eighth of the heap).
 */
public class BitmapLoader {
    private static final String TAG = "BitmapLoader";
    private static final String ASSET_PREFIX = "assets://";

    private static final LruCache<String, BitmapDrawable> CACHE =
            new LruCache<String, BitmapDrawable>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String key, BitmapDrawable value) {
                    Bitmap b = value.getBitmap();
                    return b == null ? 1 : b.getByteCount();
                }
            };

    private final Resources resources;
    private boolean cacheEnabled = true;
    private float minScale = 1f;
    private boolean scaleEnabled = true;

    private BitmapLoader(Context context) {
        this.resources = (context != null ? context : Globals.getAppContext()).getResources();
    }

    // ---- factories ----

    public static BitmapLoader from(Activity activity) {
        return new BitmapLoader(activity);
    }

    public static BitmapLoader forActivity(Activity activity) {
        return from(activity);
    }

    public static BitmapLoader getInstance(Activity activity) {
        return from(activity);
    }

    public static BitmapLoader of(Activity activity) {
        return from(activity);
    }

    public static BitmapLoader with(Activity activity) {
        return from(activity);
    }

    public static BitmapLoader with(View view) {
        return new BitmapLoader(view.getContext());
    }

    public static BitmapLoader forView(View view) {
        return with(view);
    }

    public static BitmapLoader fromView(View view) {
        return with(view);
    }

    /** A loader for images that the request manager's screen shows. */
    public static BitmapLoader create(RequestManager requests) {
        return new BitmapLoader(Globals.getAppContext());
    }

    /** Applies the zoom page's options (the smallest scale images are shown at). */
    public void attach(FragmentManager fragmentManager, ZoomSettings.ZoomOptions options) {
        if (options != null) {
            this.minScale = options.getMinScale();
            this.scaleEnabled = options.scaleEnabled;
        }
    }

    public void setCacheEnabled(boolean enabled) {
        this.cacheEnabled = enabled;
    }

    // ---- loading ----

    /** Decodes an image file; null for a null path or when it cannot be decoded. */
    public static Bitmap decodeBitmap(Context context, String path, BitmapFactory.Options options) {
        return face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.BitmapLoader.decodeBitmap(context, path, options);
    }

    private static Bitmap decode(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        try {
            if (path.startsWith(ASSET_PREFIX)) {
                try (InputStream in = Globals.getAppContext().getAssets().open(path.substring(ASSET_PREFIX.length()))) {
                    return BitmapFactory.decodeStream(in);
                }
            }
            if (path.startsWith("content://") || path.startsWith("file://") || path.startsWith("android.resource://")) {
                try (InputStream in = Globals.getAppContext().getContentResolver().openInputStream(android.net.Uri.parse(path))) {
                    return in == null ? null : BitmapFactory.decodeStream(in);
                }
            }
            return BitmapFactory.decodeFile(path);
        } catch (Exception | OutOfMemoryError e) {
            Log.w(TAG, "cannot decode " + path, e);
            return null;
        }
    }

    /** The image at the path as a drawable, from the cache when it is there; null if unreadable. */
    public BitmapDrawable load(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        BitmapDrawable cached = cacheEnabled ? CACHE.get(path) : null;
        if (cached != null && cached.getBitmap() != null && !cached.getBitmap().isRecycled()) {
            return cached;
        }
        Bitmap bitmap = decode(path);
        if (bitmap == null) {
            return null;
        }
        BitmapDrawable drawable = new BitmapDrawable(resources, bitmap);
        if (cacheEnabled) {
            CACHE.put(path, drawable);
        }
        return drawable;
    }

    public BitmapDrawable getDrawable(String path) {
        return load(path);
    }

    public BitmapDrawable getBitmapDrawable(String path) {
        return load(path);
    }

    /** Shows the image at the path in the view; the view is cleared when it cannot be read. */
    public void load(String path, ImageView view) {
        if (view == null) {
            return;
        }
        BitmapDrawable drawable = load(path);
        view.setImageDrawable(drawable);
    }

    public static void load(ImageView view, String path) {
        if (view != null) {
            new BitmapLoader(view.getContext()).load(path, view);
        }
    }

    public static void loadImage(ImageView view, String path) {
        load(view, path);
    }

    public float getMinScale() {
        return minScale;
    }

    public boolean isScaleEnabled() {
        return scaleEnabled;
    }

    /** Drops every cached image. */
    public static void clearCache() {
        CACHE.evictAll();
    }
}
