/*
 * Describes one beautifier task as a set of flags and settings, plus a few result fields that the
 * beautifier fills in after it runs. A caller gets a Builder from newBuilder() or builder(),
 * chains the named steps, and build() copies every Builder field into the final fields here. Some
 * steps set more than one flag, because withHistory, skipBacklog, setBeautify and withImageType
 * all also set keepOriginal. The derived queries (isForExport, shouldUpdateViewEngine and the
 * others) combine several flags, so a single flag can change more than one decision. The copy
 * constructor duplicates both the settings and the result state.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import com.cyberlink.youcammakeup.jniproxy.ImageBuffer;

import com.pf.common.utility.ViewHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.PhotoQuality;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face.FaceDataUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

// static check
@SuppressWarnings({"BooleanFieldAssignment", "PMD.BooleanInstantiation", "PMD.AvoidFieldNameMatchingMethodName"})
public final class BeautifierTaskInfo {

    // image type, keep original image or not
    private final @Nonnull
    ImageStateInfo.Type imageType;
    // Set by withKeepOriginal, and also forced on by withHistory, skipBacklog, setBeautify and
    // withImageType, so clearing it means changing all of those steps.
    private final boolean keepOriginal;
    // Besides its own getter, this feeds shouldProjectAlignment, which is true whenever detection
    // is not skipped.
    private final boolean skipDetection;
    private final boolean beautify;
    private final boolean smoothSkin;
    private final boolean whitenTeeth;

    // Starts true in the Builder, unlike most flags here, and only withoutAnimate turns it off.
    private final boolean animate;
    private final boolean sharpen;
    private final boolean enhance;
    private final boolean showLandmarks;

    private final boolean blurBackground;

    private final boolean applyLut;

    // Starts true in the Builder; withSmartCrop(false) is the only way to turn it off.
    private final boolean smartCrop;

    // Counts as an export in isForExport but not in isFinalOutput, so a save-only task is blocked
    // from view-engine updates without being a final output.
    private final boolean saveResult;

    // Starts as ACCESSORY in the Builder; no named step shown changes it.
    private final @Nonnull
    ResultBufferType resultBufferType;

    // Starts as "" in the Builder, but withTag stores its argument unchanged, unlike lookGuid,
    // which maps null to "".
    private final @Nonnull
    String tag;

    // Its default is read from FaceDataUnit.getCurrentIndex() when the Builder is created, not
    // when build() runs. withFaceCount overrides it without any range check.
    private final int faceCount;

    // Its default is read from PreferenceHelper when the Builder is created; only isHighQuality
    // reads it.
    private final PhotoQuality quality;

    // Options the builder's named steps set (see Builder).
    private final boolean forExport;
    private final boolean preview;
    private final boolean history;
    private final boolean commit;
    private final boolean apply;
    private final boolean effect;
    private final boolean watermark;
    private final boolean toast;
    private final boolean reload;
    private final boolean processedImage;
    private final boolean highPriority;
    private final boolean faceReshaperOnly;
    private final boolean face;
    private final boolean thumbnail;
    private final boolean image;
    private final boolean liveBuffer;
    private final boolean imageBuffer;
    // One of the three flags that hasResultBuffer ORs together; set by withResultBuffer.
    private final boolean resultBufferWanted;
    private final boolean skipBacklog;
    private final boolean finalResult;
    private final boolean applyToSource;
    private final boolean applyLook;
    private final boolean applyDefault;
    private final boolean applyAll;
    private final boolean global;
    // Never null when it comes from the Builder, because lookGuid(null) stores "" instead.
    private final String lookGuid;

    // The result of the task, set by the beautifier.
    private EngineImage resultBuffer;
    private ImageBuffer effectMask;
    // Mutable result state; it keeps its default until setSuccess is called.
    private boolean success;

    private boolean processed;

    // Package-private state with its own setter; the copy constructor does not carry it over, so a
    // copy starts with pending false.
    private boolean pending;

    // Stays null until setViewEngineState is called; getViewEngineState is @Nullable for that
    // reason.
    private EngineImage viewEngineState;

    // Created by Builder
    private BeautifierTaskInfo(@Nonnull final Builder builder) {
        this.keepOriginal = builder.keepOriginal;
        this.imageType = builder.imageType;
        this.skipDetection = builder.skipDetection;
        this.beautify = builder.beautify;
        this.smoothSkin = builder.smoothSkin;
        this.whitenTeeth = builder.whitenTeeth;
        this.animate = builder.animate;
        this.sharpen = builder.sharpen;
        this.resultBufferType = builder.resultBufferType;
        this.enhance = builder.enhance;
        this.showLandmarks = builder.showLandmarks;
        this.tag = builder.tag;
        this.blurBackground = builder.blurBackground;
        this.faceCount = builder.faceCount;
        this.applyLut = builder.applyLut;
        this.smartCrop = builder.smartCrop;
        this.quality = builder.quality;
        this.saveResult = builder.saveResult;
        this.forExport = builder.forExport;
        this.preview = builder.preview;
        this.history = builder.history;
        this.commit = builder.commit;
        this.apply = builder.apply;
        this.effect = builder.effect;
        this.watermark = builder.watermark;
        this.toast = builder.toast;
        this.reload = builder.reload;
        this.processedImage = builder.processedImage;
        this.highPriority = builder.highPriority;
        this.faceReshaperOnly = builder.faceReshaperOnly;
        this.face = builder.face;
        this.thumbnail = builder.thumbnail;
        this.image = builder.image;
        this.liveBuffer = builder.liveBuffer;
        this.imageBuffer = builder.imageBuffer;
        this.resultBufferWanted = builder.resultBufferWanted;
        this.skipBacklog = builder.skipBacklog;
        this.finalResult = builder.finalResult;
        this.applyToSource = builder.applyToSource;
        this.applyLook = builder.applyLook;
        this.applyDefault = builder.applyDefault;
        this.applyAll = builder.applyAll;
        this.global = builder.global;
        this.lookGuid = builder.lookGuid;
    }

    // Copies every setting and the result fields. resultBuffer and effectMask are shared by
    // reference, so a change to either buffer shows in both objects. viewEngineState is copied
    // into a new EngineImage, so later changes to it stay separate.
    public BeautifierTaskInfo(@Nonnull final BeautifierTaskInfo src) {
        this.keepOriginal = src.keepOriginal;
        this.imageType = src.imageType;
        this.skipDetection = src.skipDetection;
        this.beautify = src.beautify;
        this.smoothSkin = src.smoothSkin;
        this.whitenTeeth = src.whitenTeeth;
        this.animate = src.animate;
        this.sharpen = src.sharpen;
        this.resultBufferType = src.resultBufferType;
        this.enhance = src.enhance;
        this.showLandmarks = src.showLandmarks;
        this.tag = src.tag;
        this.blurBackground = src.blurBackground;
        this.faceCount = src.faceCount;
        this.applyLut = src.applyLut;
        this.smartCrop = src.smartCrop;
        this.quality = src.quality;
        this.saveResult = src.saveResult;
        this.forExport = src.forExport;
        this.preview = src.preview;
        this.history = src.history;
        this.commit = src.commit;
        this.apply = src.apply;
        this.effect = src.effect;
        this.watermark = src.watermark;
        this.toast = src.toast;
        this.reload = src.reload;
        this.processedImage = src.processedImage;
        this.highPriority = src.highPriority;
        this.faceReshaperOnly = src.faceReshaperOnly;
        this.face = src.face;
        this.thumbnail = src.thumbnail;
        this.image = src.image;
        this.liveBuffer = src.liveBuffer;
        this.imageBuffer = src.imageBuffer;
        this.resultBufferWanted = src.resultBufferWanted;
        this.skipBacklog = src.skipBacklog;
        this.finalResult = src.finalResult;
        this.applyToSource = src.applyToSource;
        this.applyLook = src.applyLook;
        this.applyDefault = src.applyDefault;
        this.applyAll = src.applyAll;
        this.global = src.global;
        this.lookGuid = src.lookGuid;
        this.resultBuffer = src.resultBuffer;
        this.effectMask = src.effectMask;
        this.success = src.success;
        this.processed = src.processed;
        // A null state stays null in the copy; copyFrom runs only when there is a source to read.
        if (src.viewEngineState != null) {
            this.viewEngineState = new EngineImage();
            this.viewEngineState.copyFrom(src.viewEngineState);
        }
    }

    @Nonnull
    public static Builder newBuilder() {
        return new Builder();
    }

    public boolean isSkipDetection() {
        return skipDetection;
    }

    public boolean isKeepOriginal() {
        return keepOriginal;
    }

    @Nonnull
    public ImageStateInfo.Type getImageType() {
        return imageType;
    }

    boolean isSharpen() {
        return sharpen;
    }

    boolean isSmoothSkin() {
        return smoothSkin;
    }

    @Nonnull
    ResultBufferType getResultBufferType() {
        return resultBufferType;
    }

    boolean isBeautify() {
        return beautify;
    }

    boolean isWhitenTeeth() {
        return whitenTeeth;
    }

    boolean isAnimate() {
        return animate;
    }

    /** Same as {@link #newBuilder()}. */
    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /** An export (a final, full-quality render) rather than a preview. */
    public boolean isForExport() {
        // True for any of three flags. For example, a builder with only withSaveResult gives true
        // here but false from isFinalOutput.
        return forExport || finalResult || saveResult;
    }

    public boolean isFinalOutput() {
        return finalResult || forExport;
    }

    public boolean isWatermarkAllowed() {
        return watermark;
    }

    public boolean isPreview() {
        return preview;
    }

    /** The face alignment is projected onto the result when the task works on the face. */
    public boolean shouldProjectAlignment() {
        // True when the task works on the face or when detection is not skipped. For example,
        // skipDetection() without withFace() gives false.
        return face || !skipDetection;
    }

    /** Failures are shown to the user only for tasks that asked for a toast. */
    public boolean shouldReportError() {
        return toast;
    }

    /** Feature data is synced back for tasks that change the saved state. */
    public boolean shouldSyncFeatureData() {
        return commit || apply || history;
    }

    /** The view engine's image is replaced by the result for previews and applied edits. */
    public boolean shouldUpdateViewEngine() {
        // Export always wins. For example, preview() plus withSaveResult() gives false, because
        // isForExport is true, even though preview is set.
        return !isForExport() && (preview || apply || commit || applyToSource || applyAll);
    }

    /** A preview renders from the preview-size source. */
    public boolean usePreviewSource() {
        // Also false for any export. For example, preview() with finalResult() renders from the
        // full source.
        return preview && !isForExport();
    }

    public boolean shouldRecordHistory() {
        return history;
    }

    public String getLookGuid() {
        return lookGuid;
    }

    public EngineImage getResultBuffer() {
        return resultBuffer;
    }

    public EngineImage getEngineImage() {
        return resultBuffer;
    }

    /** True when the builder asked for the rendered result (a result, live or image buffer). */
    public boolean hasResultBuffer() {
        // A task built with any of withResultBuffer, withLiveBuffer or withImageBuffer reports
        // true, even before setResultBuffer stores anything.
        return resultBufferWanted || liveBuffer || imageBuffer;
    }

    public void setResultBuffer(EngineImage resultBuffer) {
        this.resultBuffer = resultBuffer;
    }

    public ImageBuffer getEffectMask() {
        return effectMask;
    }

    public void setEffectMask(ImageBuffer effectMask) {
        this.effectMask = effectMask;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isProcessed() {
        return processed;
    }

    void setViewEngineState(@Nonnull final EngineImage engineState) {
        this.viewEngineState = engineState;
    }

    @Nullable
    public EngineImage getViewEngineState() {
        return viewEngineState;
    }

    boolean isEnhance() {
        return enhance;
    }

    @Nonnull
    public String getTag() {
        return tag;
    }

    @SuppressWarnings({"BooleanMethodIsAlwaysInverted", "PMD.BooleanGetMethodName"})
    boolean isBlurBackground() {
        return blurBackground;
    }

    public boolean isShowLandmarks() {
        return showLandmarks;
    }

    int getFaceCount() {
        return faceCount;
    }


    boolean isApplyLut() {
        return applyLut;
    }

    public boolean isSmartCrop() {
        return smartCrop;
    }

    boolean isHighQuality() {
        // Compared by ==, so a null quality from preferences gives false rather than failing.
        return PhotoQuality.SMART_HD == quality || PhotoQuality.ULTRA_HIGH == quality;
    }

    public boolean isSaveResult() {
        return saveResult;
    }

    boolean isPending() {
        return pending;
    }

    void setPending(boolean pending) {
        this.pending = pending;
    }

    public enum ResultBufferType {
        VENUS,
        ACCESSORY,
    }

    @SuppressWarnings("BooleanFieldAssignment")
    public static final class Builder {
        private boolean forExport;
        private boolean preview;
        private boolean history;
        private boolean commit;
        private boolean apply;
        private boolean effect;
        private boolean watermark;
        private boolean toast;
        private boolean reload;
        private boolean processedImage;
        private boolean highPriority;
        private boolean faceReshaperOnly;
        private boolean face;
        private boolean thumbnail;
        private boolean image;
        private boolean liveBuffer;
        private boolean imageBuffer;
        private boolean resultBufferWanted;
        private boolean skipBacklog;
        private boolean finalResult;
        private boolean applyToSource;
        private boolean applyLook;
        private boolean applyDefault;
        private boolean applyAll;
        private boolean global;
        /**
         * Defaults to "" so that getLookGuid does not return null unless a constructor path
         * bypasses lookGuid().
         */
        private String lookGuid = "";
        private ImageStateInfo.Type imageType = ImageStateInfo.Type.GLOBAL;

        private boolean keepOriginal;
        private boolean skipDetection;
        private boolean beautify;
        private boolean smoothSkin;
        private boolean whitenTeeth;

        private boolean animate = true;
        private boolean sharpen;
        private boolean enhance;

        private boolean showLandmarks;

        private ResultBufferType resultBufferType = ResultBufferType.ACCESSORY;

        private String tag = "";

        private boolean applyLut;

        private boolean blurBackground;

        /**
         * Evaluated per Builder instance at construction, so two builders made at different times
         * can capture different indexes.
         */
        private int faceCount = FaceDataUnit.getCurrentIndex();

        private boolean smartCrop = true;
        /**
         * Also read once per Builder; a preference change after the Builder exists does not reach
         * the task.
         */
        private PhotoQuality quality = PreferenceHelper.getPhotoQuality();

        private boolean saveResult;

        @Nonnull
        public Builder withPreview() {
            this.preview = true;
            return this;
        }

        public Builder preview() {
            this.preview = true;
            return this;
        }

        public Builder needPreview() {
            this.preview = true;
            return this;
        }

        /** The result becomes a step of the image's history, which keeps the original (see withKeepOriginal). */
        public Builder withHistory() {
            this.history = true;
            // Delegates to withKeepOriginal so that a history step always keeps the original;
            // recordHistory and withUndoRecord route here too.
            return withKeepOriginal();
        }

        public Builder recordHistory() {
            return withHistory();
        }

        public Builder withUndoRecord() {
            return withHistory();
        }

        public Builder withEffect() {
            this.effect = true;
            return this;
        }

        public Builder withApply() {
            this.apply = true;
            return this;
        }

        public Builder forExport() {
            this.forExport = true;
            return this;
        }

        public Builder needThumbnail() {
            this.thumbnail = true;
            return this;
        }

        public Builder needImage() {
            this.image = true;
            return this;
        }

        public Builder withWatermark() {
            this.watermark = true;
            return this;
        }

        public Builder withToast() {
            this.toast = true;
            return this;
        }

        public Builder withResultBuffer() {
            this.resultBufferWanted = true;
            return this;
        }

        public Builder withReload() {
            this.reload = true;
            return this;
        }

        public Builder withProcessedImage() {
            this.processedImage = true;
            return this;
        }

        public Builder withLiveBuffer() {
            this.liveBuffer = true;
            return this;
        }

        public Builder withImageBuffer() {
            this.imageBuffer = true;
            return this;
        }

        public Builder withHighPriority() {
            this.highPriority = true;
            return this;
        }

        public Builder withFaceReshaperOnly() {
            this.faceReshaperOnly = true;
            return this;
        }

        public Builder withFace() {
            this.face = true;
            return this;
        }

        public Builder withCommit() {
            this.commit = true;
            return this;
        }

        /** The lipstick's applying task (a tap, a released slider): it keeps the original, as the other panels' applying tasks. */
        public Builder skipBacklog() {
            this.skipBacklog = true;
            // Like withHistory, this sets keepOriginal as well as its own flag.
            return withKeepOriginal();
        }

        public Builder finalResult() {
            this.finalResult = true;
            return this;
        }

        public Builder applyToSource() {
            this.applyToSource = true;
            return this;
        }

        public Builder applyLook() {
            this.applyLook = true;
            return this;
        }

        public Builder applyDefault() {
            this.applyDefault = true;
            return this;
        }

        public Builder applyAll() {
            this.applyAll = true;
            return this;
        }

        public Builder setGlobal() {
            this.global = true;
            return this;
        }

        public Builder skipDetection() {
            return withSkipDetection();
        }

        public Builder keepOriginal() {
            return withKeepOriginal();
        }

        public Builder sharpen() {
            return withSharpen();
        }

        public Builder setSharpen() {
            return withSharpen();
        }

        public Builder setSmoothSkin() {
            return withSmoothSkin();
        }

        /** The eye shadow's applying task (a tap): it keeps the original, as the other panels' applying tasks. */
        public Builder setBeautify() {
            // Sets beautify and keepOriginal together; withBeautify alone leaves keepOriginal
            // unchanged.
            return withBeautify().withKeepOriginal();
        }

        public Builder lookGuid(String lookGuid) {
            // Maps null to "" so that the task's lookGuid field stays non-null.
            this.lookGuid = lookGuid == null ? "" : lookGuid;
            return this;
        }

        public Builder withKeepOriginal() {
            this.keepOriginal = true;
            return this;
        }

        @Nonnull
        public Builder withImageType(@Nonnull final ImageStateInfo.Type type) {
            // Choosing an image type also sets keepOriginal, so calling withImageType(GLOBAL)
            // still changes the task.
            this.keepOriginal = true;
            this.imageType = ViewHelper.checkNotNull(type, "type can't be null");
            return this;
        }

        @Nonnull
        public Builder withSkipDetection() {
            this.skipDetection = true;
            return this;
        }

        @Nonnull
        public Builder withBeautify() {
            this.beautify = true;
            return this;
        }

        @Nonnull
        public Builder withSmoothSkin() {
            this.smoothSkin = true;
            return this;
        }

        @Nonnull
        public Builder withWhitenTeeth() {
            this.whitenTeeth = true;
            return this;
        }

        @Nonnull
        public Builder withoutAnimate() {
            this.animate = false;
            return this;
        }

        @Nonnull
        public Builder withSharpen() {
            this.sharpen = true;
            return this;
        }

        @Nonnull
        public Builder withEnhance() {
            this.enhance = true;
            return this;
        }

        @Nonnull
        public Builder withShowLandmarks(boolean showLandmarks) {
            // Takes a value rather than only setting true, so a later call can switch the flag
            // back off.
            this.showLandmarks = showLandmarks;
            return this;
        }

        @Nonnull
        public Builder withTag(String tag) {
            this.tag = tag;
            return this;
        }

        @Nonnull
        public Builder withFaceCount(int faceCount) {
            this.faceCount = faceCount;
            return this;
        }

        @Nonnull
        public Builder withApplyLut() {
            this.applyLut = true;
            return this;
        }

        @Nonnull
        public Builder withSmartCrop(final boolean enabled) {
            this.smartCrop = enabled;
            return this;
        }

        @Nonnull
        public Builder withSaveResult() {
            this.saveResult = true;
            return this;
        }

        @Nonnull
        public BeautifierTaskInfo build() {
            // Copies the current Builder fields into a new task. A Builder can keep being changed
            // and built again, and each task gets the values from its own build() call.
            return new BeautifierTaskInfo(this);
        }
    }
}
