// Stand-in for the maker's common library: opens an application asset.
package com.pf.common.android;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public final class AssetUtils {
    private AssetUtils() {
    }

    public static InputStream open(Context context, String name) throws IOException {
        return context.getAssets().open(name);
    }
}
