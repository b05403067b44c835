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
import com.cyberlink.youcammakeup.jniproxy.ModelVersionVector;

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
    private volatile boolean hairDyeBrushAdd;
    private volatile int hairDyeBrushSize;

    // ---- lifecycle ----

    /** Prepares the engine for a screen that uses it; the stand-in keeps nothing to set up. */
    public void initialize() {
    }

    /** Pairs with initialize(); the stand-in holds nothing to free. */
    public void release() {
    }

    // ---- models ----

    /** Fills the versions of the face models (cade, regressor, classifier); 0 is success. */
    public int getInternalModelVersion(ModelVersionVector versions) {
        versions.add(MODEL_VERSION);
        versions.add(MODEL_VERSION);
        versions.add(MODEL_VERSION);
        return 0;
    }

    public boolean getHairColorModelVersion(ModelVersionVector versions) {
        versions.add(MODEL_VERSION);
        return true;
    }

    public boolean getAcneDetectionModelVersion(ModelVersionVector versions) {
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

    /** The fine-tune brush: adding to (or erasing from) the hair mask, size in pixels. */
    public void setHairDyeBrush(boolean add, int size) {
        this.hairDyeBrushAdd = add;
        this.hairDyeBrushSize = size;
    }

    /** Keeps the brush strokes on the hair mask; the stand-in draws no strokes, so there is nothing to keep. */
    public boolean applyHairDyeBrush() {
        return hairDyeBrushSize > 0;
    }

    /** Drops the brush strokes since the last apply. */
    public boolean cancelHairDyeBrush() {
        return true;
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

    // ---- shade finder (colour matching is plain CIELAB arithmetic, no model needed) ----

    private com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode shadeFinderMode;

    public void setShadeFinderMode(com.cyberlink.youcammakeup.jniproxy.ShadeFinderMode mode) {
        this.shadeFinderMode = mode;
    }

    /**
     * Gives each palette colour its distance (CIE76 delta E) to the nearest of the measured skin
     * colours. False when no colour was measured.
     */
    public boolean runShadeFinder(int mode, int[] colors, face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.shadefinder.PaletteData[] paletteDatas) {
        if (colors == null || colors.length == 0 || paletteDatas == null) {
            return false;
        }
        for (face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.shadefinder.PaletteData data : paletteDatas) {
            double best = Double.MAX_VALUE;
            double[] lab = toLab(data.getColor());
            for (int color : colors) {
                best = Math.min(best, deltaE(lab, toLab(color)));
            }
            data.setDistance((float) best);
        }
        return true;
    }

    /**
     * The nearest lighter, darker, warmer and cooler shades of colors[start] among the other
     * colours: lighter/darker by L*, warmer/cooler by b* (yellow against blue), each the one with
     * the smallest delta E.
     */
    public boolean findNeighborShades(int[] colors, int start, com.pf.ymk.shadefinder.ShadeNeighborResult result) {
        if (colors == null || start < 0 || start >= colors.length || result == null) {
            return false;
        }
        double[] base = toLab(colors[start]);
        for (int i = 0; i < colors.length; i++) {
            if (i == start) {
                continue;
            }
            double[] lab = toLab(colors[i]);
            double d = deltaE(base, lab);
            if (lab[0] > base[0] && d < result.lighter_item_delta_e) {
                result.lighter_item_index = i;
                result.lighter_item_delta_e = d;
            }
            if (lab[0] < base[0] && d < result.darker_item_delta_e) {
                result.darker_item_index = i;
                result.darker_item_delta_e = d;
            }
            if (lab[2] > base[2] && d < result.warmer_item_delta_e) {
                result.warmer_item_index = i;
                result.warmer_item_delta_e = d;
            }
            if (lab[2] < base[2] && d < result.cooler_item_delta_e) {
                result.cooler_item_index = i;
                result.cooler_item_delta_e = d;
            }
        }
        return true;
    }

    private static double deltaE(double[] a, double[] b) {
        double dl = a[0] - b[0];
        double da = a[1] - b[1];
        double db = a[2] - b[2];
        return Math.sqrt(dl * dl + da * da + db * db);
    }

    /** sRGB (D65) to CIELAB. */
    private static double[] toLab(int color) {
        double r = linear(((color >> 16) & 0xFF) / 255.0);
        double g = linear(((color >> 8) & 0xFF) / 255.0);
        double b = linear((color & 0xFF) / 255.0);
        double x = (0.4124 * r + 0.3576 * g + 0.1805 * b) / 0.95047;
        double y = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        double z = (0.0193 * r + 0.1192 * g + 0.9505 * b) / 1.08883;
        double fx = labF(x);
        double fy = labF(y);
        double fz = labF(z);
        return new double[]{116 * fy - 16, 500 * (fx - fy), 200 * (fy - fz)};
    }

    private static double linear(double c) {
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double labF(double t) {
        return t > 216.0 / 24389.0 ? Math.cbrt(t) : (24389.0 / 27.0 * t + 16) / 116;
    }
}
