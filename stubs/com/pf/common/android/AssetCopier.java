// Stand-in for the maker's common library: the asset helper; copyToFile copies an asset to a file.
package com.pf.common.android;

import android.content.Context;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class AssetCopier {
    private AssetCopier() {
    }

    public static void copyToFile(Context context, String assetPath, File output) throws IOException {
        try (InputStream in = context.getAssets().open(assetPath)) {
            FileUtils.copyInputStreamToFile(in, output);
        }
    }
}
