/*
 * Gives static access to the faces detected in the current image: UI and engine face lists for the
 * global or fine-tune session, and the face at the current index with EMPTY_FACE as the fallback.
 * Static caches of feature points and regions can be filled and later written back onto a FaceData
 * until clearCache resets them. The pair classes pass their point groups and regions through
 * VenusHelper copy helpers when built and on every get, and FeatureCache holds the current and
 * initial point pairs that FaceDataApplier's stores fall back to.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face;

import com.cyberlink.youcammakeup.jniproxy.FaceRect;
import com.cyberlink.youcammakeup.jniproxy.FeaturePointGroup;
import com.cyberlink.youcammakeup.jniproxy.FeaturePoints;
import com.cyberlink.youcammakeup.jniproxy.FeatureRegion;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionStateHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * FaceData 管理類別
 */
public final class FaceDataUnit {
    /**
     * Immutable shared fallback returned whenever face data is not ready, so a returned list
     * cannot be added to.
     */
    private static final List<FaceData> emptyFaces = Collections.emptyList();
    /**
     * 空的人臉資料，取得人臉失敗時回傳。
     */
    public static final FaceData EMPTY_FACE = new FaceData(0);

    public static List<FaceData> getUiFaceList() {
        return getUiFaceList(SessionType.GLOBAL);
    }

    /**
     * Readiness is checked on the current image state whatever the session type, then the
     * session's state supplies the list; if either step fails, the failure is logged and the
     * shared empty list is returned.
     */
    @SuppressWarnings("WeakerAccess")
    public static List<FaceData> getUiFaceList(SessionType sessionType) {
        if (EditorFacade.statusManager.getCurrentImageState().isInitialized()) {
            ImageStateInfo currSessionState = getSessionState(sessionType);
            if (currSessionState != null) {
                return currSessionState.getFaces();
            }
        }
        Log.e("FaceDataUnit", "#sessionUiFaceList, face info is not initialized");
        return emptyFaces;
    }

    public static List<FaceData> getEngineFaceList() {
        return getEngineFaceList(SessionType.GLOBAL);
    }

    @SuppressWarnings("WeakerAccess")
    public static List<FaceData> getEngineFaceList(SessionType sessionType) {
        if (EditorFacade.statusManager.getCurrentImageState().isInitialized()) {
            // Only logs when the requested session is not initialized; the engine list is still
            // returned from its state.
            if (!getSessionStatus(sessionType).isInitialized()) {
                Log.e("FaceDataUnit", "sessionType " + sessionType + " face info is not initialized");
            }
            ImageStateInfo currSessionState = getSessionState(sessionType);
            if (currSessionState != null) {
                // Engine faces are the state's secondary faces, while the UI list comes from
                // getFaces.
                return currSessionState.getSecondaryFaces();
            }
        }
        Log.e("FaceDataUnit", "#sessionEngineFaceList, face info is not initialized");
        return emptyFaces;
    }

    public static ImageStateInfo getSessionState(SessionType sessionType) {
        return getSessionStatus(sessionType).getImageStateInfo();
    }

    private static SessionStateHolder getSessionStatus(SessionType sessionType) {
        // FINE_TUNE reads the fine-tune holder for the current image ID; GLOBAL, the only other
        // type, uses getOrCreateImageState.
        switch (sessionType) {
            case FINE_TUNE:
                return EditorFacade.statusManager.getFineTuneImageState(EditorFacade.statusManager.getImageId());
            default:
                return EditorFacade.statusManager.getOrCreateImageState(EditorFacade.statusManager.getImageId());
        }
    }

    public static int getCurrentIndex() {
        // -2 marks an uninitialized image and is never a valid list index, so getUiFace and
        // getEngineFace end in their catch and return EMPTY_FACE.
        return EditorFacade.statusManager.getCurrentImageState().isInitialized() ? EditorFacade.statusManager.getCurrentImageState().getImageStateInfo().faceIndex : -2;
    }

    public static FaceData getCurrentUiFace() {
        return getUiFace(SessionType.GLOBAL);
    }

    private static FaceData getUiFace(SessionType sessionType) {
        // Any throwable from the lookup, such as index -2 or any index into an empty list, is
        // logged and turned into EMPTY_FACE, so the result should be checked with isEmptyFace.
        try {
            return getUiFaceList(sessionType).get(getCurrentIndex());
        } catch (Throwable e) {
            Log.e("FaceDataUnit", "#currentUiFace, index: " + getCurrentIndex() + ", face list size: " + getUiFaceList().size());
            return EMPTY_FACE;
        }
    }

    public static FaceData getCurrentEngineFace() {
        return getEngineFace(SessionType.GLOBAL);
    }

    public static FaceData getEngineFace(SessionType sessionType) {
        try {
            return getEngineFaceList(sessionType).get(getCurrentIndex());
        } catch (Throwable e) {
            Log.e("FaceDataUnit", "#currentEngineFace, index: " + getCurrentIndex() + ", face list size: " + getEngineFaceList().size());
            return EMPTY_FACE;
        }
    }

    /**
     * These caches are static and live until clearCache, so values cached while one image was open
     * stay in place after another is opened unless cleared.
     */
    private static FeaturePoints engineFeaturePoints;

    public static void cacheEngineFeaturePoints(FeaturePoints featurePoints) {
        Log.logDebug("FaceDataUnit", "cache EngineFeaturePoints");
        engineFeaturePoints = FaceData.fromFeaturePoints(featurePoints);
    }

    /**
     * Does nothing until cacheEngineFeaturePoints has run; after that every call passes the same
     * cached object to the face.
     */
    public static void updateEngineFeaturePoints(FaceData face) {
        if (engineFeaturePoints != null) {
            Log.logDebug("FaceDataUnit", "updateEngineFeaturePoints");
            face.setFeaturePoints(engineFeaturePoints);
        }
    }

    private static FeaturePoints uiFeaturePoints;

    public static void cacheUiFeaturePoints(FeaturePoints featurePoints) {
        Log.logDebug("FaceDataUnit", "cache UiFeaturePoints");
        uiFeaturePoints = FaceData.fromFeaturePoints(featurePoints);
    }

    public static void updateUiFeaturePoints(FaceData face) {
        if (uiFeaturePoints != null) {
            Log.logDebug("FaceDataUnit", "updateUiFeaturePoints");
            face.setFeaturePoints(uiFeaturePoints);
        }
    }

    /**
     * Resets all three caches, after which the update and apply methods do nothing.
     */
    public static void clearCache() {
        uiFeaturePoints = null;
        engineFeaturePoints = null;
        featureRegions = null;
    }

    /**
     * 回填快取的 UI 特徵點至最新的 FaceData 中
     *
     * @param newFace 包含最新的人臉特徵點資料
     */
    public static void applyUiFeaturePoints(FaceData newFace) {
        // Starts from newFace's own points, replaces only the first and second groups with the
        // cached UI groups and sets the result back, so the rest of the new points is kept.
        if (newFace == null || uiFeaturePoints == null) {
            return;
        }

        FeaturePoints newFeaturePoints = FaceData.fromFeaturePoints(newFace.getFeaturePoints());
        newFeaturePoints.setFirst(uiFeaturePoints.getFirst());
        newFeaturePoints.setSecond(uiFeaturePoints.getSecond());
        newFace.setFeaturePoints(newFeaturePoints);
    }

    private static FeatureRegionPair featureRegions;

    public static void cacheFeatureRegions(FeatureRegionPair featureRegions) {
        // The argument must be non-null; its regions are read through the getters and wrapped in a
        // new pair.
        FaceDataUnit.featureRegions = new FeatureRegionPair(featureRegions.getFirst(), featureRegions.getSecond());
    }

    public static void updateFeatureRegions(FaceData face) {
        // There is no cache
        if (featureRegions == null) {
            return;
        }
        face.setFeatureRegions(featureRegions.getFirst(), featureRegions.getSecond());
    }

    public static final class FeatureRegionPair {
        private FeatureRegion first;
        private FeatureRegion second;

        /**
         * Both arguments and both getters go through VenusHelper.copyRegion, so callers receive
         * what that helper returns rather than the stored fields.
         */
        public FeatureRegionPair(FeatureRegion first, FeatureRegion second) {
            this.first = VenusHelper.copyRegion(first);
            this.second = VenusHelper.copyRegion(second);
        }

        public FeatureRegion getFirst() {
            return VenusHelper.copyRegion(first);
        }

        public FeatureRegion getSecond() {
            return VenusHelper.copyRegion(second);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            if (o == null || getClass() != o.getClass())
                return false;

            FeatureRegionPair that = (FeatureRegionPair) o;

            // A side counts as equal when both regions are null, or both are non-null and isEqual
            // agrees; one null and one non-null leaves it false. Example: both firsts null and
            // seconds isEqual gives true, while a first that is null on one side only gives false.
            boolean isEqualFirst = this.first == null && that.first == null;
            boolean isEqualSecond = this.second == null && that.second == null;
            if (this.first != null && that.first != null) {
                isEqualFirst = this.first.isEqual(that.first);
            }
            if (this.second != null && that.second != null) {
                isEqualSecond = this.second.isEqual(that.second);
            }
            return isEqualFirst && isEqualSecond;
        }

        /**
         * Hashes the x and y of all six points of both regions, 24 values in all; it reads both
         * regions directly, so both must be non-null.
         */
        @Override
        public int hashCode() {
            return Objects.hash(first.getFirstPoint().getX(), first.getFirstPoint().getY(), first.getSecondPoint().getX(), first.getSecondPoint().getY(), first.getThirdPoint().getX(), first.getThirdPoint().getY(), first.getFourthPoint().getX(),
                    first.getFourthPoint().getY(), first.getFifthPoint().getX(), first.getFifthPoint().getY(), first.getSixthPoint().getX(), first.getSixthPoint().getY(),
                    second.getFirstPoint().getX(), second.getFirstPoint().getY(), second.getSecondPoint().getX(), second.getSecondPoint().getY(), second.getThirdPoint().getX(), second.getThirdPoint().getY(), second.getFourthPoint().getX(),
                    second.getFourthPoint().getY(), second.getFifthPoint().getX(), second.getFifthPoint().getY(), second.getSixthPoint().getX(), second.getSixthPoint().getY());
        }
    }

    public static class FeaturePointPair {

        /**
         * Two default point groups; FeatureCache starts with this pair for both current and
         * initial.
         */
        public static FeaturePointPair EMPTY = new FeaturePointPair(new FeaturePointGroup(), new FeaturePointGroup());

        private final FeaturePointGroup first;
        private final FeaturePointGroup second;

        public FeaturePointPair(FeaturePointGroup first, FeaturePointGroup second) {
            this.first = VenusHelper.copyPointGroup(first);
            this.second = VenusHelper.copyPointGroup(second);
        }

        public FeaturePointGroup getFirst() {
            return VenusHelper.copyPointGroup(first);
        }

        public FeaturePointGroup getSecond() {
            return VenusHelper.copyPointGroup(second);
        }
    }

    /**
     * 聯繫 Face 的原始特徵點，與修飾後的人臉特徵點。
     */
    public static class FeatureCache {
        /**
         * current tracks the latest edited points and is written by the stores for original
         * eyebrows and the default look; initial keeps the points loaded from state and is read
         * only through createSnapshot.
         */
        private static FeaturePointPair current = FeaturePointPair.EMPTY;
        private static FeaturePointPair initial = FeaturePointPair.EMPTY;

        /**
         * Builds two separate pairs from the global state's primary and secondary data, so
         * replacing current later leaves initial unchanged; does nothing when there is no global
         * state.
         */
        public static void loadFromState() {
            ImageStateInfo lastEngineState = getSessionState(SessionType.GLOBAL);
            if (lastEngineState != null) {
                current = new FeaturePointPair(lastEngineState.getPrimaryData(), lastEngineState.getSecondaryData());
                initial = new FeaturePointPair(lastEngineState.getPrimaryData(), lastEngineState.getSecondaryData());
            }
        }

        /**
         * 目前修飾後的人臉資料。
         */
        public static FeaturePointPair getCurrent() {
            return current;
        }

        /**
         * 設定目前修飾後的人臉資料。
         */
        public static void setCurrent(FeaturePointPair current) {
            // Stores the given reference as is, null included; a null makes getCurrent, and the
            // stores' point fallback, return null.
            FeatureCache.current = current;
        }

        public static FeaturePointPair createSnapshot() {
            // Builds a new pair on each call from initial's getters, so callers never get initial
            // itself.
            return new FeaturePointPair(initial.getFirst(), initial.getSecond());
        }
    }

    public static boolean isEmptyFace(FaceData ff) {
        return ff == null || ff == EMPTY_FACE;
    }

    public static boolean isValidFaceBox(final FaceRect faceBox) {
        // Requires only non-zero height and width: a box with top 10 and bottom 10 fails, while
        // top 20 and bottom 10 passes because the order of the edges is not checked.
        return faceBox != null && faceBox.getTop() != faceBox.getBottom() && faceBox.getLeft() != faceBox.getRight();
    }

    /**
     * GLOBAL is used wherever no type is given; FINE_TUNE switches getSessionStatus to the
     * fine-tune holder.
     */
    public enum SessionType {
        GLOBAL,
        FINE_TUNE,
    }
}
