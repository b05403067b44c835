/*
 * Holds reusable makeup metadata buffers for three face slots and moves them from the engine to a
 * live filter. The constructor allocates every array and fills each slot once, so the same objects
 * are reused on every frame. applyUpdates has the engine write into these buffers and into
 * updateFlags. applyPendingUpdates then passes the buffers to the filter with those flags, while
 * applyEmptyUpdates passes the same cached buffers with all flags false. getStickers takes a
 * snapshot of the sticker slots.
 */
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
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.annotation.Nonnull;

public final class LiveMakeupSession {
    /** All flags false: pass the cached data without marking any face as updated. */
    private static final boolean[] noChanges = new boolean[3];

    private final VenusEngine engine;
    private final CLMakeupLiveFilter filter;
    /**
     * One flag per face slot. Only the engine writes it, in applyUpdates, and applyPendingUpdates
     * reads it, so call applyUpdates first to pass this frame's flags.
     */
    private final boolean[] updateFlags;

    private final CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[] eyeContacts;
    /**
     * Indexed by face slot and then by one of two entries per face. Only the outer array is
     * created in the constructor, and initMetadata fills in the rows.
     */
    private final CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[][] eyeMakeups;
    private final CLMakeupLiveLipStickFilter.LipstickData[] lipsticks;
    private final CLMakeupLiveBlushFilter.LiveBlushMakeupdata[] blushes;
    private final CLMakeupLiveSmoothFilter.LiveSmoothMetadata[] smooths;
    private final CLMakeupLiveFilter.LiveFrameInformation[] frameInfos;
    private final CLMakeupLiveFoundationFilter.LiveFoundationData[] foundations;
    private final CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[] faceReshapes;
    private final CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[] faceDistortions;
    private final CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[] object3DWarps;
    private final CLMakeupLive3DFilter.LiveObject3DMetadata[] object3Ds;
    private final CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[] faceArts;
    private final CLMakeupLiveFilter.LiveDynamicRangeMetadata[] dynamicRanges;
    private final CLStickerLiveFilter.StickerData[] stickers;
    private final CLMakeupLiveHairDyeFilter.HairDyeData[] hairDyes;
    private final CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[] eyebrow3Ds;
    private final CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[] eyebrowWarp3Ds;
    private final CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[] faceContours;

    public LiveMakeupSession(@Nonnull final VenusEngine engine, @Nonnull final CLMakeupLiveFilter filter) {
        this.engine = engine;
        this.filter = filter;
        // Every array has exactly 3 slots to match the count 3 passed in applyToFilter. Changing
        // one size means changing all of them and that argument.
        updateFlags = new boolean[3];
        eyeContacts = new CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata[3];
        eyeMakeups = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[3][];
        lipsticks = new CLMakeupLiveLipStickFilter.LipstickData[3];
        blushes = new CLMakeupLiveBlushFilter.LiveBlushMakeupdata[3];
        smooths = new CLMakeupLiveSmoothFilter.LiveSmoothMetadata[3];
        frameInfos = new CLMakeupLiveFilter.LiveFrameInformation[3];
        foundations = new CLMakeupLiveFoundationFilter.LiveFoundationData[3];
        faceReshapes = new CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata[3];
        faceDistortions = new CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata[3];
        object3DWarps = new CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata[3];
        object3Ds = new CLMakeupLive3DFilter.LiveObject3DMetadata[3];
        faceArts = new CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata[3];
        dynamicRanges = new CLMakeupLiveFilter.LiveDynamicRangeMetadata[3];
        stickers = new CLStickerLiveFilter.StickerData[3];
        hairDyes = new CLMakeupLiveHairDyeFilter.HairDyeData[3];
        eyebrow3Ds = new CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata[3];
        eyebrowWarp3Ds = new CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata[3];
        faceContours = new CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata[3];

        // This must run before any apply call so that no slot handed to the engine or the filter
        // is null.
        initMetadata();
    }

    /**
     * Allocates a fresh object in every slot. The arrays are final and nothing here replaces the
     * elements later, so callers can hold on to these objects.
     */
    private void initMetadata() {
        for (int i = 0; i < 3; i++) {
            eyeContacts[i] = new CLMakeupLiveEyeContactFilter.LiveEyeContactMetadata();
            eyeMakeups[i] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata[2];
            eyeMakeups[i][0] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata();
            eyeMakeups[i][1] = new CLMakeupLiveEyeFilter.LiveEyeMakeupMetadata();
            lipsticks[i] = new CLMakeupLiveLipStickFilter.LipstickData();
            blushes[i] = new CLMakeupLiveBlushFilter.LiveBlushMakeupdata();
            smooths[i] = new CLMakeupLiveSmoothFilter.LiveSmoothMetadata();
            frameInfos[i] = new CLMakeupLiveFilter.LiveFrameInformation();
            foundations[i] = new CLMakeupLiveFoundationFilter.LiveFoundationData();
            faceReshapes[i] = new CLMakeupLiveFaceReshapeFilter.LiveFaceReshapeMetadata();
            faceDistortions[i] = new CLMakeupLiveFaceDistortionFilter.LiveFaceDistortionMetadata();
            object3DWarps[i] = new CLMakeupLiveObject3DWarpFilter.LiveObject3DWarpMetadata();
            object3Ds[i] = new CLMakeupLive3DFilter.LiveObject3DMetadata();
            faceArts[i] = new CLMakeupLiveFaceArtFilter.LiveFaceArtMetadata();
            dynamicRanges[i] = new CLMakeupLiveFilter.LiveDynamicRangeMetadata();
            stickers[i] = new CLStickerLiveFilter.StickerData();
            hairDyes[i] = new CLMakeupLiveHairDyeFilter.HairDyeData();
            eyebrow3Ds[i] = new CLMakeupLive3DEyebrowFilter.LiveEyebrow3DMetadata();
            eyebrowWarp3Ds[i] = new CLMakeupLive3DEyebrowWarpFilter.LiveEyebrowWarp3DMetadata();
            faceContours[i] = new CLMakeupLiveFaceContourFilter.LiveFaceContourMetadata();
        }
    }

    /**
     * Returns the engine's boolean result. The arrays are passed by reference, so the engine's
     * output lands in the existing metadata objects and in updateFlags. Nothing reaches the filter
     * until applyPendingUpdates or applyEmptyUpdates runs.
     */
    public boolean applyUpdates() {
        return engine.fillLiveMetadata(eyeContacts, eyeMakeups, lipsticks, blushes, smooths, frameInfos, foundations, faceReshapes, faceDistortions, object3DWarps, object3Ds, faceArts, dynamicRanges, stickers, hairDyes, eyebrow3Ds, eyebrowWarp3Ds, faceContours, updateFlags);
    }

    /**
     * Before the first applyUpdates call, every flag is still false because a new boolean array
     * defaults to false, so this behaves like applyEmptyUpdates.
     */
    public void applyPendingUpdates() {
        applyToFilter(updateFlags);
    }

    /**
     * noChanges is a static array shared by every session, so it must never be written.
     */
    public void applyEmptyUpdates() {
        applyToFilter(noChanges);
    }

    private void applyToFilter(@Nonnull final boolean[] flags) {
        // The argument order differs from fillLiveMetadata: eyebrow3Ds and eyebrowWarp3Ds come
        // right after smooths here but after hairDyes there. Keep each order when editing. The
        // trailing 3 is the slot count.
        filter.setFrameMetadata(eyeContacts, eyeMakeups, lipsticks, blushes, smooths, eyebrow3Ds, eyebrowWarp3Ds, frameInfos, foundations, faceReshapes, faceDistortions, object3DWarps, object3Ds, faceArts, dynamicRanges, stickers, hairDyes, faceContours, flags, 3);
    }

    /**
     * Guava copies only the array slots, so the list holds the same StickerData objects. Values
     * the engine writes into them later still show through the list.
     */
    public List<CLStickerLiveFilter.StickerData> getStickers() {
        return ImmutableList.copyOf(stickers);
    }
}
