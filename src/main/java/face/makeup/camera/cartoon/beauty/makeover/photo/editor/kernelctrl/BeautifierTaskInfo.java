package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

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
    private final boolean keepOriginal;
    private final boolean skipDetection;
    private final boolean beautify;
    private final boolean smoothSkin;
    private final boolean whitenTeeth;

    private final boolean animate;
    private final boolean sharpen;
    private final boolean enhance;
    private final boolean showLandmarks;

    private final boolean blurBackground;

    private final boolean applyLut;

    private final boolean smartCrop;

    private final boolean saveResult;

    private final @Nonnull
    ResultBufferType resultBufferType;

    private final @Nonnull
    String tag;

    private final int faceCount;

    private final PhotoQuality quality;

    // processed, pending and viewEngineState are the only mutable fields. The package changes them
    // through setters after the task is built.
    private boolean processed;

    private boolean pending;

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
    }

    // The copy keeps processed but not pending, so a copy always starts not pending. The engine
    // state goes into a fresh EngineImage instead of sharing the source's object.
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
        this.processed = src.processed;
        // A null engine state stays null in the copy.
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

    void setProcessed(boolean processed) {
        this.processed = processed;
    }

    public boolean isProcessed() {
        return processed;
    }

    // Stores the given object as is; unlike the copy constructor, nothing is copied here.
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

    // Only SMART_HD and ULTRA_HIGH count as high quality. Any other value, including null, gives
    // false.
    boolean isHighQuality() {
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
        private ImageStateInfo.Type imageType = ImageStateInfo.Type.GLOBAL;

        private boolean keepOriginal;
        private boolean skipDetection;
        private boolean beautify;
        private boolean smoothSkin;
        private boolean whitenTeeth;

        /**
         * Animation is on unless withoutAnimate is called; smart crop likewise defaults to on.
         */
        private boolean animate = true;
        private boolean sharpen;
        private boolean enhance;

        private boolean showLandmarks;

        /**
         * No builder method changes this, so every built task uses ACCESSORY, and copies keep it.
         */
        private ResultBufferType resultBufferType = ResultBufferType.ACCESSORY;

        private String tag = "";

        private boolean applyLut;

        private boolean blurBackground;

        /**
         * This is read when the builder is created, not at build(). A builder kept around keeps
         * the index from that moment unless withFaceCount overrides it.
         */
        private int faceCount = FaceDataUnit.getCurrentIndex();

        private boolean smartCrop = true;
        /**
         * This is also read from preferences when the builder is created. No builder method
         * changes it.
         */
        private PhotoQuality quality = PreferenceHelper.getPhotoQuality();

        private boolean saveResult;

        /**
         * Most with* methods only switch a flag on and cannot be undone on the same builder.
         * withShowLandmarks and withSmartCrop take the value instead.
         */
        @Nonnull
        public Builder withKeepOriginal() {
            this.keepOriginal = true;
            return this;
        }

        @Nonnull
        public Builder withImageType(@Nonnull final ImageStateInfo.Type type) {
            // Choosing an image type also turns keepOriginal on, and nothing in the builder turns
            // it off again.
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
            return new BeautifierTaskInfo(this);
        }
    }
}
