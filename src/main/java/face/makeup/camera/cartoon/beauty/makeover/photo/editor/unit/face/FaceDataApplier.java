/*
 * Copies face feature points, regions and an enabled flag into two keyed stores, one keyed by look
 * ID and one keyed by eyebrow pattern GUID, so each look or eyebrow style keeps its own adjusted
 * landmarks. The current beauty mode decides the route: outside eyebrow mode data goes to the look
 * store, and in eyebrow mode it goes to the eyebrow store and is also mirrored into the look
 * store. applyImageState reads the data from an ImageStateInfo through an updater, while
 * applyFeatures takes it from a beautifier task. Points for original eyebrow patterns or the
 * default look go to FaceDataUnit.FeatureCache instead of a map.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face;

import android.text.TextUtils;

import com.cyberlink.youcammakeup.jniproxy.FeaturePointGroup;
import com.cyberlink.youcammakeup.jniproxy.FeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.FeatureRegion;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceData;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData.PatternData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face.FaceDataUnit.FeatureCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face.FaceDataUnit.FeaturePointPair;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face.FaceDataUnit.FeatureRegionPair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class FaceDataApplier {
    /**
     * Returns early unless the state reaches a pattern info through its data edit center, which
     * also keeps the getter chains both updaters call from hitting null. Outside eyebrow mode the
     * look ID keys the writes; in eyebrow mode the pattern GUID does.
     */
    public static void applyImageState(ImageStateInfo imageState) {
        if (!hasFaceFeatures(imageState)) {
            return;
        }

        if (isNotEyebrowMode()) {
            new LookFeatureUpdater(imageState).run();
        } else {
            new FaceFeatureUpdater(imageState).run();
        }
    }

    /**
     * 保存人臉特徵點與區域資料
     */
    public static void applyFeatures(BeautifierTaskInfo taskInfo, FeaturePointGroup first, FeaturePointGroup second, FeatureRegion firstRegion, FeatureRegion secondRegion) {
        // Ends the call when the task or either point group is null; the region arguments are not
        // checked here.
        if (taskInfo == null || first == null || second == null) {
            return;
        }

        // Outside eyebrow mode the task tag is the look key; in eyebrow mode the key comes from
        // resolveTargetId, and an empty key from either route means nothing is stored.
        String policyId;
        boolean isNotEyebrowMode = isNotEyebrowMode();
        if (isNotEyebrowMode()) {
            policyId = taskInfo.getTag();
        } else {
            policyId = resolveTargetId();
        }
        if (TextUtils.isEmpty(policyId)) {
            return;
        }

        if (isNotEyebrowMode) {
            Stylist.getInstance().getLookPairStore().updatePoints(policyId, new FeaturePointPair(first, second));
            Stylist.getInstance().getLookPairStore().updateRegions(policyId, new FeatureRegionPair(firstRegion, secondRegion));
            // The flag is only ever set to true on this path, never cleared, so a key flagged
            // earlier stays flagged after a task that hides landmarks.
            if (taskInfo.isShowLandmarks()) {
                Stylist.getInstance().getLookPairStore().setFlag(policyId, true);
            }
        } else {
            Stylist.getInstance().getEyebrowPairStore().updatePoints(policyId, new FeaturePointPair(first, second));
            Stylist.getInstance().getEyebrowPairStore().updateRegions(policyId, new FeatureRegionPair(firstRegion, secondRegion));
            if (taskInfo.isShowLandmarks()) {
                Stylist.getInstance().getEyebrowPairStore().setFlag(policyId, true);
                // Also update the look entry
                if (!TextUtils.isEmpty(taskInfo.getTag())) {
                    String lookId = taskInfo.getTag();
                    {
                        Stylist.getInstance().getLookPairStore().updatePoints(lookId, new FeaturePointPair(first, second));
                        Stylist.getInstance().getLookPairStore().updateRegions(lookId, new FeatureRegionPair(firstRegion, secondRegion));
                        Stylist.getInstance().getLookPairStore().setFlag(lookId, true);
                    }
                }
            }
        }
    }

    /**
     * Prefers the status manager's first name; when that is empty it falls back to the GUID of the
     * current image's pattern info, and it can still return null or empty when neither exists,
     * which applyFeatures treats as no target.
     */
    private static String resolveTargetId() {
        String name = EditorFacade.statusManager.getFirstName();

        if (TextUtils.isEmpty(name)) {
            long imageId = StatusManager.getInstance().getImageId();
            ImageStateInfo imageState = EditorFacade.statusManager.getOrCreateImageState(imageId).getImageStateInfo();
            if (FaceDataApplier.hasFaceFeatures(imageState)) {
                name = imageState.getDataEditState().getDataEditCenter().getPatternInfo().getGuid();
            }
        }

        return name;
    }

    /**
     * Walks state, data edit state, data edit center and pattern info, and is true only when every
     * link is non-null, so callers can dereference that chain afterwards.
     */
    private static boolean hasFaceFeatures(ImageStateInfo imageStateInfo) {
        return imageStateInfo != null
                && imageStateInfo.getDataEditState() != null
                && imageStateInfo.getDataEditState().getDataEditCenter() != null
                && imageStateInfo.getDataEditState().getDataEditCenter().getPatternInfo() != null;
    }

    private static boolean isNotEyebrowMode() {
        return StatusManager.getInstance().getBeautyMode() != BeautyMode.EYE_BROW;
    }

    /**
     * Reads the look ID outside eyebrow mode and the pattern GUID in eyebrow mode, then asks the
     * matching store whether that key is flagged; any exception, such as a null center or pattern
     * info, yields false.
     */
    public static boolean isStylistApplied(DataEditCenter center) {
        try {
            String policyId;

            boolean isNotEyebrowMode = isNotEyebrowMode();
            if (isNotEyebrowMode) {
                policyId = center.getLookId();
            } else {
                policyId = center.getPatternInfo().getGuid();
            }

            if (TextUtils.isEmpty(policyId)) {
                return false;
            }

            if (isNotEyebrowMode) {
                return Stylist.getInstance().getLookPairStore().isFlagged(policyId);
            }

            return Stylist.getInstance().getEyebrowPairStore().isFlagged(policyId);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Copies one entry to another key, always in the look store whatever the mode. Example:
     * copying A to B when A has no stored points gives B the pair from the getPoints fallback,
     * FeatureCache's current pair, and when A has no regions B's region entry is removed.
     */
    public static void copyStylistEntry(String fromId, String toId) {
        if (TextUtils.isEmpty(fromId) || TextUtils.isEmpty(toId)) {
            return;
        }

        LookPairStore store = Stylist.getInstance().getLookPairStore();

        // keep mapping
        if (!store.isNew(fromId)) {
            store.markSet(toId);
        }

        // copy points
        FeaturePointPair pointPair = store.getPoints(fromId);
        if (pointPair != null) {
            store.updatePoints(toId, new FeaturePointPair(pointPair.getFirst(), pointPair.getSecond()));
        } else {
            // Reached when the source holds a stored null or the cache fallback is null;
            // updatePoints then stores that null under toId, or writes it to the shared cache when
            // toId is the default look.
            store.updatePoints(toId, null);
        }

        // copy regions
        FeatureRegionPair regionPair = store.getRegions(fromId);
        if (regionPair != null) {
            store.updateRegions(toId, new FeatureRegionPair(regionPair.getFirst(), regionPair.getSecond()));
        } else {
            store.updateRegions(toId, null);
        }

        // copy flag
        store.setFlag(toId, store.isFlagged(fromId));
    }

    /**
     * Pulls one face's data out of an ImageStateInfo: run resolves the key, then writes points,
     * regions and flag in that order through the subclass hooks. The state's faceIndex must be a
     * valid index into getFaces(), otherwise the list lookup throws.
     */
    private static abstract class FeatureUpdateTask implements Runnable {
        protected final ImageStateInfo imageState;

        FeatureUpdateTask(ImageStateInfo imageState) {
            this.imageState = imageState;
        }

        @Override
        public void run() {
            String targetId = getTargetId();
            FaceData faceData = imageState.getFaces().get(imageState.faceIndex);
            applyPoints(targetId, faceData.getFeaturePoints().getFirst(), faceData.getFeaturePoints().getSecond());
            applyRegions(targetId, faceData.getRegionFirst(), faceData.getRegionSecond());
            // The flag follows the image state's enabled switch, so unlike applyFeatures this path
            // can also clear it.
            applyFlag(targetId, imageState.isEnabled());
        }

        protected abstract String getTargetId();

        protected abstract void applyRegions(String targetId, FeatureRegion regionFirst, FeatureRegion regionSecond);

        protected abstract void applyPoints(String targetId, FeaturePointGroup pointFirst, FeaturePointGroup pointSecond);

        protected abstract void applyFlag(String targetId, boolean flag);
    }

    /**
     * Writes all three parts to the look store under the look ID; an empty look ID sends the
     * points to FeatureCache's current pair through LookPairStore.updatePoints, while regions and
     * flag are still stored under that empty ID.
     */
    private static final class LookFeatureUpdater extends FeatureUpdateTask {

        LookFeatureUpdater(ImageStateInfo imageState) {
            super(imageState);
        }

        @Override
        protected String getTargetId() {
            return imageState.getDataEditState().getDataEditCenter().getLookId();
        }

        @Override
        protected void applyRegions(String targetId, FeatureRegion regionFirst, FeatureRegion regionSecond) {
            Stylist.getInstance().getLookPairStore().updateRegions(targetId, new FeatureRegionPair(regionFirst, regionSecond));
        }

        @Override
        protected void applyPoints(String targetId, FeaturePointGroup pointFirst, FeaturePointGroup pointSecond) {
            Stylist.getInstance().getLookPairStore().updatePoints(targetId, new FeaturePointPair(pointFirst, pointSecond));
        }

        @Override
        protected void applyFlag(String targetId, boolean flag) {
            Stylist.getInstance().getLookPairStore().setFlag(targetId, flag);
        }
    }

    /**
     * Writes to the eyebrow store under the pattern GUID and repeats each write in the look store
     * under the current look ID whenever that ID is non-empty; the look ID is read again for each
     * of the three writes.
     */
    private static final class FaceFeatureUpdater extends FeatureUpdateTask {

        FaceFeatureUpdater(ImageStateInfo imageState) {
            super(imageState);
        }

        @Override
        protected String getTargetId() {
            return imageState.getDataEditState().getDataEditCenter().getPatternInfo().getGuid();
        }

        private String getSecondaryId() {
            return imageState.getDataEditState().getDataEditCenter().getLookId();
        }

        @Override
        protected void applyPoints(String targetId, FeaturePointGroup pointFirst, FeaturePointGroup pointSecond) {
            Stylist.getInstance().getEyebrowPairStore().updatePoints(targetId, new FeaturePointPair(pointFirst, pointSecond));

            String lookId = getSecondaryId();
            if (!TextUtils.isEmpty(lookId)) {
                Stylist.getInstance().getLookPairStore().updatePoints(lookId, new FeaturePointPair(pointFirst, pointSecond));
            }
        }

        @Override
        protected void applyRegions(String targetId, FeatureRegion regionFirst, FeatureRegion regionSecond) {
            Stylist.getInstance().getEyebrowPairStore().updateRegions(targetId, new FeatureRegionPair(regionFirst, regionSecond));

            String lookId = getSecondaryId();
            if (!TextUtils.isEmpty(lookId)) {
                Stylist.getInstance().getLookPairStore().updateRegions(lookId, new FeatureRegionPair(regionFirst, regionSecond));
            }
        }

        @Override
        protected void applyFlag(String targetId, boolean flag) {
            Stylist.getInstance().getEyebrowPairStore().setFlag(targetId, flag);

            String lookId = getSecondaryId();
            if (!TextUtils.isEmpty(lookId)) {
                Stylist.getInstance().getLookPairStore().setFlag(lookId, flag);
            }
        }
    }

    /**
     * Keyed storage shared by both stores: markedIds records keys passed to markSet, the two maps
     * hold point and region pairs, and flaggedIds holds keys whose flag is on. Subclasses decide
     * where updates go, while the package-private store methods write the maps directly.
     */
    public abstract static class PairStore {
        private final Set<String> markedIds = new HashSet<>();
        private final Map<String, FaceDataUnit.FeaturePointPair> pointsById = new HashMap<>();
        private final Map<String, FaceDataUnit.FeatureRegionPair> regionsById = new HashMap<>();
        private final Set<String> flaggedIds = new HashSet<>();

        /**
         * True for any key not passed to markSet since the last clear.
         */
        public final boolean isNew(String id) {
            return !markedIds.contains(id);
        }

        public final void markSet(String id) {
            markedIds.add(id);
        }

        protected abstract void updatePoints(String id, FaceDataUnit.FeaturePointPair pointPair);

        void storePoints(String id, FaceDataUnit.FeaturePointPair pointPair) {
            pointsById.put(id, pointPair);
        }

        /**
         * A missing key falls back to FeatureCache's current pair, but a key stored with a null
         * value returns null because the key's presence is checked, not its value.
         */
        public FaceDataUnit.FeaturePointPair getPoints(String id) {
            return pointsById.containsKey(id) ? pointsById.get(id) : FaceDataUnit.FeatureCache.getCurrent();
        }

        protected abstract void updateRegions(String id, FaceDataUnit.FeatureRegionPair regionPair);

        /**
         * A null pair, or a pair whose getFirst or getSecond returns null, removes the key instead
         * of storing it, so getRegions then returns null for that key.
         */
        void storeRegions(String id, FaceDataUnit.FeatureRegionPair regionPair) {
            if (regionPair == null || regionPair.getFirst() == null || regionPair.getSecond() == null) {
                regionsById.remove(id);
            } else {
                regionsById.put(id, regionPair);
            }
        }

        public final FaceDataUnit.FeatureRegionPair getRegions(String id) {
            return regionsById.containsKey(id) ? regionsById.get(id) : null;
        }

        protected abstract void updateFlag(String id, boolean flag);

        /**
         * Setting false removes the key, so an unflagged key and an unknown key look the same to
         * isFlagged.
         */
        public void setFlag(String id, boolean flag) {
            if (flag) {
                flaggedIds.add(id);
            } else {
                flaggedIds.remove(id);
            }
        }

        public boolean isFlagged(String id) {
            return flaggedIds.contains(id);
        }

        /**
         * Empties all four collections together; FeatureCache, which getPoints falls back to, is
         * left as it is.
         */
        public void clear() {
            markedIds.clear();
            pointsById.clear();
            regionsById.clear();
            flaggedIds.clear();
        }
    }

    /**
     * 以眉型 GUID 作為 Key 的資料庫。
     */
    public static class EyebrowPairStore extends PairStore {
        /**
         * Built when the class is first initialized, so it is seeded from whatever edit data and
         * current face exist at that moment.
         */
        public static final EyebrowPairStore INSTANCE = new EyebrowPairStore();

        /**
         * Seeds the store with the current pattern GUID: marks it, stores the current UI face's
         * points and regions, and flags it when the current image state is enabled. Nothing is
         * seeded when there is no pattern info or its GUID is empty, and points for an ORIGINAL
         * pattern go to FeatureCache instead.
         */
        public EyebrowPairStore() {
            final DataEditCenter.EditPatternInfo patternInfo = EditorFacade.getEditData().getPatternInfo();
            if (patternInfo != null && !TextUtils.isEmpty(patternInfo.getGuid())) {
                markSet(patternInfo.getGuid());

                final FaceData face = FaceDataUnit.getCurrentUiFace();
                final FeaturePoints fp = face.getFeaturePoints();
                updatePoints(patternInfo.getGuid(), new FaceDataUnit.FeaturePointPair(fp.getFirst(), fp.getSecond()));
                updateRegions(patternInfo.getGuid(), new FaceDataUnit.FeatureRegionPair(face.getRegionFirst(), face.getRegionSecond()));

                ImageStateInfo imageState = EditorFacade.getCurrentImageState();
                updateFlag(patternInfo.getGuid(), imageState != null && imageState.isEnabled());
            }
        }

        @Override
        protected final void updatePoints(String id, FaceDataUnit.FeaturePointPair pointPair) {
            // An ID with no pattern is logged with a stack trace and its points are dropped.
            // ORIGINAL patterns write FeatureCache's current pair instead of a map entry, so all
            // original eyebrows share one point pair, the same one LookPairStore uses for the
            // default look.
            PatternData patternData = PanelDataCenter.getPattern(id);
            if (patternData == null) {
                Log.g("EyebrowMap", "updatePair, pattern is null, id: " + id
                        + ", makeupMode: " + EditorFacade.statusManager.getMakeupMode()
                        + ", beautyMode: " + EditorFacade.statusManager.getBeautyMode(), new Throwable("Eyebrow updatePair, pattern is null! pattern id: " + id));
                return;
            }

            switch (patternData.getType()) {
                case ORIGINAL:
                    FaceDataUnit.FeatureCache.setCurrent(pointPair);
                    break;
                default:
                    // eyebrow map
                    storePoints(id, pointPair);
                    break;
            }
        }

        @Override
        protected final void updateRegions(String id, FaceDataUnit.FeatureRegionPair regionPair) {
            storeRegions(id, regionPair);
        }

        @Override
        protected final void updateFlag(String id, boolean flag) {
            setFlag(id, flag);
        }
    }

    /**
     * 以 Look GUID 作為 Key 的資料庫。
     */
    public static class LookPairStore extends PairStore {
        public static final LookPairStore INSTANCE = new LookPairStore();

        /**
         * The default look ID always reads FeatureCache's current pair and ignores the map,
         * matching updatePoints, which never stores under that ID.
         */
        @Override
        public final FeaturePointPair getPoints(String id) {
            if ("default_original_looks".equals(id)) {
                return FeatureCache.getCurrent();
            }
            return super.getPoints(id);
        }

        @Override
        protected final void updatePoints(String id, FaceDataUnit.FeaturePointPair pointPair) {
            // A null or empty ID is handled like the default look and writes the shared cache.
            if (TextUtils.isEmpty(id) || "default_original_looks".equals(id)) {
                FeatureCache.setCurrent(pointPair);
            } else {
                storePoints(id, pointPair);
            }
        }

        @Override
        protected final void updateRegions(String id, FaceDataUnit.FeatureRegionPair regionPair) {
            storeRegions(id, regionPair);
        }

        @Override
        protected final void updateFlag(String id, boolean flag) {
            setFlag(id, flag);
        }
    }
}
