// Stand-in for the maker's common library: bitmap creation, description and saving to files.
package com.pf.common.utility;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class Bitmaps {
    private Bitmaps() {
    }

    /** Writes a bitmap to a file in one format. */
    public static class Encoder {
        public static final Encoder JPEG = new Encoder(Bitmap.CompressFormat.JPEG, 95);
        public static final Encoder PNG = new Encoder(Bitmap.CompressFormat.PNG, 100);

        private final Bitmap.CompressFormat format;
        private final int quality;

        protected Encoder(Bitmap.CompressFormat format, int quality) {
            this.format = format;
            this.quality = quality;
        }

        /** True if the whole bitmap was written. */
        public boolean save(Bitmap bitmap, File file) {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                Log.w("Bitmaps", "cannot create " + parent);
            }
            try (OutputStream out = new FileOutputStream(file)) {
                return bitmap.compress(format, quality, out);
            } catch (IOException e) {
                Log.w("Bitmaps", "save " + file, e);
                return false;
            }
        }

        public boolean write(Bitmap bitmap, File file) {
            return save(bitmap, file);
        }

        public boolean compress(Bitmap bitmap, File file) {
            return save(bitmap, file);
        }
    }

    public static final class Encoders {
        public static final Encoder JPEG = Encoder.JPEG;
        public static final Encoder PNG = Encoder.PNG;

        private Encoders() {
        }
    }

    public static final class Compressor {
        public static final Encoder JPEG = Encoder.JPEG;
        public static final Encoder PNG = Encoder.PNG;

        private Compressor() {
        }
    }

    /** Saves as PNG, keeping transparency. */
    public static final class Saver {
        public static final Encoder DEFAULT = Encoder.PNG;

        private Saver() {
        }
    }

    public static final class Writer {
        public static final Encoder DEFAULT = Encoder.JPEG;

        private Writer() {
        }
    }

    public static boolean isValid(Bitmap bitmap) {
        return bitmap != null && !bitmap.isRecycled() && bitmap.getWidth() > 0 && bitmap.getHeight() > 0;
    }

    public static Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config != null ? config : Bitmap.Config.ARGB_8888);
    }

    public static Bitmap newBitmap(int width, int height, Bitmap.Config config) {
        return createBitmap(width, height, config);
    }

    public static String describe(Bitmap bitmap) {
        if (bitmap == null) {
            return "null";
        }
        return bitmap.isRecycled() ? "recycled" : bitmap.getWidth() + "x" + bitmap.getHeight() + " " + bitmap.getConfig();
    }
}
