// Stand-in for the maker's common library: "assets://" paths into the application's assets.
package com.pf.common.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pf.common.AppContext;

import java.io.IOException;
import java.io.InputStream;

public final class AssetUtils {
    public static final String ASSET_SCHEME = "assets://";
    private static final String ANDROID_ASSET = "file:///android_asset/";

    private AssetUtils() {
    }

    public static boolean isAssetPath(String path) {
        return path != null && path.startsWith(ASSET_SCHEME);
    }

    public static boolean isAssetsPath(String path) {
        return isAssetPath(path);
    }

    /** The path inside the assets folder. */
    private static String toAssetName(String path) {
        return isAssetPath(path) ? path.substring(ASSET_SCHEME.length()) : path;
    }

    /** A file URI that image loaders read from the assets. */
    public static String getAssetUri(String path) {
        return ANDROID_ASSET + toAssetName(path);
    }

    public static String toAssetUri(String path) {
        return getAssetUri(path);
    }

    public static String assetsToFileScheme(String path) {
        return getAssetUri(path);
    }

    public static InputStream open(String path) throws IOException {
        return AppContext.get().getAssets().open(toAssetName(path));
    }

    /** Decodes an asset or file path; null if it cannot be read. */
    public static Bitmap loadBitmap(String path) {
        if (path == null) {
            return null;
        }
        if (!isAssetPath(path)) {
            return BitmapFactory.decodeFile(path);
        }
        try (InputStream in = open(path)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w("AssetUtils", "loadBitmap " + path, e);
            return null;
        }
    }
}
