package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import android.graphics.Bitmap;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignment;
import com.cyberlink.youcammakeup.jniproxy.FaceModelData;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.FeaturePointGroup;
import com.cyberlink.youcammakeup.jniproxy.FeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.FeatureRegion;
import com.cyberlink.youcammakeup.jniproxy.ImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.SixPointFeature;
import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.cyberlink.youcammakeup.jniproxy.VenusValues;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.core.VenusEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.core.VenusModelManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.AccessorySetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face.FaceDataUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview.AccessoryDrawingCtrl.AccessoryType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The editor's front of the makeup engine: face detection on a photo, the face data copies the
 * editor's states keep, and the accessory images the beautifier draws. The engine itself is the
 * stand-in (it finds the faces on the pixels and renders no effect).
 */
public final class VenusHelper {
    private static final String TAG = "VenusHelper";

    /** The result of detecting the faces of a photo. */
    public interface FaceDetectionCallback {
        void onComplete(List<FaceData> faces);

        void onFailure();
    }

    /** The result of detecting faces and updating the face info of the current photo. */
    public interface FaceListCallback {
        void onComplete(List<FaceData> faces);

        void onCancel();
    }

    /** Finds the faces on an image. */
    public static final class FaceDetector {
        /** The faces the engine finds on the image, each with its face box; none for an empty image. */
        public List<FaceData> detectFaces(EngineImage image, UIImageOrientation orientation) {
            if (image == null || image.getImageBuffer() == null) {
                return Collections.emptyList();
            }
            List<FaceData> faces = new ArrayList<>();
            for (FaceRect box : com.cyberlink.youcammakeup.jniproxy.FaceDetector.detect(image.getImageBuffer())) {
                FaceData face = new FaceData(faces.size());
                face.setFaceRect(box);
                faces.add(face);
            }
            return faces;
        }
    }

    private static final class Holder {
        static final VenusHelper INSTANCE = new VenusHelper();
    }

    private static final FaceDetector FACE_DETECTOR = new FaceDetector();
    private static volatile FaceDataUnit.SessionType sessionType = FaceDataUnit.SessionType.GLOBAL;

    /** Held by whoever uses the engine, so only one render runs at a time. */
    public final Object lock = new Object();

    private final AccessorySetting.Item[] accessories = new AccessorySetting.Item[6];
    private FaceDataUnit.FeatureRegionPair eyebrowEditPoints = new FaceDataUnit.FeatureRegionPair(null, null); // the stand-in engine finds no brow points
    private com.cyberlink.youcammakeup.jniproxy.NativeFeatureData featureData;
    private com.cyberlink.youcammakeup.jniproxy.OverlayInfo overlayInfo;
    private com.cyberlink.youcammakeup.jniproxy.OverlayState overlayState;
    private EngineImage realtimeSource;
    private final Bitmap[] accessoryBitmaps = new Bitmap[6];
    private volatile boolean working;
    private volatile boolean keepHairDyeMask;

    private VenusHelper() {
    }

    public static VenusHelper getInstance() {
        return Holder.INSTANCE;
    }

    /** The engine (with its models set up). */
    public static VenusEngine getVenusProxy() {
        return VenusModelManager.getEngine();
    }

    public static FaceDetector getFaceDetector() {
        return FACE_DETECTOR;
    }

    /** The engine's session cache is dropped (a new photo is edited). */
    public static void resetSession() {
        getVenusProxy().resetCache();
    }

    public static void reset() {
        resetSession();
        getInstance().resetState();
    }

    public static void setSessionType(FaceDataUnit.SessionType type) {
        sessionType = type != null ? type : FaceDataUnit.SessionType.GLOBAL;
    }

    public static FaceDataUnit.SessionType getSessionType() {
        return sessionType;
    }

    // ---- copies of face data ----

    public static FaceModelData copyFaceModelData(FaceModelData data) {
        return data == null ? null : new FaceModelData(data);
    }

    public static FeaturePointGroup copyPointGroup(FeaturePointGroup group) {
        return group == null ? null : new FeaturePointGroup(group);
    }

    public static FeatureRegion copyRegion(FeatureRegion region) {
        return region == null ? null : new FeatureRegion(region);
    }

    static SixPointFeature copySixPointFeature(SixPointFeature feature) {
        return feature == null ? null : new SixPointFeature(feature);
    }

    /** Copies of the faces (rectangle, alignment and features). */
    public static List<FaceData> copyFaces(List<FaceData> faces) {
        List<FaceData> copies = new ArrayList<>();
        if (faces != null) {
            for (FaceData face : faces) {
                copies.add(copyFace(face));
            }
        }
        return copies;
    }

    static FaceData copyFace(FaceData face) {
        if (face == null) {
            return null;
        }
        FaceData copy = new FaceData(face.getIndex());
        copy.setFaceRect(new FaceRect(face.getFaceRect()));
        copy.setAlignment(new FaceAlignment(face.getAlignment()));
        FeaturePoints points = FaceData.fromFeaturePoints(face.getFeaturePoints());
        if (points != null) {
            points.setFirst(copyPointGroup(points.getFirst()));
            points.setSecond(copyPointGroup(points.getSecond()));
        }
        copy.setFeaturePoints(points);
        copy.setFeatureRegions(copyRegion(face.getRegionFirst()), copyRegion(face.getRegionSecond()));
        copy.setSixPointFeatures(copySixPointFeature(face.getLeftSixPointFeature()), copySixPointFeature(face.getRightSixPointFeature()));
        copy.setFaceAngleAndScale(face.getFaceAngle(), face.getFaceScale());
        return copy;
    }

    /** The index of the largest face, or -1 for none. */
    public static int findMainFaceIndex(List<FaceData> faces) {
        int best = -1;
        long bestArea = -1;
        if (faces != null) {
            for (int i = 0; i < faces.size(); i++) {
                FaceRect r = faces.get(i).getFaceRect();
                long area = (long) (r.getRight() - r.getLeft()) * (r.getBottom() - r.getTop());
                if (area > bestArea) {
                    bestArea = area;
                    best = i;
                }
            }
        }
        return best;
    }

    /**
     * The faces in the upright image's coordinates. The detector reports faces on the image as it
     * is stored; for a rotated image the face boxes are turned with it.
     */
    public static List<FaceData> convertFaces(long width, long height, List<FaceData> faces, UIImageOrientation orientation) {
        List<FaceData> result = copyFaces(faces);
        if (orientation == null || orientation == UIImageOrientation.ImageRotate0) {
            return result;
        }
        int degrees = ((orientation.getDegrees() % 360) + 360) % 360;
        int w = (int) width;
        int h = (int) height;
        for (FaceData face : result) {
            FaceRect r = face.getFaceRect();
            FaceRect t = new FaceRect();
            if (degrees == 90) {
                t.setLeft(h - r.getBottom());
                t.setTop(r.getLeft());
                t.setRight(h - r.getTop());
                t.setBottom(r.getRight());
            } else if (degrees == 180) {
                t.setLeft(w - r.getRight());
                t.setTop(h - r.getBottom());
                t.setRight(w - r.getLeft());
                t.setBottom(h - r.getTop());
            } else if (degrees == 270) {
                t.setLeft(r.getTop());
                t.setTop(w - r.getRight());
                t.setRight(r.getBottom());
                t.setBottom(w - r.getLeft());
            } else {
                t = r;
            }
            face.setFaceRect(t);
        }
        return result;
    }

    // ---- values of an edit ----

    /** The engine values of an edit (the stand-in engine keeps none). */
    public static VenusValues toVenusValues(DataEditCenter center) {
        return new VenusValues();
    }

    /** The edit with the engine values applied at the level; the stand-in engine changes nothing. */
    public static DataEditCenter withVenusValues(DataEditCenter center, VenusValues values) {
        return new DataEditCenter(center);
    }

    /** The photo buffer the edit renders on: the current image of the view engine. */
    public static ImageBuffer getImageBuffer(DataEditCenter center) {
        EngineImage image = face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine.getInstance()
                .getImage(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager.getInstance().getImageId());
        return image != null ? image.toImageBuffer() : null;
    }

    // ---- detection ----

    /** Detects the faces of the image off the main thread; the callback runs on the main thread. */
    public void detectFaces(final EngineImage image, final UIImageOrientation orientation, final FaceDetectionCallback callback) {
        working = true;
        Globals.execute(() -> {
            List<FaceData> faces;
            try {
                faces = FACE_DETECTOR.detectFaces(image, orientation);
            } catch (Throwable t) {
                Log.e(TAG, "detectFaces", t);
                faces = null;
            }
            final List<FaceData> result = faces;
            Globals.runOnUiThread(() -> {
                working = false;
                if (callback == null) {
                    return;
                }
                if (result == null) {
                    callback.onFailure();
                } else {
                    callback.onComplete(new ArrayList<>(result));
                }
            });
        });
    }

    public boolean isWorking() {
        return working;
    }

    /** True once the engine can take work; the stand-in engine is ready at once. */
    public boolean isEngineReady(long waitMillis) {
        return getVenusProxy() != null;
    }

    public void init(boolean force) {
        getVenusProxy();
    }

    public void release() {
        resetState();
    }

    public void resetState() {
        for (int i = 0; i < accessories.length; i++) {
            accessories[i] = null;
            accessoryBitmaps[i] = null;
        }
        accessoryModels.clear();
        working = false;
    }

    public void resetCache() {
        getVenusProxy().resetCache();
    }

    public void setKeepHairDyeMask(boolean keep) {
        keepHairDyeMask = keep;
    }

    public boolean isKeepHairDyeMask() {
        return keepHairDyeMask;
    }

    // ---- state the beautifier hands back after a render ----

    /** The eyebrow edit points of the last render, or null. */
    public FaceDataUnit.FeatureRegionPair getEyebrowEditPoints() {
        return eyebrowEditPoints;
    }

    public void setEyebrowEditPoints(FaceDataUnit.FeatureRegionPair points) {
        eyebrowEditPoints = points;
    }

    public void setFeatureData(com.cyberlink.youcammakeup.jniproxy.NativeFeatureData featureData) {
        this.featureData = featureData;
    }

    public com.cyberlink.youcammakeup.jniproxy.NativeFeatureData getFeatureData() {
        return featureData;
    }

    public void setOverlayInfo(com.cyberlink.youcammakeup.jniproxy.OverlayInfo overlayInfo) {
        this.overlayInfo = overlayInfo;
    }

    public void setOverlayState(com.cyberlink.youcammakeup.jniproxy.OverlayState overlayState) {
        this.overlayState = overlayState;
    }

    /** Keeps a copy of the image the real-time effect (preview) starts from. */
    public void prepareRealtimeEffect(EngineImage source, boolean keep) {
        synchronized (lock) {
            if (realtimeSource != null) {
                realtimeSource.release();
            }
            realtimeSource = null;
            if (source != null) {
                realtimeSource = new EngineImage();
                realtimeSource.createBufferFromImageBuffer(source);
            }
        }
    }

    /** Scales the real-time effect's source to the size. */
    public void resizeRealtimeEffect(int width, int height) {
        synchronized (lock) {
            if (realtimeSource == null || realtimeSource.getWidth() == 0) {
                return;
            }
            float factor = width / (float) realtimeSource.getWidth();
            EngineImage resized = face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine.getInstance().resize(realtimeSource, factor);
            realtimeSource.release();
            realtimeSource = resized;
        }
    }

    // ---- wig ----

    private volatile Object warpResult;

    /** The wig's warp of the last render, or null. */
    public Object getWarpResult() {
        return warpResult;
    }

    public void setWarpResult(Object warpResult) {
        this.warpResult = warpResult;
    }

    public void clearWig() {
        warpResult = null;
    }

    public void resetWig() {
        warpResult = null;
    }

    /** The wig is drawn again with the next render. */
    public void refreshWig() {
        BeautifierManager.getInstance().requestRefresh();
    }

    /** Puts the real-time effect's source back (after an export used the engine). */
    public io.reactivex.Completable restoreRealtimeEffect() {
        return io.reactivex.Completable.fromAction(() -> {
            synchronized (lock) {
                working = false;
            }
        });
    }

    // ---- accessory models (where the engine placed each accessory) ----

    /** The accessory of each render slot (AccessorySetting: eye wear, hair band, necklace, the paired earrings, hat). */
    private static final AccessoryType[] SLOT_TYPES = {AccessoryType.EYE_WEAR, AccessoryType.HAIR_BAND,
            AccessoryType.NECKLACE, AccessoryType.LEFT_EARRING, AccessoryType.RIGHT_EARRING, AccessoryType.HAT};
    private static final int FIRST = 0;
    private static final int SECOND = 1;
    private static final int THIRD = 2;
    private static final int LEFT = 3;
    private static final int RIGHT = 4;
    private static final int SIXTH = 5;

    private final Map<AccessoryType, AccessoryDrawingCtrl.DrawInfo> accessoryModels =
            Collections.synchronizedMap(new EnumMap<AccessoryType, AccessoryDrawingCtrl.DrawInfo>(AccessoryType.class));

    /**
     * Loads the accessories of the mode (none for a mode that is not an accessory): one not placed
     * yet is put on the current face; one already placed stays where it is.
     */
    public void loadAccessory(BeautyMode mode) {
        for (AccessoryType type : AccessoryDrawingCtrl.getAccessoryTypes(mode)) {
            if (!accessoryModels.containsKey(type)) {
                accessoryModels.put(type, placeOnFace(type, FaceDataUnit.getCurrentUiFace().getFaceRect()));
            }
        }
    }

    /**
     * Where the accessory sits on the face: its place in the face box, as fractions of the photo
     * (of the whole photo when the box or the photo's size is unknown).
     */
    private static AccessoryDrawingCtrl.DrawInfo placeOnFace(AccessoryType type, FaceRect face) {
        AccessoryDrawingCtrl.DrawInfo placed = new AccessoryDrawingCtrl.DrawInfo();
        placed.reset(type);
        ImageStateInfo image = StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId());
        if (image != null && image.imageWidth > 0 && image.imageHeight > 0 && FaceDataUnit.isValidFaceBox(face)) {
            placed.centerX = (face.getLeft() + placed.centerX * (face.getRight() - face.getLeft())) / image.imageWidth;
            placed.centerY = (face.getTop() + placed.centerY * (face.getBottom() - face.getTop())) / image.imageHeight;
        }
        return placed;
    }

    /** The placement of the accessory type, or null when it was not placed. */
    public AccessoryDrawingCtrl.DrawInfo getAccessoryModel(AccessoryType type) {
        return accessoryModels.get(type);
    }

    public AccessoryDrawingCtrl.DrawInfo getEyewearModel() {
        return getAccessoryModel(AccessoryType.EYE_WEAR);
    }

    public AccessoryDrawingCtrl.DrawInfo getEyeWearModel() {
        return getEyewearModel();
    }

    public AccessoryDrawingCtrl.DrawInfo getHairbandModel() {
        return getAccessoryModel(AccessoryType.HAIR_BAND);
    }

    public AccessoryDrawingCtrl.DrawInfo getHairBandModel() {
        return getHairbandModel();
    }

    public AccessoryDrawingCtrl.DrawInfo getNecklaceModel() {
        return getAccessoryModel(AccessoryType.NECKLACE);
    }

    public AccessoryDrawingCtrl.DrawInfo getHatModel() {
        return getAccessoryModel(AccessoryType.HAT);
    }

    public AccessoryDrawingCtrl.DrawInfo getLeftEarringModel() {
        return getAccessoryModel(AccessoryType.LEFT_EARRING);
    }

    public AccessoryDrawingCtrl.DrawInfo getRightEarringModel() {
        return getAccessoryModel(AccessoryType.RIGHT_EARRING);
    }

    /** True once the accessory type was placed on the face. */
    public boolean isAccessoryApplied(AccessoryType type) {
        return accessoryModels.containsKey(type);
    }

    // ---- accessories ----

    /**
     * Places the accessory where its transform says, or on the face when it has none, keeps that
     * placement as the accessory's model and its image for drawing.
     */
    private void apply(int slot, AccessorySetting.Item item, FaceRect faceRect, FaceAlignment alignment) {
        if (item == null) {
            clear(slot);
            return;
        }
        if (item.transform == null) {
            AccessoryDrawingCtrl.DrawInfo placed = placeOnFace(SLOT_TYPES[slot],
                    FaceDataUnit.isValidFaceBox(faceRect) ? faceRect : FaceDataUnit.getCurrentUiFace().getFaceRect());
            item.transform = new AccessorySetting.Transform(placed.centerX, placed.centerY, placed.scale, placed.rotation);
        }
        AccessoryDrawingCtrl.DrawInfo model = new AccessoryDrawingCtrl.DrawInfo();
        model.centerX = item.transform.getCenterX();
        model.centerY = item.transform.getCenterY();
        model.scale = item.transform.getScale();
        model.rotation = item.transform.getRotation();
        accessoryModels.put(SLOT_TYPES[slot], model);
        accessories[slot] = item;
        accessoryBitmaps[slot] = item.imagePath != null ? android.graphics.BitmapFactory.decodeFile(item.imagePath) : null;
    }

    private void clear(int slot) {
        accessories[slot] = null;
        accessoryBitmaps[slot] = null;
        accessoryModels.remove(SLOT_TYPES[slot]);
    }

    public void applyFirstAccessory(AccessorySetting.Item item, FaceRect faceRect, FaceAlignment alignment) {
        apply(FIRST, item, faceRect, alignment);
    }

    public void applySecondAccessory(AccessorySetting.Item item, FaceRect faceRect, FaceAlignment alignment) {
        apply(SECOND, item, faceRect, alignment);
    }

    public void applyThirdAccessory(AccessorySetting.Item item, FaceRect faceRect, FaceAlignment alignment) {
        apply(THIRD, item, faceRect, alignment);
    }

    public void applySixthAccessory(AccessorySetting.Item item, FaceRect faceRect, FaceAlignment alignment) {
        apply(SIXTH, item, faceRect, alignment);
    }

    public void applyPairedAccessories(AccessorySetting.Item left, AccessorySetting.Item right, FaceRect faceRect, FaceAlignment alignment) {
        apply(LEFT, left, faceRect, alignment);
        apply(RIGHT, right, faceRect, alignment);
    }

    public void clearFirstAccessory() {
        clear(FIRST);
    }

    public void clearSecondAccessory() {
        clear(SECOND);
    }

    public void clearThirdAccessory() {
        clear(THIRD);
    }

    public void clearSixthAccessory() {
        clear(SIXTH);
    }

    public void clearLeftPairedAccessory() {
        clear(LEFT);
    }

    public void clearRightPairedAccessory() {
        clear(RIGHT);
    }

    public Bitmap getFirstAccessoryBitmap() {
        return accessoryBitmaps[FIRST];
    }

    public Bitmap getSecondAccessoryBitmap() {
        return accessoryBitmaps[SECOND];
    }

    public Bitmap getThirdAccessoryBitmap() {
        return accessoryBitmaps[THIRD];
    }

    public Bitmap getSixthAccessoryBitmap() {
        return accessoryBitmaps[SIXTH];
    }

    public Bitmap getLeftPairedAccessoryBitmap() {
        return accessoryBitmaps[LEFT];
    }

    public Bitmap getRightPairedAccessoryBitmap() {
        return accessoryBitmaps[RIGHT];
    }

    // ---- analysis and recommendations (the stand-in engine has no models for these) ----

    private volatile com.pf.ymk.model.YMKPrimitiveData.Palette enginePalette;

    /** The engine values found on the image for the strength; the stand-in engine finds none. */
    public VenusValues analyzeImage(ImageBuffer image, int strength) {
        return new VenusValues();
    }

    /** The edit with the analysed values applied. */
    public static DataEditCenter applyAnalysisResult(DataEditCenter center, VenusValues values) {
        return withVenusValues(center, values);
    }

    /** The look's values recomputed for the level. */
    public VenusValues computeValues(VenusValues values, int level) {
        return values != null ? values : new VenusValues();
    }

    /** Renders the task on the current image; the stand-in engine draws nothing, so the task is handed back. */
    public io.reactivex.Single<BeautifierTaskInfo> runTask(final BeautifierTaskInfo info, final boolean faceDetect) {
        return io.reactivex.Single.fromCallable(() -> {
            synchronized (lock) {
                return info;
            }
        });
    }

    /** Applies the default look to the current photo; true when it was applied. */
    public io.reactivex.Single<Boolean> applyDefault(final com.pf.common.utility.progress.BusyIndicatorHandle busyIndicator, final boolean faceDetect) {
        return io.reactivex.Single.fromCallable(() -> {
            synchronized (lock) {
                return getVenusProxy() != null;
            }
        });
    }

    /** Finds the hair of the current photo; the stand-in engine keeps an empty hair mask. True while the page is alive. */
    public io.reactivex.Single<Boolean> detectHair(final com.pf.common.utility.ActivityGuard guard, final boolean keepMask) {
        return io.reactivex.Single.fromCallable(() -> {
            keepHairDyeMask = keepMask;
            return guard == null || guard.pass();
        });
    }

    /** Waits for the render running on the engine; true once the engine is free. */
    public io.reactivex.Single<Boolean> flushPendingTasks() {
        return io.reactivex.Single.fromCallable(() -> {
            synchronized (lock) {
                return !working;
            }
        });
    }

    /**
     * Finds the hair of the current photo for hair dye with the mask params; the stand-in engine
     * keeps an empty hair mask. True while the page is alive.
     */
    public io.reactivex.Single<Boolean> detectHairDyeMask(final com.pf.common.utility.ActivityUtils.Checker checker, final Object params) {
        return io.reactivex.Single.fromCallable(() -> {
            synchronized (lock) {
                return checker == null || checker.pass();
            }
        });
    }

    /** Lays the hair dye mask over the task's render; the stand-in engine draws nothing, so the task is handed back. */
    public io.reactivex.Single<BeautifierTaskInfo> applyHairDyeMask(final BeautifierTaskInfo info, final Object params) {
        return io.reactivex.Single.fromCallable(() -> {
            synchronized (lock) {
                return info;
            }
        });
    }

    /** Keeps the fine-tune brush strokes on the hair mask, then runs the brush handler's callback. */
    public io.reactivex.Single<Boolean> applyHairDyeBrush() {
        return io.reactivex.Single.fromCallable(() -> {
            boolean applied;
            synchronized (lock) {
                applied = getVenusProxy().applyHairDyeBrush();
            }
            HairDyeBrushHandler.getInstance().onBrushApplied();
            return applied;
        });
    }

    /** Drops the fine-tune brush strokes. */
    public io.reactivex.Single<Boolean> cancelHairDyeBrush() {
        return io.reactivex.Single.fromCallable(() -> {
            synchronized (lock) {
                return getVenusProxy().cancelHairDyeBrush();
            }
        });
    }

    /** The palette the engine renders hair dye and colour effects with. */
    public void updatePalette(com.pf.ymk.model.YMKPrimitiveData.Palette palette) {
        enginePalette = palette;
    }

    public com.pf.ymk.model.YMKPrimitiveData.Palette getEnginePalette() {
        return enginePalette;
    }

    /** Makes the swatch thumbnail of each hair dye colour that has none yet. */
    public io.reactivex.Completable prepareHairDyeThumbnails(final List<com.pf.ymk.model.YMKPrimitiveData.ColorEntry> colors) {
        return io.reactivex.Completable.fromAction(() -> {
            for (com.pf.ymk.model.YMKPrimitiveData.ColorEntry color : colors) {
                if (!HairDyeCache.getThumbnailPath(color.getColorCode(), color.getColorVariant()).isEmpty()) {
                    continue;
                }
                Bitmap swatch = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                swatch.eraseColor(0xFF000000 | color.getColor());
                try (java.io.FileOutputStream out = new java.io.FileOutputStream(HairDyeCache.colorThumbPath(color.getColorCode(), color.getColorVariant()))) {
                    swatch.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    swatch.recycle();
                }
            }
        });
    }

    /** Makes the swatch thumbnails of the colours of these hair dye palettes; the ids are handed back. */
    public io.reactivex.Single<List<String>> preloadHairDyePalettes(final List<String> paletteIds) {
        return io.reactivex.Single.fromCallable(() -> {
            List<com.pf.ymk.model.YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();
            for (String paletteId : paletteIds) {
                com.pf.ymk.model.YMKPrimitiveData.Palette palette = face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter.getPalette(paletteId);
                if (palette instanceof com.pf.ymk.model.YMKPrimitiveData.PaletteData) {
                    colors.addAll(face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter.<com.pf.ymk.model.YMKPrimitiveData.ColorEntry>getColors((com.pf.ymk.model.YMKPrimitiveData.PaletteData) palette));
                }
            }
            prepareHairDyeThumbnails(colors).blockingAwait();
            return new ArrayList<>(paletteIds);
        });
    }

    /** Makes the swatch thumbnails of these hair dye colours; the colours are handed back. */
    public io.reactivex.Single<List<com.pf.ymk.model.YMKPrimitiveData.ColorEntry>> preloadHairDyeColors(final Iterable<com.pf.ymk.model.YMKPrimitiveData.ColorEntry> colorEntries) {
        return io.reactivex.Single.fromCallable(() -> {
            List<com.pf.ymk.model.YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();
            for (com.pf.ymk.model.YMKPrimitiveData.ColorEntry color : colorEntries) {
                colors.add(color);
            }
            prepareHairDyeThumbnails(colors).blockingAwait();
            return colors;
        });
    }

    /** Readies the hair dye sets of the SKUs for the engine; the guids are handed back. */
    public io.reactivex.Single<List<String>> prepareSkuSets(final List<String> skuGuids) {
        return io.reactivex.Single.fromCallable(() -> new ArrayList<>(skuGuids));
    }

    /** One intensity per colour of the palette, for the mask. */
    public com.cyberlink.youcammakeup.jniproxy.PaletteInfo getPaletteInfo(com.pf.ymk.model.YMKPrimitiveData.Mask mask,
                                                                         List<com.pf.ymk.model.YMKPrimitiveData.ColorEntry> colors) {
        com.cyberlink.youcammakeup.jniproxy.PaletteInfo info = new com.cyberlink.youcammakeup.jniproxy.PaletteInfo();
        if (colors != null) {
            for (com.pf.ymk.model.YMKPrimitiveData.ColorEntry color : colors) {
                info.getIntensities().add(color.getIntensity());
            }
        }
        return info;
    }

    /** The foundation to suggest (index into the colours), or -1 for none; without a skin model the first. */
    public int recommendFoundation(List<? extends com.pf.ymk.model.YMKPrimitiveData.ColorEntry> colors) {
        return colors == null || colors.isEmpty() ? -1 : 0;
    }

    /** The contour candidates to suggest (indexes), colorCount at most; without a face model the first ones. */
    public List<Integer> recommendContourColors(int candidateCount, int colorCount,
                                                List<? extends com.pf.ymk.model.YMKPrimitiveData.ColorEntry> colors, List<Integer> layers) {
        if (candidateCount <= 0 || colorCount <= 0) {
            throw new IllegalArgumentException("no contour candidates: " + candidateCount + ", colors: " + colorCount);
        }
        List<Integer> result = new ArrayList<>();
        for (int i = 0; i < Math.min(candidateCount, colorCount); i++) {
            result.add(i);
        }
        return result;
    }

    /**
     * The rows whose colours must be recoloured for the face; rows * types colours are expected.
     * The stand-in engine keeps every row as it is.
     */
    public List<Integer> findRecolorPositions(int rows, int typeCount, List<com.pf.ymk.model.YMKPrimitiveData.ColorEntry> colors, List<Integer> types) {
        if (rows <= 0 || typeCount <= 0 || colors == null || colors.size() != rows * typeCount) {
            throw new IllegalArgumentException("rows: " + rows + ", types: " + typeCount + ", colors: " + (colors == null ? 0 : colors.size()));
        }
        return new ArrayList<>();
    }

    /**
     * Scores the skin inside the face box from the brightness of its pixels: even skin scores high.
     * False when the input is not usable.
     */
    public boolean analyzeSkin(int[] pixels, int width, int height, int stride, android.graphics.Rect face, boolean debug,
                               com.pf.makeupcam.camera.SkinCare.SkinAnalysisReport report,
                               com.cyberlink.youcammakeup.jniproxy.FaceAlignData alignData) {
        if (pixels == null || width <= 0 || height <= 0 || pixels.length < width * height || report == null) {
            return false;
        }
        android.graphics.Rect box = face != null ? new android.graphics.Rect(face) : new android.graphics.Rect(0, 0, width, height);
        if (!box.intersect(0, 0, width, height) || box.isEmpty()) {
            return false;
        }
        double sum = 0;
        double sumSq = 0;
        int dark = 0;
        int n = 0;
        for (int y = box.top; y < box.bottom; y++) {
            for (int x = box.left; x < box.right; x++) {
                int c = pixels[y * width + x];
                double l = 0.299 * ((c >> 16) & 0xFF) + 0.587 * ((c >> 8) & 0xFF) + 0.114 * (c & 0xFF);
                sum += l;
                sumSq += l * l;
                n++;
            }
        }
        double mean = sum / n;
        double sd = Math.sqrt(Math.max(0, sumSq / n - mean * mean));
        for (int y = box.top; y < box.bottom; y++) {
            for (int x = box.left; x < box.right; x++) {
                int c = pixels[y * width + x];
                double l = 0.299 * ((c >> 16) & 0xFF) + 0.587 * ((c >> 8) & 0xFF) + 0.114 * (c & 0xFF);
                if (l < mean - 2 * sd) {
                    dark++;
                }
            }
        }
        int evenness = clampScore(100 - (int) Math.round(sd));
        report.spot_report = clampScore(100 - (int) Math.round(1000.0 * dark / n));
        report.texture_report = evenness;
        report.wrinkle_report = evenness;
        report.dark_circle_report = clampScore((int) Math.round(mean * 100 / 255));
        report.total_score = (report.spot_report + report.texture_report + report.wrinkle_report + report.dark_circle_report) / 4;
        report.skin_age = 20 + (100 - report.total_score) / 2;
        return true;
    }

    private static int clampScore(int score) {
        return Math.max(0, Math.min(100, score));
    }

    /** Draws the analysis marks on the pixels; the stand-in engine has no marks to draw, so the photo stays. */
    public void applySkinCareEffect(int[] pixels, int width, int height, int stride, com.pf.makeupcam.camera.SkinCare.SkinAnalysisParameters parameters) {
    }
}
