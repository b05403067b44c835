// Stand-in for the makeup engine's image codec; decodes and encodes with android.graphics.
package com.cyberlink.youcammakeup.jniproxy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.android.camera.exif.ExifInterface;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageCodec {

    /** Opens the stream each encoded file is written to. */
    public interface OutputStreamFactory {
        OutputStream createOutputStream(String pathName) throws FileNotFoundException;
    }

    private OutputStreamFactory outputStreamFactory = FileOutputStream::new;

    public void setOutputStreamFactory(OutputStreamFactory factory) {
        this.outputStreamFactory = factory;
    }

    static Bitmap decodeFile(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        return BitmapFactory.decodeFile(path, options);
    }

    /** Reads an image file's size without decoding its pixels. */
    public static boolean getImageInfo(String path, ImageInfo info) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return false;
        }
        info.width = options.outWidth;
        info.height = options.outHeight;
        info.bytesPerPixel = 4;
        return true;
    }

    /** Encodes the buffer to the path, turned by the orientation, then writes the EXIF tags when given. */
    public UIImageCodecErrorCode encode(String path, ImageBuffer image, ImageEncodeParam param, ExifInterface exif) {
        Bitmap bitmap = image == null ? null : image.copyToBitmap();
        if (bitmap == null) {
            return UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND;
        }
        int degrees = param.getOrientation() == null ? 0 : param.getOrientation().getDegrees();
        if (degrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        Bitmap.CompressFormat format = param.getFormat() == UIImageFormat.FORMAT_PNG
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        try (OutputStream out = outputStreamFactory.createOutputStream(path)) {
            if (!bitmap.compress(format, param.getQuality(), out)) {
                return UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND;
            }
        } catch (FileNotFoundException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_FILE_NOT_FOUND;
        } catch (IOException e) {
            return UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL;
        } finally {
            bitmap.recycle();
        }
        if (exif != null && format == Bitmap.CompressFormat.JPEG) {
            try {
                exif.writeExif(path);
            } catch (IOException e) {
                return UIImageCodecErrorCode.UIIMGCODEC_DISK_FULL;
            }
        }
        return UIImageCodecErrorCode.UIIMGCODEC_NOERROR;
    }
}
