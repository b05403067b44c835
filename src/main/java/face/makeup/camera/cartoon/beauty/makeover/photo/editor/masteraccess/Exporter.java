package face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;

import com.android.camera.exif.ExifInterface;
import com.cyberlink.youcammakeup.jniproxy.ImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.ImageCodec;
import com.cyberlink.youcammakeup.jniproxy.ImageEncodeParam;
import com.cyberlink.youcammakeup.jniproxy.UIImageCodecErrorCode;
import com.cyberlink.youcammakeup.jniproxy.UIImageFormat;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Saves edited photos: encodes an image (through the engine stand-in's ImageBuffer and
 * ImageCodec) into a new file of the output folder, adds the file to the MediaStore, and gives the
 * file with its image id and file id.
 */
public class Exporter {
    private static final String TAG = "Exporter";
    private static final String FOLDER_NAME = "MakeupCamera";

    /** EXIF tags every exported photo carries. */
    public static final Map<String, String> exifDefaults;

    static {
        Map<String, String> defaults = new HashMap<>();
        defaults.put("Software", FOLDER_NAME);
        exifDefaults = Collections.unmodifiableMap(defaults);
    }

    private static final ListeningExecutorService executor =
            MoreExecutors.listeningDecorator(Executors.newSingleThreadExecutor());
    private static final ImageCodec codec = new ImageCodec();

    private static volatile Exporter instance;

    /** Encodes the paired bitmap into a new output file (the file, after the MediaStore knows it). */
    public final io.reactivex.functions.Function<Pair<Bitmap, ExportFormat>, File> saveToFile = pair -> export(pair.first, pair.second).get().getFile();

    static {
        codec.setOutputStreamFactory(Exporter::openStream);
    }

    public static Exporter getInstance() {
        if (instance == null) {
            synchronized (Exporter.class) {
                if (instance == null) {
                    instance = new Exporter();
                }
            }
        }
        return instance;
    }

    // ---------------------------------------------------------------- types

    /** The file format and quality of an exported photo. */
    public enum ExportFormat {
        DEFAULT(UIImageFormat.FORMAT_JPEG, 95),
        JPEG_HIGH(UIImageFormat.FORMAT_JPEG, 100),
        PNG(UIImageFormat.FORMAT_PNG, 100);

        public final UIImageFormat format;
        public final int quality;

        ExportFormat(UIImageFormat format, int quality) {
            this.format = format;
            this.quality = quality;
        }

        public String getExtension() {
            return format == UIImageFormat.FORMAT_PNG ? ".png" : ".jpg";
        }

        public String getMimeType() {
            return format == UIImageFormat.FORMAT_PNG ? "image/png" : "image/jpeg";
        }

        ImageEncodeParam toParam(UIImageOrientation orientation) {
            ImageEncodeParam param = new ImageEncodeParam(quality, orientation == null ? UIImageOrientation.ImageRotate0 : orientation);
            param.setFormat(format);
            return param;
        }
    }

    /** Where a photo was taken (written as GPS tags). */
    public static class LocationData {
        public boolean hasLocation;
        public double latitude;
        public double longitude;
    }

    /** An exported photo: its file, and its ids in the MediaStore (-1 when it is not there). */
    public static class ExportResult {
        private final File file;
        private final long imageId;
        private final long fileId;
        private final LocationData location;

        public ExportResult(File file, long imageId, long fileId, LocationData location) {
            this.file = file;
            this.imageId = imageId;
            this.fileId = fileId;
            this.location = location;
        }

        public File getFile() {
            return file;
        }

        public String getPath() {
            return file == null ? "" : file.getPath();
        }

        public long getImageId() {
            return imageId;
        }

        public long getFileId() {
            return fileId;
        }

        public LocationData getLocation() {
            return location;
        }
    }

    /** Why an export failed: a codec error or a Java-side one. */
    public static class Error {
        public enum JavaError {
            None,
            MakeDirs,
            OutOfMemory,
            InvalidBuffer,
            FileNotFound,
            UnsupportExportFormat,
            MediaStore
        }

        private final UIImageCodecErrorCode codecError;
        private final JavaError javaError;

        public Error(UIImageCodecErrorCode codecError) {
            this.codecError = codecError;
            this.javaError = JavaError.None;
        }

        public Error(JavaError javaError) {
            this.codecError = UIImageCodecErrorCode.UIIMGCODEC_NOERROR;
            this.javaError = javaError;
        }

        public UIImageCodecErrorCode getCodecError() {
            return codecError;
        }

        public JavaError getJavaError() {
            return javaError;
        }

        @Override
        public String toString() {
            return javaError != JavaError.None ? "JavaError " + javaError : "CodecError " + codecError;
        }
    }

    /** The exception an export future fails with. */
    public static final class ExportException extends Exception {
        public final Error error;

        ExportException(Error error) {
            super(String.valueOf(error));
            this.error = error;
        }
    }

    public static Exception toException(Error error) {
        return new ExportException(error);
    }

    // ---------------------------------------------------------------- paths

    /**
     * The folder photos are saved in: Pictures/MakeupCamera under the external storage root, where
     * the file provider's photo path (res/xml/file_paths.xml) finds the photos that are shared.
     */
    public static String getOutputFolderPath() {
        return new File(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_PICTURES), FOLDER_NAME).getPath();
    }

    public static boolean outputFolderExists() {
        return new File(getOutputFolderPath()).isDirectory();
    }

    public static boolean isOutputFolderReady() {
        File folder = new File(getOutputFolderPath());
        return folder.isDirectory() && folder.canWrite();
    }

    /** Makes the folder; on failure the future (if any) fails with MakeDirs. */
    public static boolean createOutputFolder(SettableFuture<?> future, File folder) {
        if (folder.isDirectory() || folder.mkdirs()) {
            return true;
        }
        if (future != null) {
            future.setException(toException(new Error(Error.JavaError.MakeDirs)));
        }
        return false;
    }

    public static boolean ensureDir(SettableFuture<?> future, File file) {
        File folder = file.isDirectory() ? file : file.getAbsoluteFile().getParentFile();
        return folder == null || createOutputFolder(future, folder);
    }

    private static String newName(String extension) {
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + extension;
    }

    /** A new (not yet existing) file path in the output folder. */
    public static String newOutputFilePath() {
        return new File(getOutputFolderPath(), newName(ExportFormat.DEFAULT.getExtension())).getPath();
    }

    public static String outputPath() {
        return newOutputFilePath();
    }

    /** The older output naming (same folder, same form). */
    public static String legacyOutputPath() {
        return newOutputFilePath();
    }

    /** A new path in the app's temporary folder. */
    public static String tempPath() {
        File folder = new File(Globals.getAppContext().getCacheDir(), "export");
        folder.mkdirs();
        return new File(folder, newName(ExportFormat.DEFAULT.getExtension())).getPath();
    }

    /** A new path in the cloud album's temporary folder. */
    public static String cloudTempPath() {
        File folder = new File(Globals.getAppContext().getCacheDir(), "cloud_export");
        folder.mkdirs();
        return new File(folder, newName(ExportFormat.DEFAULT.getExtension())).getPath();
    }

    /** A new path in the cloud album's output folder. */
    public static String cloudOutputPath() {
        File folder = new File(DownloadFolderHelper.getRootFolder(), "cloud_album");
        folder.mkdirs();
        return new File(folder, newName(ExportFormat.DEFAULT.getExtension())).getPath();
    }

    /** True when photos are kept only in the app's folders (not the shared output folder). */
    public static boolean isLocalOnly() {
        return !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** The removable storage root, or "" when there is none. */
    public static String getExtSdCardPath() {
        File[] dirs = Globals.getAppContext().getExternalFilesDirs(null);
        for (File dir : dirs) {
            if (dir != null && Environment.isExternalStorageRemovable(dir)) {
                String path = dir.getPath();
                int android = path.indexOf("/Android/");
                return android > 0 ? path.substring(0, android) : path;
            }
        }
        return "";
    }

    public static String getDebugFolder() {
        File folder = new File(DownloadFolderHelper.getRootFolder(), "debug");
        folder.mkdirs();
        return new File(folder, newName(".jpg")).getPath();
    }

    /** Opens a file for the codec to write (making its folder first). */
    public static OutputStream openStream(String path) throws FileNotFoundException {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        return new FileOutputStream(path);
    }

    // ---------------------------------------------------------------- EXIF

    /** A copy of the EXIF data with the default tags added. */
    public static ExifInterface wrapExif(ExifInterface exif) {
        if (exif != null) {
            exif.addDefaultTags(exifDefaults);
        }
        return exif;
    }

    /** No location is read back from EXIF data here: null. */
    public static LocationData exifOf(ExifInterface exif) {
        return null;
    }

    // ---------------------------------------------------------------- MediaStore

    /** Adds the file to the MediaStore; the new row id, or -1. */
    static long insertIntoMediaStore(File file, String mimeType, LocationData location) {
        try {
            ContentResolver resolver = Globals.getAppContext().getContentResolver();
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.Media.TITLE, file.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
            values.put(MediaStore.Images.Media.SIZE, file.length());
            long now = System.currentTimeMillis();
            values.put(MediaStore.Images.Media.DATE_TAKEN, now);
            values.put(MediaStore.Images.Media.DATE_ADDED, now / 1000);
            values.put(MediaStore.Images.Media.DATE_MODIFIED, file.lastModified() / 1000);
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            return uri == null ? -1L : ContentUris.parseId(uri);
        } catch (RuntimeException e) {
            Log.e(TAG, "MediaStore insert failed for " + file, e);
            return -1L;
        }
    }

    /** Removes a deleted file's rows from the MediaStore. */
    public static void removeFromMediaStore(ContentResolver resolver, File file) {
        if (file == null) {
            return;
        }
        try {
            resolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.Media.DATA + " = ?",
                    new String[]{file.getAbsolutePath()});
        } catch (RuntimeException e) {
            Log.e(TAG, "MediaStore delete failed for " + file, e);
        }
    }

    public static void notifyFileDeleted(String path) {
        if (path != null) {
            removeFromMediaStore(Globals.getAppContext().getContentResolver(), new File(path));
        }
    }

    public static void onFileDeleted(String path) {
        notifyFileDeleted(path);
    }

    /** Copies a file (an encoded photo) to its gallery path; true when the copy is complete. */
    public static Boolean copyToGallery(String source, String target, String mimeType) {
        File from = new File(source);
        File to = new File(target);
        if (!ensureDir(null, to)) {
            return false;
        }
        try (InputStream in = new FileInputStream(from); OutputStream out = openStream(target)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return to.length() == from.length();
        } catch (IOException e) {
            Log.e(TAG, "copyToGallery " + source + " -> " + target, e);
            return false;
        }
    }

    // ---------------------------------------------------------------- exporting

    /**
     * Ends an export: a codec error fails it, otherwise the file joins the MediaStore and the
     * result carries its ids. The engine image is released either way.
     */
    public static ListenableFuture<ExportResult> finish(long id, File file, UIImageCodecErrorCode err, EngineImage image,
                                                        UIImageOrientation orientation, LocationData location) {
        if (image != null) {
            image.release();
        }
        if (err != UIImageCodecErrorCode.UIIMGCODEC_NOERROR) {
            file.delete();
            return Futures.immediateFailedFuture(toException(new Error(err)));
        }
        String name = file.getName().toLowerCase(Locale.US);
        long mediaId = insertIntoMediaStore(file, name.endsWith(".png") ? "image/png" : "image/jpeg", location);
        if (mediaId != -1L) {
            // The library mirrors the media store: the new photo is found under its id (to share it).
            MediaData.getBookmarkStore().syncFromMediaStore();
        }
        return Futures.immediateFuture(new ExportResult(file, mediaId, mediaId, location));
    }

    private static ListenableFuture<ExportResult> encode(ImageBuffer buffer, EngineImage owner, UIImageOrientation orientation,
                                                         File file, ExportFormat format) {
        return Futures.transformAsync(executor.submit(() -> {
            try {
                if (!ensureDir(null, file)) {
                    throw toException(new Error(Error.JavaError.MakeDirs));
                }
                if (buffer == null) {
                    throw toException(new Error(Error.JavaError.InvalidBuffer));
                }
                return codec.encode(file.getPath(), buffer, format.toParam(orientation), null);
            } catch (Exception e) {
                if (owner != null) {
                    owner.release();
                }
                throw e;
            }
        }), err -> finish(-1L, file, err, owner, orientation, null), MoreExecutors.directExecutor());
    }

    /** Saves a bitmap as a new photo of the output folder. */
    public static ListenableFuture<ExportResult> export(Bitmap bitmap, ExportFormat format) {
        if (bitmap == null) {
            return Futures.immediateFailedFuture(toException(new Error(Error.JavaError.InvalidBuffer)));
        }
        ExportFormat f = format == null ? ExportFormat.DEFAULT : format;
        ImageBuffer buffer = new ImageBuffer();
        buffer.copyFromBitmap(bitmap);
        File file = new File(getOutputFolderPath(), newName(f.getExtension()));
        return encode(buffer, null, UIImageOrientation.ImageRotate0, file, f);
    }

    /** Saves the engine's image of an id (the edited photo) as a new photo of the output folder. */
    public static ListenableFuture<ExportResult> export(long imageId, Object options, ExportFormat format) {
        EngineImage image = ViewEngine.getInstance().getImage(imageId);
        if (image == null || image.getNativeImage() == null) {
            return Futures.immediateFailedFuture(toException(new Error(Error.JavaError.InvalidBuffer)));
        }
        ExportFormat f = format == null ? ExportFormat.DEFAULT : format;
        return encode(image.getNativeImage(), image, UIImageOrientation.ImageRotate0, new File(getOutputFolderPath(), newName(f.getExtension())), f);
    }

    /** Saves an engine image as a new photo of the output folder. */
    public ListenableFuture<ExportResult> export(UIImageOrientation orientation, EngineImage image, boolean release, ExportFormat format) {
        ExportFormat f = format == null ? ExportFormat.DEFAULT : format;
        return encode(image == null ? null : image.getNativeImage(), release ? image : null, orientation,
                new File(getOutputFolderPath(), newName(f.getExtension())), f);
    }

    /** Saves an engine image into the given file. */
    public ListenableFuture<ExportResult> exportImage(UIImageOrientation orientation, EngineImage image, String path, ExportFormat format) {
        return encode(image == null ? null : image.getNativeImage(), null, orientation, new File(path), format == null ? ExportFormat.DEFAULT : format);
    }

    /** The engine's image of an id, as a task to export. */
    public static ListenableFuture<BeautifierTaskInfo> loadTask(long imageId, Object options) {
        EngineImage image = ViewEngine.getInstance().getImage(imageId);
        if (image == null) {
            return Futures.immediateFailedFuture(toException(new Error(Error.JavaError.InvalidBuffer)));
        }
        BeautifierTaskInfo task = BeautifierTaskInfo.builder().forExport().build();
        task.setResultBuffer(image);
        return Futures.immediateFuture(task);
    }
}
