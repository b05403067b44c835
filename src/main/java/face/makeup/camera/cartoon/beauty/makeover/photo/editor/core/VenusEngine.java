// Stand-in for the native makeup engine (Venus); the engine is not rebuilt: it keeps the model paths it is given and renders no makeup effect.
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.core;

import com.cyberlink.clgpuimage.CLMakeupLive3DEyebrowFilter;
import com.cyberlink.clgpuimage.CLMakeupLive3DEyebrowWarpFilter;
import com.cyberlink.clgpuimage.CLMakeupLive3DFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveBlushFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveEyeContactFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveEyeFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFaceArtFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFaceContourFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFaceDistortionFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFaceReshapeFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveFoundationFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveHairDyeFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveLipStickFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveObject3DWarpFilter;
import com.cyberlink.clgpuimage.CLMakeupLiveSmoothFilter;
import com.cyberlink.clgpuimage.CLStickerLiveFilter;
import com.cyberlink.youcammakeup.jniproxy.FaceAlignment;
import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.ImageBuffer;
import com.cyberlink.youcammakeup.jniproxy.MakeupSetting;
import com.cyberlink.youcammakeup.jniproxy.SixPointFeature;
import com.cyberlink.youcammakeup.jniproxy.z;

/**
 * The makeup engine as the editor calls it. It reports its model versions, keeps the model paths,
 * copies the source to the destination on a render (no effect is drawn) and fills no live
 * metadata.
 */
public class VenusEngine {
    static final String MODEL_VERSION = "1";

    private volatile String cadePath = "";
    private volatile String regressorPath = "";
    private volatile String classifierPath = "";
    private volatile String hairDyePath = "";
    private volatile String hairDyeLivePath = "";
    private volatile String acneSegPath = "";
    private volatile String acneLevelPath = "";
    private volatile int progress;

    // ---- lifecycle ----

    /** Prepares the engine for a screen that uses it; the stand-in keeps nothing to set up. */
    public void initialize() {
    }

    /** Pairs with initialize(); the stand-in holds nothing to free. */
    public void release() {
    }

    // ---- models ----

    /** Fills the versions of the face models (cade, regressor, classifier); 0 is success. */
    public int getInternalModelVersion(z versions) {
        versions.add(MODEL_VERSION);
        versions.add(MODEL_VERSION);
        versions.add(MODEL_VERSION);
        return 0;
    }

    public boolean getHairColorModelVersion(z versions) {
        versions.add(MODEL_VERSION);
        return true;
    }

    public boolean getAcneDetectionModelVersion(z versions) {
        versions.add(MODEL_VERSION);
        versions.add(MODEL_VERSION);
        return true;
    }

    public void setInternalModelPaths(String cade, String regressor, String classifier) {
        this.cadePath = cade;
        this.regressorPath = regressor;
        this.classifierPath = classifier;
    }

    public boolean setHairDyeModelPaths(String path) {
        this.hairDyePath = path;
        return path != null && !path.isEmpty();
    }

    public boolean setHairDyeLiveModelPaths(String path) {
        this.hairDyeLivePath = path;
        return path != null && !path.isEmpty();
    }

    public boolean setAcneDetectionModelPaths(String segPath, String levelPath) {
        this.acneSegPath = segPath;
        this.acneLevelPath = levelPath;
        return segPath != null && !segPath.isEmpty();
    }

    public String getCadeModelPath() {
        return cadePath;
    }

    // ---- photo makeup ----

    /** Puts the face the makeup is rendered for; accepted when it has a face box. */
    public boolean applyFaceData(ImageBuffer image, FaceRect rect, FaceAlignment alignment, SixPointFeature left, SixPointFeature right) {
        return image != null && rect != null && rect.getRight() > rect.getLeft() && rect.getBottom() > rect.getTop();
    }

    /** Renders the setting's makeup: the stand-in copies the source unchanged. */
    public boolean getMakeupImage(ImageBuffer source, ImageBuffer destination, MakeupSetting setting) {
        if (source == null || destination == null) {
            return false;
        }
        progress = 0;
        destination.copyFrom(source);
        progress = 100;
        return true;
    }

    public int getMakeupImageProgress() {
        return progress;
    }

    /** Starts the render progress over; true when the engine took it. */
    public boolean resetGetMakeupImageProgress() {
        progress = 0;
        return true;
    }

    public void resetCache() {
        progress = 0;
    }

    /** Moves the alignment to the edited feature points; the stand-in keeps the setting's alignment. */
    public void projectAlignmentData(ImageBuffer image, MakeupSetting setting, Object source, Object target) {
    }

    public void clearHairDyeMask(ImageBuffer mask) {
    }

    // ---- live camera ----

    /** Fills the live filters' metadata for this frame; nothing changes, so no update flag is set. */
    public boolean fillLiveMetadata(CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContacts,
                                    CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeups,
                                    CLMakeupLiveLipStickFilter.LipstickData[] lipsticks,
                                    CLMakeupLiveBlushFilter.LiveBlushMakeupdata[] blushes,
                                    CLMakeupLiveSmoothFilter.LiveSmoothMetadata[] smooths,
                                    CLMakeupLiveFilter.LiveFrameInformation[] frameInfos,
                                    CLMakeupLiveFoundationFilter.LiveFoundationData[] foundations,
                                    CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshapes,
                                    CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortions,
                                    CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3DWarps,
                                    CLMakeupLive3DFilter.LiveObject3DMetadata[] object3Ds,
                                    CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArts,
                                    CLMakeupLiveFilter.LiveDynamicRangeMetadata[] dynamicRanges,
                                    CLStickerLiveFilter.StickerData[] stickers,
                                    CLMakeupLiveHairDyeFilter.HairDyeData[] hairDyes,
                                    CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3Ds,
                                    CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3Ds,
                                    CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContours,
                                    boolean[] updateFlags) {
        if (updateFlags != null) {
            java.util.Arrays.fill(updateFlags, false);
        }
        return true;
    }
}
