// Stand-in for the GPU image library's live makeup filter; the plain stand-in leaves frames unchanged.
package com.cyberlink.clgpuimage;

import com.pf.makeupcam.camera.EyeModel;

import java.util.EnumMap;
import java.util.Map;

public class CLMakeupLiveFilter extends ImageFilter {
    public enum FilterCapacityMode {
        YOUCAM_MAKEUP_MODE
    }

    public enum MakeupLiveFeatures {
        OBJECT3D_WARP
    }

    /** Per-frame information the engine fills. */
    public static class LiveFrameInformation {
    }

    /** Per-frame dynamic range data the engine fills. */
    public static class LiveDynamicRangeMetadata {
    }

    private final boolean gpuQualityOk;
    private final FilterCapacityMode capacityMode;
    private final int threadCount;
    private final Map<MakeupLiveFeatures, Boolean> features = new EnumMap<>(MakeupLiveFeatures.class);
    private int frameWidth;
    private int frameHeight;

    public CLMakeupLiveFilter(boolean gpuQualityOk, int faceCount, int maxWidth, int maxHeight, int eyeCount, EyeModel eyeModel,
                              int minFaceWidth, int minFaceHeight, int maxFaceWidth, int maxFaceHeight,
                              FilterCapacityMode capacityMode, int threadCount) {
        this.gpuQualityOk = gpuQualityOk;
        this.capacityMode = capacityMode;
        this.threadCount = threadCount;
    }

    public void setFeature(MakeupLiveFeatures feature, int index, boolean enabled) {
        features.put(feature, enabled);
    }

    public void setFrameSize(int width, int height) {
        frameWidth = width;
        frameHeight = height;
    }

    private Object demoConfig;

    /** Demo settings for shows; the plain stand-in keeps them only. */
    public void setDemoConfig(Object config) {
        demoConfig = config;
    }

    public void applyDemoConfig(Object config) {
        demoConfig = config;
    }

    public void applyDemoParameters(Object parameters) {
        demoConfig = parameters;
    }

    public void setDemoSetting(Object setting) {
        demoConfig = setting;
    }

    /** The size of the frames given to the filter. */
    public void setInputSize(int width, int height) {
        setFrameSize(width, height);
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    private boolean[] lastUpdateFlags = new boolean[0];

    /** Takes one frame's makeup metadata; the plain stand-in draws no makeup and keeps only the update flags. */
    public void setFrameMetadata(CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContacts,
                  CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeups,
                  CLMakeupLiveLipStickFilter.LipstickData[] lipsticks,
                  CLMakeupLiveBlushFilter.LiveBlushMakeupdata[] blushes,
                  CLMakeupLiveSmoothFilter.LiveSmoothMetadata[] smooths,
                  CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3Ds,
                  CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3Ds,
                  LiveFrameInformation[] frameInfos,
                  CLMakeupLiveFoundationFilter.LiveFoundationData[] foundations,
                  CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshapes,
                  CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortions,
                  CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3DWarps,
                  CLMakeupLive3DFilter.LiveObject3DMetadata[] object3Ds,
                  CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArts,
                  LiveDynamicRangeMetadata[] dynamicRanges,
                  CLStickerLiveFilter.StickerData[] stickers,
                  CLMakeupLiveHairDyeFilter.HairDyeData[] hairDyes,
                  CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContours,
                  boolean[] updateFlags, int faceCount) {
        lastUpdateFlags = updateFlags.clone();
    }
}
