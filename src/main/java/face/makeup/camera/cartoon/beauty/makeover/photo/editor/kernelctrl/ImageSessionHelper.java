/*
 * Moves engine images between native memory, files and Bitmaps: writeUniqueFile saves one under a
 * random name, loadImage sizes a new image from the file header before loading pixels,
 * createBitmap copies into an ARGB_8888 Bitmap, and loadBitmap chains the last two. Failures come
 * back as "" or null rather than as exceptions.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.ImageCodec;
import com.cyberlink.youcammakeup.jniproxy.ImageInfo;
import com.pf.common.utility.Bitmaps;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;

import java.io.File;
import java.util.UUID;

public class ImageSessionHelper {

    /**
     * Returns the bare file name, not the full path, or "" when src is null.
     */
    public static String writeUniqueFile(EngineImage src, String dir) {
        String fileName = "";
        try {
            if (src != null) {
                fileName = UUID.randomUUID().toString();
                src.getNativeImage().writeToFile(dir + "/" + fileName);
            }
        } catch (Exception ignored) {

        }
        return fileName;
    }

    public static void deleteFileSafely(String filePath) {
        if(!TextUtils.isEmpty(filePath)) {
            File file = new File(filePath);
            if (file.exists() && file.canWrite()) {
                // A failed delete falls back to removal when the JVM exits; missing or
                // non-writable files are left alone.
                if(!file.delete()) {
                    file.deleteOnExit();
                }
            }
        }
    }

    public static EngineImage loadImage(String path, boolean removeFile) {
        EngineImage result = null;
        try {
            if (!TextUtils.isEmpty(path)) {
                ImageInfo imageBuffer = new ImageInfo();
                // The header gives width, height and bytes per pixel; when it can't be read the
                // result stays null.
                boolean bSucceed = ImageCodec.getImageInfo(path, imageBuffer);
                if(bSucceed) {
                    result = new EngineImage();
                    result.create(imageBuffer.getWidth(), imageBuffer.getHeight(), imageBuffer.getBytesPerPixel());
                    result.getNativeImage().load(path);
                }
                // The file is removed whether or not loading worked.
                if(removeFile) {
                    deleteFileSafely(path);
                }
            }
        } catch (Exception ignored) {
            // A half-built image is released before null is returned.
            if (result != null) {
                result.release();
            }
            result = null;
            if (removeFile) {
                deleteFileSafely(path);
            }
        }
        return result;
    }

    public static Bitmap createBitmap(EngineImage src, boolean removeFile) {
        Bitmap result;
        try {
            result = Bitmaps.createBitmap((int) src.getWidth(), (int) src.getHeight() , Bitmap.Config.ARGB_8888);
            src.copyToBitmap(result);
        } catch (Exception e) {
            result = null;
        } finally {
            // The source is released only when asked, even after a failed copy; a null src fails
            // the copy and yields null.
            if(removeFile && src != null) {
                src.release();
            }
        }
        return result;
    }

    public  static Bitmap loadBitmap(String path) {
        // The loaded image is released after copying, and the file is kept.
        return ImageSessionHelper.createBitmap(ImageSessionHelper.loadImage(path, false), true);
    }

}
