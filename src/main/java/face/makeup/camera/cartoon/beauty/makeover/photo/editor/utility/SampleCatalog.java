package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.google.gson.Gson;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The sample photos the photo picker offers when the user has none to try makeup on. They live in
 * the "samples" folder of the working directory, put there from the app's assets ("samples/").
 * Each sample image may have its face data beside it ("name.json", a {@link FaceData} in JSON),
 * so a look can be rendered on it without face detection.
 */
public final class SampleCatalog {
    private static final String TAG = "SampleCatalog";
    private static final String FOLDER = "samples";
    private static final String FEATURED = "sample_featured";
    private static final List<String> IMAGE_EXTENSIONS = Arrays.asList(".jpg", ".jpeg", ".png");

    /** Progress of putting the samples in place. */
    public interface DownloadCallback {
        void onComplete();

        void onError(String message);

        void onProgress(int progress);

        void onCancelled();

        void onTotalCount(int count);
    }

    private static final SettableFuture<Void> INIT = SettableFuture.create();
    private static volatile List<File> samples;

    private SampleCatalog() {
    }

    static File folder() {
        return new File(Globals.getWorkingDirectory(), FOLDER);
    }

    private static boolean isImage(String name) {
        String lower = name.toLowerCase(java.util.Locale.US);
        for (String ext : IMAGE_EXTENSIONS) {
            if (lower.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /** Reads the sample folder; done once, and again after {@link #reset()}. */
    public static synchronized void prepare() {
        File dir = folder();
        List<File> list = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() && isImage(f.getName())) {
                    list.add(f);
                }
            }
        }
        Collections.sort(list, (a, b) -> a.getName().compareTo(b.getName()));
        samples = list;
        INIT.set(null);
    }

    public static synchronized void reset() {
        samples = null;
    }

    private static List<File> samples() {
        List<File> list = samples;
        if (list == null) {
            prepare();
            list = samples;
        }
        return list;
    }

    public static boolean hasSamples() {
        return !samples().isEmpty();
    }

    /** True when the samples are not in place yet. */
    public static boolean isDownloadRequired() {
        return !hasSamples();
    }

    /** Completes once the catalog has been read. */
    public static ListenableFuture<Void> getInitFuture() {
        if (!INIT.isDone()) {
            Globals.execute(SampleCatalog::prepare);
        }
        return INIT;
    }

    /** Puts the samples of the app's assets in the sample folder, then reports to the callback. */
    public static void downloadSamples(DownloadCallback callback) {
        Globals.execute(() -> {
            AssetManager assets = Globals.getAppContext().getAssets();
            String[] names;
            try {
                names = assets.list(FOLDER);
            } catch (IOException e) {
                names = null;
            }
            if (names == null || names.length == 0) {
                callback.onError("no sample photos");
                return;
            }
            File dir = folder();
            if (!dir.exists() && !dir.mkdirs()) {
                callback.onError("cannot create " + dir);
                return;
            }
            callback.onTotalCount(names.length);
            int done = 0;
            for (String name : names) {
                File target = new File(dir, name);
                try (InputStream in = assets.open(FOLDER + "/" + name); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[16 * 1024];
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    Log.e(TAG, "copy " + name, e);
                    target.delete();
                    callback.onError(e.getMessage());
                    return;
                }
                callback.onProgress(++done * 100 / names.length);
            }
            reset();
            prepare();
            callback.onComplete();
        });
    }

    /** The name part of the featured sample, which the picker shows first. */
    public static String getFeaturedSampleName() {
        return FEATURED;
    }

    /** The key (file name without extension) of the sample a look is previewed on. */
    public static String getSampleImageKey() {
        for (File f : samples()) {
            if (f.getName().contains(FEATURED)) {
                return keyOf(f);
            }
        }
        List<File> list = samples();
        return list.isEmpty() ? FEATURED : keyOf(list.get(0));
    }

    private static String keyOf(File f) {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private static File imageOf(String key) {
        for (File f : samples()) {
            if (keyOf(f).equals(key) || f.getName().equals(key)) {
                return f;
            }
        }
        return null;
    }

    /** The sample image of the key as an engine image, or null. */
    public static EngineImage loadSampleImage(String key) {
        File file = imageOf(key);
        if (file == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            return null;
        }
        EngineImage image = new EngineImage(bitmap);
        image.setSourceFileName(file.getPath());
        bitmap.recycle();
        return image;
    }

    /**
     * The face data stored beside the sample, or null when there is none. The scale is applied to
     * the face rectangle; samples are stored upright, so nothing is rotated.
     */
    public static FaceData loadFaceData(String key, float scale, boolean upright) {
        File image = imageOf(key);
        File json = new File(folder(), (image != null ? keyOf(image) : key) + ".json");
        if (!json.isFile()) {
            return null;
        }
        try (Reader reader = new FileReader(json)) {
            FaceData data = new Gson().fromJson(reader, FaceData.class);
            com.cyberlink.youcammakeup.jniproxy.FaceRect rect = data != null ? data.getFaceRect() : null;
            if (rect != null && scale != 1.0f) {
                rect.setLeft(Math.round(rect.getLeft() * scale));
                rect.setTop(Math.round(rect.getTop() * scale));
                rect.setRight(Math.round(rect.getRight() * scale));
                rect.setBottom(Math.round(rect.getBottom() * scale));
            }
            return data;
        } catch (Exception e) {
            Log.e(TAG, "face data of " + key, e);
            return null;
        }
    }

    public static FaceData getFaceData(String key, float scale, boolean upright) {
        return loadFaceData(key, scale, upright);
    }

    /** The MD5 of the file as lower-case hex, or "" when it cannot be read. */
    public static String md5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[16 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : digest.digest()) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
