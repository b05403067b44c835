/*
 * Turns camera preview frames into barcode text with ZXing. The builder collects formats and a
 * scale, and the constructor fixes the reader's hints once. Each decode call crops a centred
 * window of the luminance plane, binarizes it and asks the shared reader for a result.
 * parseFormats maps format names to BarcodeFormat values that the builder can take.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.scanner.barcode.decoder;

import android.support.annotation.Nullable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.pf.common.utility.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

/**
 * Decodes barcodes from camera preview frames (NV21/YUV, luminance plane first) with ZXing.
 */
public final class BarcodeDecoder {
    private final MultiFormatReader reader = new MultiFormatReader();
    private final double scale;

    private BarcodeDecoder(Collection<BarcodeFormat> formats, double scale) {
        final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        // EnumSet.copyOf rejects an empty plain collection, so an empty list is mapped to every
        // format instead. TRY_HARDER asks ZXing to search more thoroughly at some cost in speed.
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats.isEmpty() ? EnumSet.allOf(BarcodeFormat.class) : EnumSet.copyOf(formats));
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
        // A scale outside (0, 1] falls back to the whole frame; for example, both 0 and 1.5 become
        // 1.0.
        this.scale = scale <= 0 || scale > 1 ? 1.0 : scale;
    }

    /**
     * Unknown names are skipped, so an empty result means "all formats".
     */
    public static List<BarcodeFormat> parseFormats(Iterable<String> names) {
        final List<BarcodeFormat> formats = new ArrayList<>();
        if (names == null) {
            return formats;
        }
        for (String name : names) {
            try {
                // Names are trimmed and upper-cased with the US locale, so " qr_code " becomes
                // QR_CODE. A name with no matching constant is logged and skipped.
                formats.add(BarcodeFormat.valueOf(name.trim().toUpperCase(java.util.Locale.US)));
            } catch (IllegalArgumentException e) {
                Log.w("BarcodeDecoder", "unknown barcode format " + name);
            }
        }
        return formats;
    }

    /**
     * The centre area (scale of each side) of the frame is searched. Returns null when no code is
     * found.
     */
    @Nullable
    public synchronized String decode(byte[] yuv, int width, int height) {
        // For a 640x480 frame at scale 0.5, the window is 320x240 with its top-left corner at
        // (160, 120).
        final int w = (int) (width * scale);
        final int h = (int) (height * scale);
        final PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuv, width, height, (width - w) / 2, (height - h) / 2, w, h, false);
        // The method is synchronized because one reader is shared across calls. reset() in finally
        // clears the reader's state after every frame, whether or not a code was found. Any
        // ReaderException, such as no code or a bad checksum, yields null.
        try {
            final Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            return null;
        } finally {
            reader.reset();
        }
    }

    public static final class BarcodeDecoderBuilder {
        private final List<BarcodeFormat> formats = new ArrayList<>();
        private double scale = 1.0;

        /**
         * The formats are copied into the builder's own list. Null just clears that list, which
         * the constructor then treats as all formats.
         */
        public BarcodeDecoderBuilder setFormats(Collection<BarcodeFormat> formats) {
            this.formats.clear();
            if (formats != null) {
                this.formats.addAll(formats);
            }
            return this;
        }

        public BarcodeDecoderBuilder setScale(double scale) {
            this.scale = scale;
            return this;
        }

        public BarcodeDecoder build() {
            return new BarcodeDecoder(formats, scale);
        }
    }
}
