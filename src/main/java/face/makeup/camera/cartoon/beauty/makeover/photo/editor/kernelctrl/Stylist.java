/*
 * Keeps the editor's state for the makeup and accessory panels and turns a panel's StylistRequest
 * into a beautifier task. applyRequest builds a BeautifierEditState from the request's edit model,
 * with its accessories placed into slots, and submits it to BeautifierTaskManager. The returned
 * future completes when a finished task carrying the same info object comes back. Pattern,
 * palette, colours, strength, face data and the wig live in the single instance for later renders
 * and panels, while static fields hold the active mode and the session edit. clearPending bumps a
 * generation so that older tasks stop lowering the pending count.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.FaceAlignment;
import com.cyberlink.youcammakeup.jniproxy.FaceModelData;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.utility.ActivityGuard;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.AccessorySetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.BeautifierEditState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face.FaceDataApplier;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.accessorypreviewview.AccessoryDrawingCtrl;

import io.reactivex.Scheduler;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies an edit to the photo: a panel builds a {@link StylistRequest} (the edit model and the
 * task's options), the stylist keeps the editor's state of the feature being edited (pattern,
 * palette, colours, strength, the face it works on, the wig) and hands the render to the
 * beautifier. The returned future completes when the render of that request is done.
 */
public final class Stylist {

    /** A feature of the editor the stylist renders (its beauty mode). */
    public static final class StylistCategory {
        private final BeautyMode beautyMode;

        StylistCategory(BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        @Override
        public String toString() {
            // String.valueOf prints "null" for a null mode instead of throwing.
            return String.valueOf(beautyMode);
        }
    }

    /** The wig motions the editor announces. */
    public enum MotionName {
        NONE,
        MOVE,
        SCALE,
        ROTATE,
        WARP
    }

    /** Told when a request's render is done. */
    public interface Listener {
        void onDone(BeautifierTaskInfo info);
    }

    /** Which 3D eyebrow models are loaded. */
    public static final class ModelCache {
        /**
         * The guids of models already loaded; the methods lock on the instance, so panels on
         * different threads see one set.
         */
        private final Set<String> loaded = new HashSet<>();

        public synchronized boolean isLoaded(String guid) {
            return loaded.contains(guid);
        }

        public synchronized void markLoaded(String guid) {
            loaded.add(guid);
        }
    }

    /** How often the wig has been warped in this session. */
    public static final class WarpInfo {
        /**
         * Raised by setWarpData with non-null data and zeroed by resetWarp and resetSharedState.
         */
        private int count;

        public int getCount() {
            return count;
        }

        void increment() {
            count++;
        }

        void reset() {
            count = 0;
        }
    }

    /** The wig being edited. */
    public static final class WigState {
        /**
         * An empty string means no pattern or palette. setPatternPalette and the clear methods
         * store "" rather than null.
         */
        String patternGuid = "";
        String paletteGuid = "";
        boolean showHair;
        boolean customized;
        boolean committed;
        /**
         * Raised by setWigChanged(true) or by a warping setWarpState; cleared by
         * applyOverlay(true) or setWigChanged(false).
         */
        boolean changed;
        /**
         * An opaque warp result. A non-null value on its own makes WigController show the reset
         * button.
         */
        Object warpData;
    }

    /** Shows the reset button of the wig while the wig differs from its default. */
    public static final class WigController {
        private final WigState state;

        WigController(WigState state) {
            this.state = state;
        }

        /**
         * Visible for a customized wig or any stored warp, for example after setWarpData(x) even
         * while customized is false. resetWarp and clearWigCache hide it again unless the wig is
         * customized.
         */
        public boolean isResetButtonVisible() {
            return state.customized || state.warpData != null;
        }
    }

    /** What one render is: the edit model, the task's options and how it is shown. */
    public static final class StylistRequest {
        public final DataEditCenter dataEditCenter;
        /**
         * applyRequest matches finished tasks to this exact object by reference. Two requests that
         * share one info object would both complete on the first finished task, so each request
         * needs its own.
         */
        public final BeautifierTaskInfo taskInfo;
        public final boolean showBusy;
        public final int busyTextResId;
        public final boolean preview;
        public final boolean reload;
        public final boolean refresh;
        public final boolean forceUpdate;
        public final StylistCategory category;
        public final Object feature;
        /**
         * Called from the finished-task callback, before the request's future is set.
         */
        public final Listener listener;

        /**
         * Copies the builder's values, so later calls on the builder do not change a request
         * already built.
         */
        StylistRequest(Builder b) {
            dataEditCenter = b.dataEditCenter;
            taskInfo = b.taskInfo;
            showBusy = b.showBusy;
            busyTextResId = b.busyTextResId;
            preview = b.preview;
            reload = b.reload;
            refresh = b.refresh;
            forceUpdate = b.forceUpdate;
            category = b.category;
            feature = b.feature;
            listener = b.listener;
        }

        public static final class Builder {
            private final DataEditCenter dataEditCenter;
            private final BeautifierTaskInfo taskInfo;
            private boolean showBusy;
            private int busyTextResId;
            private boolean preview;
            private boolean reload;
            private boolean refresh;
            private boolean forceUpdate;
            private boolean keepIntensity;
            private boolean continuousRendering;
            private boolean skipStateCheck;
            private boolean feedback;
            private StylistCategory category;
            private Object feature;
            private Listener listener;
            private Scheduler scheduler;
            private WigState wigState;

            /**
             * Null arguments are replaced by an empty DataEditCenter and a default-built task
             * info, so a built request never has a null edit or null info.
             */
            public Builder(DataEditCenter dataEditCenter, BeautifierTaskInfo taskInfo) {
                this.dataEditCenter = dataEditCenter != null ? dataEditCenter : new DataEditCenter();
                this.taskInfo = taskInfo != null ? taskInfo : BeautifierTaskInfo.builder().build();
            }

            /**
             * The edit model this builder was made with; never null, because of the replacement in
             * the constructor.
             */
            public DataEditCenter getSessionData() {
                return dataEditCenter;
            }

            public Builder setShowBusy(boolean show) {
                this.showBusy = show;
                return this;
            }

            /**
             * setShowBusyIndicator, withBusy and setShowProgress all just call setShowBusy.
             */
            public Builder setShowBusyIndicator(boolean show) {
                return setShowBusy(show);
            }

            public Builder withBusy(boolean show) {
                return setShowBusy(show);
            }

            public Builder setShowProgress(boolean show) {
                return setShowBusy(show);
            }

            public Builder setBusyText(int resId) {
                this.busyTextResId = resId;
                return this;
            }

            /**
             * setBusyMessage and setMessageResId just call setBusyText.
             */
            public Builder setBusyMessage(int resId) {
                return setBusyText(resId);
            }

            public Builder setMessageResId(int resId) {
                return setBusyText(resId);
            }

            public Builder setPreview(boolean preview) {
                this.preview = preview;
                return this;
            }

            public Builder setReload(boolean reload) {
                this.reload = reload;
                return this;
            }

            public Builder setRefresh(boolean refresh) {
                this.refresh = refresh;
                return this;
            }

            public Builder forceUpdate(boolean force) {
                this.forceUpdate = force;
                return this;
            }

            public Builder setKeepIntensity(boolean keep) {
                this.keepIntensity = keep;
                return this;
            }

            public Builder setContinuousRendering(boolean continuous) {
                this.continuousRendering = continuous;
                return this;
            }

            public Builder setSkipStateCheck(boolean skip) {
                this.skipStateCheck = skip;
                return this;
            }

            public Builder setFeedback(boolean feedback) {
                this.feedback = feedback;
                return this;
            }

            public Builder setCategory(StylistCategory category) {
                this.category = category;
                return this;
            }

            public Builder withCategory(StylistCategory category) {
                return setCategory(category);
            }

            public Builder feature(Object feature) {
                this.feature = feature;
                return this;
            }

            public Builder setListener(Listener listener) {
                this.listener = listener;
                return this;
            }

            /**
             * setCallback and setRenderListener just call setListener.
             */
            public Builder setCallback(Listener listener) {
                return setListener(listener);
            }

            public Builder setRenderListener(Listener listener) {
                return setListener(listener);
            }

            public Builder setScheduler(Scheduler scheduler) {
                this.scheduler = scheduler;
                return this;
            }

            public Builder setWigState(WigState wigState) {
                this.wigState = wigState;
                return this;
            }

            public StylistRequest build() {
                return new StylistRequest(this);
            }
        }
    }

    /** A look applied as a whole (the AI try-on's request). */
    public static final class LookStyle {
        public static final class Builder {
            private final StylistRequest.Builder request;

            /**
             * Wraps a plain request builder, so a whole look is rendered through the same
             * applyRequest path as a single feature.
             */
            public Builder(DataEditCenter dataEditCenter, BeautifierTaskInfo taskInfo) {
                request = new StylistRequest.Builder(dataEditCenter, taskInfo);
            }

            public StylistRequest build() {
                return request.build();
            }
        }
    }

    /**
     * Holder idiom: the instance is created on the first getInstance call, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static final class Holder {
        static final Stylist INSTANCE = new Stylist();
    }

    public static Stylist getInstance() {
        return Holder.INSTANCE;
    }

    // ---- categories and listeners the panels hand to their requests ----

    public final StylistCategory category = new StylistCategory(BeautyMode.UNDEFINED);
    public final StylistCategory eyeWearCategory = new StylistCategory(BeautyMode.EYE_WEAR);
    public final StylistCategory hairBandCategory = new StylistCategory(BeautyMode.HAIR_BAND);
    public final StylistCategory necklaceCategory = new StylistCategory(BeautyMode.NECKLACE);
    public final StylistCategory earringsCategory = new StylistCategory(BeautyMode.EARRINGS);
    public final StylistCategory hatCategory = new StylistCategory(BeautyMode.HAT);
    public final StylistCategory skinSmoothener = new StylistCategory(BeautyMode.SKIN_SMOOTHER);
    public final StylistCategory teethWhitener = new StylistCategory(BeautyMode.TEETH_WHITENER);
    public final StylistCategory shineRemoval = new StylistCategory(BeautyMode.SHINE_REMOVAL);
    public final StylistCategory blemishRemoval = new StylistCategory(BeautyMode.BLEMISH_REMOVAL);
    public final StylistCategory redEyeRemoval = new StylistCategory(BeautyMode.RED_EYE_REMOVAL);
    public final StylistCategory eyeBagRemoval = new StylistCategory(BeautyMode.EYE_BAG_REMOVAL);
    public final StylistCategory eyeEnlarger = new StylistCategory(BeautyMode.EYE_ENLARGER);
    public final StylistCategory eyeSparkle = new StylistCategory(BeautyMode.EYE_SPARKLE);
    public final StylistCategory faceReshaper = new StylistCategory(BeautyMode.FACE_RESHAPER);
    public final StylistCategory noseContour = new StylistCategory(BeautyMode.CONTOUR_NOSE);
    public final Object contourFeature = com.pf.ymk.model.ItemSubType.CONTOUR;
    public final Object highlightFeature = com.pf.ymk.model.ItemSubType.HIGHLIGHT;

    /** After a render the editor's toolbar (undo / redo) is refreshed. */
    public final Listener taskListener = info -> StatusManager.getInstance().refreshToolbarState();
    /**
     * These fields all point to the same taskListener object, so passing any of them is the same
     * as passing taskListener.
     */
    public final Listener eyebrowTaskListener = taskListener;
    public final Listener taskCallback = taskListener;
    public final Listener renderListener = taskListener;
    public final Listener renderCallback = taskListener;
    public final Listener resultCallback = taskListener;
    /**
     * A no-op: a request that uses it still completes its future but leaves the toolbar
     * unrefreshed.
     */
    public final Listener previewCallback = info -> {
    };
    public final Scheduler scheduler = AndroidSchedulers.mainThread();
    /**
     * Shared with wigController, so the wig setters change what the reset button reports.
     */
    public final WigState wigState = new WigState();

    // ---- editor state ----

    private static volatile boolean sessionActive;
    /**
     * Static and volatile, so any thread reads the latest mode. applyRequest puts it into each
     * request's edit item.
     */
    private static volatile BeautyMode activeMode = BeautyMode.UNDEFINED;
    /**
     * Read by getEyeContactRadius and cleared by resetState.
     */
    private static volatile DataEditCenter sessionData;

    /**
     * Process-wide stores taken from FaceDataApplier; resetSharedState clears both of them.
     */
    private final FaceDataApplier.LookPairStore lookPairStore = FaceDataApplier.LookPairStore.INSTANCE;
    private final FaceDataApplier.EyebrowPairStore eyebrowPairStore = FaceDataApplier.EyebrowPairStore.INSTANCE;
    private final ModelCache eyebrowModelCache = new ModelCache();
    private final WarpInfo warpInfo = new WarpInfo();
    private final WigController wigController = new WigController(wigState);
    /**
     * Holds only the modes that were turned off, so an empty set means every feature is on and a
     * mode never set reads as enabled.
     */
    private final Set<BeautyMode> disabledFeatures = EnumSet.noneOf(BeautyMode.class);
    private final Map<Object, Object> accessoryData = new HashMap<>();
    /**
     * When false, applyRequest fails its futures at once and canApply returns false.
     */
    private volatile boolean applyEnabled = true;
    private volatile boolean previewEnabled = true;
    /**
     * Hair dye starts on; setHairDyeEnabled and prepareHair decide what isHairMaskNeeded reports.
     */
    private volatile boolean hairDyeEnabled = true;
    /**
     * Counts requests submitted by applyRequest that have not finished within the current
     * generation; canApply needs it to be zero.
     */
    private volatile int pending;
    /**
     * A request remembers this value at submit and lowers pending only if the value still matches
     * when it finishes. Example: clearPending moves the generation from 5 to 6, then a new request
     * makes pending 1. An older task from generation 5 that finishes now leaves pending at 1
     * instead of dropping it to 0 while the new render still runs.
     */
    private volatile int generation;
    private Object pattern;
    private Object palette;
    private List<?> colors = Collections.emptyList();
    private List<Integer> intensities = Collections.emptyList();
    /**
     * -1 means unset; getDefaultIntensity and buildWigSetting then use
     * YMKPrimitiveData.DEFAULT_INTENSITY.
     */
    private float intensity = -1f;
    private FaceAlignment alignment;
    private FaceModelData primarySetting;
    private FaceModelData secondarySetting;
    private FaceModelData firstFeature;
    private FaceModelData secondFeature;
    private FaceModelData model;
    private int rangeStart;
    private int rangeEnd;
    private DataEditState dataEditState;

    private Stylist() {
    }

    // ---- static controls ----

    /** The mode being edited (UNDEFINED when none). */
    public static void applyMode(BeautyMode mode) {
        // A null mode is stored as UNDEFINED, so getActiveMode and applyRequest never see null.
        activeMode = mode != null ? mode : BeautyMode.UNDEFINED;
    }

    public static BeautyMode getActiveMode() {
        return activeMode;
    }

    public static void setSessionActive(boolean active) {
        sessionActive = active;
    }

    public static boolean isSessionActive() {
        return sessionActive;
    }

    /**
     * Static, so the session edit stays until resetState runs or another edit is set.
     */
    public static void setDataEditCenter(DataEditCenter center) {
        sessionData = center;
    }

    public static DataEditCenter getSessionData() {
        return sessionData;
    }

    /** Back to no mode and no session edit. */
    public static void resetState() {
        // Also bumps the generation through clearPending, so tasks already submitted stop
        // affecting the count.
        activeMode = BeautyMode.UNDEFINED;
        sessionData = null;
        getInstance().clearPending();
    }

    /** Drops what all panels share: the face point stores and the warp count. */
    public static void resetSharedState() {
        // Leaves the active mode, the session data and the pending count untouched; only the two
        // face point stores and the warp count are reset.
        getInstance().lookPairStore.clear();
        getInstance().eyebrowPairStore.clear();
        getInstance().warpInfo.reset();
    }

    /**
     * The photo with the current edit rendered on it; the stand-in engine draws no effect, so a
     * copy of the photo is returned.
     */
    public static Bitmap stylize(Bitmap bitmap, boolean mutable) {
        // Null input gives null. Otherwise copy makes a new ARGB_8888 bitmap, and mutable decides
        // whether the copy can be drawn on.
        return bitmap == null ? null : bitmap.copy(Bitmap.Config.ARGB_8888, mutable);
    }

    /** The photo with the current edit rendered on the given face (see {@link #stylize(Bitmap, boolean)}). */
    public static Bitmap stylize(Bitmap bitmap, com.pf.ymk.engine.FaceData face) {
        return stylize(bitmap, false);
    }

    /** The full id of an item guid (the earrings' left/right items share one guid). */
    public static String toFullId(String guid) {
        // Null becomes an empty string; any other guid is returned unchanged.
        return guid == null ? "" : guid;
    }

    // ---- applying ----

    /** Renders the request's edit; the future completes with the finished task. */
    public ListenableFuture<BeautifierTaskInfo> applyRequest(final StylistRequest request) {
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        // While applying is switched off, the future fails at once and nothing is submitted or
        // counted.
        if (!applyEnabled) {
            future.setException(new IllegalStateException("apply is disabled"));
            return future;
        }
        final BeautifierTaskInfo info = request.taskInfo;
        final BeautifierTaskManager manager = BeautifierTaskManager.getInstance();
        // Read before submitting, so a clearPending during the render makes this task's finish
        // leave pending alone.
        final int gen = generation;
        // Registered before submit so that a task finishing at once is not missed. Every finished
        // task reaches every registered listener, which is why the identity check below filters
        // them.
        manager.addListener(new BeautifierTaskManager.TaskListener() {
            @Override
            public void onTaskFinished(BeautifierTaskInfo done) {
                // Only the task that carries this request's info object, the same reference, goes
                // on; all other finished tasks are ignored here.
                if (done != info) {
                    return;
                }
                // Removed on the first match so listeners do not pile up in the manager. Its
                // listener list is a CopyOnWriteArrayList, so removing during dispatch is allowed.
                manager.removeListener(this);
                // The pending > 0 test keeps the count from going negative, for example after
                // finishApply has zeroed it without starting a new generation.
                if (gen == generation && pending > 0) {
                    pending--;
                }
                if (request.listener != null) {
                    request.listener.onDone(done);
                }
                // Set only after the request's listener has returned; if that listener throws, the
                // future is not completed.
                future.set(done);
            }
        });
        // A fresh state for each request: the accessories come from the edit, and the edit item
        // pairs the active mode with the edit model.
        BeautifierEditState state = new BeautifierEditState();
        putAccessories(request.dataEditCenter, state.getSetting().accessorySetting);
        state.setEditItem(new DataEditItem(activeMode, request.dataEditCenter));
        // Stored at submit, so getDataEditState reflects the latest request even before its render
        // finishes.
        dataEditState = new DataEditState(request.dataEditCenter);
        // Counted before submit, so canApply is already false while the task is queued.
        pending++;
        manager.submit(state, info);
        return future;
    }

    /**
     * The render's accessory slots: each accessory of the edit that has a pattern, drawn where its
     * model places it (the engine places one without a model on the face).
     */
    private static void putAccessories(DataEditCenter edit, AccessorySetting slots) {
        // Slot order is eyewear, hair band, necklace, left and right earrings, then hat. An
        // accessory that is absent or has no pattern leaves its slot null.
        slots.setFirstAccessory(itemOf(edit.getEyeWear()));
        slots.setSecondAccessory(itemOf(edit.getHairBand()));
        slots.setThirdAccessory(itemOf(edit.getNecklace()));
        DataEditCenter.EarringsEditData earrings = edit.getEarrings();
        slots.setLeftPairedAccessory(itemOf(earrings));
        // The right earring uses the same data as the left but its own model for placement, so
        // both share pattern and mask but may sit at different positions.
        slots.setRightPairedAccessory(earrings != null ? itemOf(earrings, earrings.getRightModel()) : null);
        slots.setSixthAccessory(itemOf(edit.getHat()));
    }

    private static AccessorySetting.Item itemOf(DataEditCenter.AccessoryEditData data) {
        return data != null ? itemOf(data, data.getModel()) : null;
    }

    private static AccessorySetting.Item itemOf(DataEditCenter.AccessoryEditData data, Object model) {
        // A null or empty pattern guid means no accessory, and the slot gets null.
        if (TextUtils.isEmpty(data.getPatternGuid())) {
            return null;
        }
        YMKPrimitiveData.Mask mask = data.getMask();
        // The mask path is passed only when a mask exists and reports hasMask; otherwise the path
        // is null.
        AccessorySetting.Item item = new AccessorySetting.Item(data.getPatternGuid(), mask != null && mask.hasMask() ? mask.getPath() : null, true);
        // Only a DrawInfo model gives a transform (centre, scale and rotation). A null model or
        // any other type leaves the transform unset.
        if (model instanceof AccessoryDrawingCtrl.DrawInfo) {
            AccessoryDrawingCtrl.DrawInfo placed = (AccessoryDrawingCtrl.DrawInfo) model;
            item.transform = new AccessorySetting.Transform(placed.centerX, placed.centerY, placed.scale, placed.rotation);
        }
        return item;
    }

    /**
     * applyRequestWithProgress and execute behave exactly like applyRequest.
     */
    public ListenableFuture<BeautifierTaskInfo> applyRequestWithProgress(StylistRequest request) {
        return applyRequest(request);
    }

    public ListenableFuture<BeautifierTaskInfo> execute(StylistRequest request) {
        return applyRequest(request);
    }

    public boolean canApply() {
        // True only when applying is on and no request of the current generation is still counted
        // as running.
        return applyEnabled && pending == 0;
    }

    public void finishApply() {
        // Zeroes the count but keeps the generation. A running task that finishes later still
        // matches, and the pending > 0 test stops the count from going below zero.
        pending = 0;
    }

    public void clearPending() {
        // After this call, no request submitted earlier changes pending when it finishes.
        generation++;
        pending = 0;
    }

    public void cancelTasks() {
        clearPending();
    }

    public void cancelPendingTasks() {
        clearPending();
    }

    public void setApplyEnabled(boolean enabled) {
        applyEnabled = enabled;
    }

    public void setPreviewEnabled(boolean enabled) {
        previewEnabled = enabled;
    }

    /** Makes the beautifier redo the current image. */
    public void update() {
        // This method and those that call it only ask the beautifier to redo the image; they
        // submit no StylistRequest and do not change pending.
        BeautifierManager.getInstance().requestRefresh();
    }

    public void prepareRendering() {
        BeautifierManager.getInstance().requestRefresh();
    }

    public void reset() {
        // Clears the feature state and the pending count but keeps the wig, face data, masks and
        // disabled features.
        pattern = null;
        palette = null;
        colors = Collections.emptyList();
        intensities = Collections.emptyList();
        intensity = -1f;
        clearPending();
    }

    public void resetEffects() {
        // Turns back on every feature that was turned off with setFeatureEnabled(false).
        disabledFeatures.clear();
    }

    public void clearCache() {
        accessoryData.clear();
    }

    /** The edit state of the last request. */
    public DataEditState getDataEditState() {
        // Before any request this builds a state over an empty edit instead of returning null;
        // that state is not stored.
        return dataEditState != null ? dataEditState : new DataEditState(new DataEditCenter());
    }

    // ---- renders of the current image ----

    private ListenableFuture<Bitmap> currentBitmap() {
        // Fetches the current image on Globals.execute and completes the future with its bitmap,
        // or with null when the view engine has no image.
        final SettableFuture<Bitmap> future = SettableFuture.create();
        Globals.execute(() -> {
            EngineImage image = ViewEngine.getInstance().getImage(StatusManager.getInstance().getImageId());
            try {
                future.set(image != null ? image.getBitmap() : null);
            } finally {
                if (image != null) {
                    // Released in finally, so each image obtained from the engine is released
                    // once, whether or not getting its bitmap succeeded.
                    image.release();
                }
            }
        });
        return future;
    }

    /** The current image with the edit, for a preview. */
    public ListenableFuture<Bitmap> renderPreview(ActivityGuard guard, boolean full) {
        return currentBitmap();
    }

    /** The thumbnail of a saved look: the current image. */
    public ListenableFuture<Bitmap> getMyLookThumbnail(ActivityGuard guard) {
        return currentBitmap();
    }

    /** The image to compare with (the original photo when before is true). */
    public ListenableFuture<Bitmap> createCompareBitmap(boolean before, DataEditCenter edit) {
        if (!before) {
            return currentBitmap();
        }
        // The before image is the original buffer of the current image, fetched and released the
        // same way as in currentBitmap.
        final SettableFuture<Bitmap> future = SettableFuture.create();
        Globals.execute(() -> {
            EngineImage image = ViewEngine.getInstance().getOriginalBuffer(StatusManager.getInstance().getImageId());
            try {
                future.set(image != null ? image.getBitmap() : null);
            } finally {
                if (image != null) {
                    image.release();
                }
            }
        });
        return future;
    }

    // ---- feature state ----

    /** The pattern being edited; an accessory's pattern loads the accessory into the engine. */
    public void setPattern(Object pattern) {
        this.pattern = pattern;
        // NONE is excluded, so clearing the pattern loads nothing; any other Pattern2 loads the
        // accessory for its data's beauty mode.
        if (pattern instanceof SkuUnit2.Pattern2 && pattern != SkuUnit2.Pattern2.NONE) {
            VenusHelper.getInstance().loadAccessory(((SkuUnit2.Pattern2) pattern).getData().getBeautyMode());
        }
    }

    public Object getPattern() {
        return pattern;
    }

    public void setPalette(Object palette) {
        this.palette = palette;
    }

    public Object getPalette() {
        return palette;
    }

    public void setColors(List<?> colors) {
        // Copied, so later changes to the caller's list do not alter the stored colours; null
        // becomes an empty list.
        this.colors = colors != null ? new ArrayList<>(colors) : Collections.emptyList();
    }

    public List<?> getColors() {
        return colors;
    }

    public void setIntensities(List<Integer> intensities) {
        this.intensities = intensities != null ? new ArrayList<>(intensities) : Collections.<Integer>emptyList();
    }

    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /** The strength a feature starts at. */
    public int getDefaultIntensity() {
        // Rounded to the nearest int, so 62.5 gives 63. Any negative value, not only -1, counts as
        // unset.
        return intensity >= 0 ? Math.round(intensity) : YMKPrimitiveData.DEFAULT_INTENSITY;
    }

    /** The colour slot being edited (eyeliner): the current pattern and palette, with the palette's SKU, colours and intensity. */
    public DataEditCenter.ColorSlotBase getEditSlot() {
        // A palette that is null or not a SkuUnit2.Palette is read as Palette.NONE.
        final SkuUnit2.Palette skuPalette = palette instanceof SkuUnit2.Palette ? (SkuUnit2.Palette) palette : SkuUnit2.Palette.NONE;
        final List<YMKPrimitiveData.ColorEntry> entries = new ArrayList<>();
        // Keeps only ColorEntry items, and other objects passed to setColors are dropped. The
        // pattern id is "" when the pattern is not a Pattern2.
        for (Object color : colors) {
            if (color instanceof YMKPrimitiveData.ColorEntry) {
                entries.add((YMKPrimitiveData.ColorEntry) color);
            }
        }
        return new DataEditCenter.ColorSlotBase(skuPalette.getSku(),
                pattern instanceof SkuUnit2.Pattern2 ? ((SkuUnit2.Pattern2) pattern).getId() : "", skuPalette.getId(), entries, intensity);
    }

    public void setFeatureEnabled(BeautyMode mode, boolean enabled) {
        if (enabled) {
            disabledFeatures.remove(mode);
        } else {
            disabledFeatures.add(mode);
        }
    }

    public boolean isFeatureEnabled(BeautyMode mode) {
        return !disabledFeatures.contains(mode);
    }

    private volatile float shine = -1f;

    /** The hair dye shine strength (0-100); -1 while unset. */
    public void setShine(float shine) {
        this.shine = shine;
    }

    public float getShine() {
        return shine;
    }

    /** Clears the hair dye colours, strengths and shine before a new hair dye is set up. */
    public void resetHairDye() {
        // Unlike reset, this keeps the pattern, palette, intensity and pending count.
        colors = Collections.emptyList();
        intensities = Collections.emptyList();
        shine = -1f;
    }

    public void setHairDyeEnabled(boolean enabled) {
        hairDyeEnabled = enabled;
    }

    /** The hair mask is needed while hair dye is on. */
    public boolean isHairMaskNeeded() {
        return hairDyeEnabled;
    }

    public void setAccessoryData(Object type, Object data) {
        // One entry per type: a second call with the same type replaces the data, and clearCache
        // empties the map.
        accessoryData.put(type, data);
    }

    /**
     * Keyed by pattern id, and cleared both at the start and at the end of an accessory edit.
     */
    private final Map<String, YMKPrimitiveData.Mask> accessoryMasks = new HashMap<>();
    private volatile boolean editing;

    /** The colour mask chosen for an accessory pattern; a null mask drops the choice. */
    public void setMask(String patternId, YMKPrimitiveData.Mask mask) {
        // A null mask removes the key instead of storing null, so getMask returns null in either
        // case.
        if (mask == null) {
            accessoryMasks.remove(patternId);
        } else {
            accessoryMasks.put(patternId, mask);
        }
    }

    public YMKPrimitiveData.Mask getMask(String patternId) {
        return accessoryMasks.get(patternId);
    }

    /** Whether a panel holds an open edit of the Stylist's state. */
    public void setEditing(boolean editing) {
        this.editing = editing;
    }

    /** Starts an accessory edit: masks chosen in an earlier one no longer count. */
    public void beginAccessoryEdit() {
        accessoryMasks.clear();
        editing = true;
    }

    /** Ends the accessory edit and drops its masks. */
    public void endAccessoryEdit() {
        accessoryMasks.clear();
        editing = false;
    }

    /** The eye contact lens radius in image pixels (from the edit, else a default). */
    public float getEyeContactRadius() {
        DataEditCenter center = sessionData;
        DataEditCenter.EditState state = center != null ? center.getEyeContact() : null;
        // A missing session, a missing eye contact state, or a radius of 0 or less all give the
        // default of 40.
        return state != null && state.getRadius() > 0 ? state.getRadius() : 40f;
    }

    // ---- face ----

    public void setAlignment(FaceAlignment alignment, boolean update) {
        this.alignment = alignment;
        // With update set, the beautifier is asked to redo the image at once; without it, the
        // alignment is only stored.
        if (update) {
            update();
        }
    }

    public FaceAlignment getAlignment() {
        return alignment;
    }

    public void setFaceData(FaceModelData primary, FaceModelData secondary) {
        this.primarySetting = primary;
        this.secondarySetting = secondary;
    }

    public void setPrimarySetting(FaceModelData data) {
        this.primarySetting = data;
    }

    public void setSecondarySetting(FaceModelData data) {
        this.secondarySetting = data;
    }

    public void setFirstFeature(FaceModelData data) {
        this.firstFeature = data;
    }

    public void setSecondFeature(FaceModelData data) {
        this.secondFeature = data;
    }

    public void applyModel(FaceModelData model, boolean update) {
        this.model = model;
        if (update) {
            update();
        }
    }

    public void setRange(int start, int end) {
        this.rangeStart = start;
        this.rangeEnd = end;
    }

    public FaceDataApplier.LookPairStore getLookPairStore() {
        return lookPairStore;
    }

    public FaceDataApplier.EyebrowPairStore getEyebrowPairStore() {
        return eyebrowPairStore;
    }

    public ModelCache getEyebrowModelCache() {
        return eyebrowModelCache;
    }

    public void resetEyebrowState() {
        // Clears the eyebrow point store alone; resetSharedState clears it together with the look
        // store and the warp count.
        eyebrowPairStore.clear();
    }

    /** The face, feature, mask and colour state is re-read by the next render. */
    public void updateFaceState() {
        update();
    }

    public void updateFeatureState() {
        update();
    }

    public void updateMaskState() {
        update();
    }

    public void updateColorState() {
        update();
    }

    public void prepareHair() {
        // Turns hair dye, and with it the hair mask, back on.
        hairDyeEnabled = true;
    }

    public void prepareMakeup() {
        // Has the same effect as resetEffects.
        disabledFeatures.clear();
    }

    // ---- wig ----

    public WigController getWigController() {
        return wigController;
    }

    public void initSession(DataEditCenter center, int faceIndex) {
        // Behaves exactly like restoreSession.
        restoreSession(center, faceIndex);
    }

    /** Takes the wig state from the edit. */
    public void restoreSession(DataEditCenter center, int faceIndex) {
        DataEditCenter.WigSetting setting = center != null ? center.getWigSetting() : null;
        // Without a session or a wig setting, the current wig state stays as it is, including any
        // left-over pattern.
        if (setting == null) {
            return;
        }
        // The committed and changed flags are not taken from the setting and keep their values.
        wigState.patternGuid = setting.getPatternGuid();
        wigState.paletteGuid = setting.getPaletteGuid();
        wigState.showHair = setting.isShowHair();
        wigState.customized = setting.isCustomized();
        // The setting's pattern data becomes the warp data, so a restored warped wig shows the
        // reset button.
        wigState.warpData = setting.getPatternData();
    }

    public void setPatternPalette(String patternGuid, String paletteGuid) {
        wigState.patternGuid = patternGuid == null ? "" : patternGuid;
        wigState.paletteGuid = paletteGuid == null ? "" : paletteGuid;
    }

    public void setShowHair(String patternGuid, boolean showHair) {
        wigState.showHair = showHair;
    }

    public void setCustomized(boolean customized) {
        wigState.customized = customized;
    }

    public void setCommitted(boolean committed) {
        wigState.committed = committed;
    }

    public void setWigChanged(boolean changed) {
        wigState.changed = changed;
    }

    public String getWigPattern() {
        return wigState.patternGuid;
    }

    /** The palette of the wig pattern (the wig's current palette when it is that pattern). */
    public String getWigPaletteId(String patternGuid) {
        // Returns "" for any other pattern, null included, so asking about a pattern that is not
        // applied gives no palette.
        return patternGuid != null && patternGuid.equals(wigState.patternGuid) ? wigState.paletteGuid : "";
    }

    public void clearPattern() {
        wigState.patternGuid = "";
    }

    public void clearPalette() {
        wigState.paletteGuid = "";
    }

    public void clearWigCache() {
        wigState.warpData = null;
    }

    public void resetWarp() {
        // Unlike clearWigCache, this also zeroes the warp count.
        wigState.warpData = null;
        warpInfo.reset();
    }

    public void setWarpData(Object warpData) {
        wigState.warpData = warpData;
        // Each non-null call adds one, so three warps give getCount() 3; clearing with null leaves
        // the count as it is.
        if (warpData != null) {
            warpInfo.increment();
        }
    }

    /** The warp state is applied to the wig at the step. */
    public void setWarpState(boolean warping, int step) {
        // Once changed is set, a later call with warping false does not clear it.
        wigState.changed = wigState.changed || warping;
    }

    public void saveWarpState() {
        wigState.committed = true;
    }

    public WarpInfo getWarpInfo() {
        return warpInfo;
    }

    /** Applies the wig overlay; true when something changed since it was last applied. */
    public boolean applyOverlay(boolean commit) {
        // Read before the commit clears it, so applyOverlay(true) reports the change it commits,
        // and an immediate second call returns false.
        boolean changed = wigState.changed;
        if (commit) {
            wigState.changed = false;
            wigState.committed = true;
        }
        return changed;
    }

    /** The wig setting of the current wig state. */
    public DataEditCenter.WigSetting buildWigSetting() {
        // The colours are left empty, and an unset intensity of -1 becomes DEFAULT_INTENSITY. The
        // warp data goes in the pattern data slot that restoreSession reads it back from.
        return new DataEditCenter.WigSetting(null, wigState.patternGuid, wigState.paletteGuid,
                Collections.<YMKPrimitiveData.ColorEntry>emptyList(), intensity >= 0 ? intensity : YMKPrimitiveData.DEFAULT_INTENSITY,
                "", wigState.warpData, wigState.customized, wigState.showHair);
    }
}
