/*
 * Keeps the editor's shared status: the current image id and path, makeup and beauty modes, the
 * face session, detected faces, and per-image undo/redo states. It also broadcasts changes to many
 * typed listener lists. Instances come from a Guava cache keyed by the active key, and the
 * sentinel key maps to one shared default. Setters store values at once on the calling thread,
 * then post a Runnable to the main looper that copies the listener list under the instance lock
 * and calls each listener on the main thread. Image states live in a concurrent map of
 * SessionStateHolder per image id, and fine-tune states live in a separate SessionManagerLocal.
 * Saves can run on an executor and return a future. The face-detection entry points first check
 * the image id, the busy state and the edit activity, then push the chosen face into the viewer,
 * the image state info and Stylist.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.cyberlink.youcammakeup.jniproxy.BeautifierResult;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.debug.NotAnError;
import com.pf.common.helper.ViewHelper;
import com.pf.common.utility.FileUtil;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.MakeupMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.LegacyCallback;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.DbEntry;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.query.MakeupRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.PanZoomViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face.FaceDataUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.IntParams;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.FineTuneToolBar;

import io.reactivex.functions.BiFunction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class StatusManager {
    /**
     * Random value made once when the class loads, so it differs from run to run. The
     * setCurrentImageId overloads and setSessionImage pass it when the caller gives no id, while
     * clear() passes null instead.
     */
    public static final UUID DEFAULT_UUID = UUID.randomUUID();
    /**
     * Identity-only key: the cache loader compares it with ==, so only this exact object selects
     * the shared default instance.
     */
    private static final Object sentinelKey = new Object();
    @Deprecated
    private boolean persistState = true;
    /**
     * Backing list for setSingleName and getFirstName. replaceNames clears it before copying, so
     * after setSingleName it holds exactly that one entry.
     */
    private final List<String> names = new ArrayList();
    /**
     * Starts at -1 and is separate from faceSessionId. The face session methods and
     * getCurrentSessionId never read it.
     */
    private long sessionId = -1;
    private String selectedName;
    /**
     * Bound to the main looper, so every dispatch Runnable runs on the main thread in post order,
     * and always after the posting call has returned, even when that call was made on the main
     * thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each listener list is guarded by this instance's monitor. The add and remove methods and the
     * dispatch snapshots all lock it.
     */
    private final List<ImageRecordListener> imageRecordListeners = new ArrayList();
    private final List<ImageIdListener> imageIdListeners = new ArrayList();
    private final List<MaskListener> maskListeners = new ArrayList();
    private final List<FaceListener> faceListeners = new ArrayList();
    private final List<ModeListener> modeListeners = new ArrayList();
    private final List<BeautifierListener> beautifierListeners = new ArrayList();
    private final List<PathListener> pathListeners = new ArrayList();
    private final List<BufferNameListener> bufferNameListeners = new ArrayList();
    private final List<FineTuneListener> fineTuneListeners = new ArrayList();
    private final List<DbListener> dbListeners = new ArrayList();
    private final List<SessionIdListener> sessionIdListeners = new ArrayList();
    private final List<StateChangedListener> stateChangedListeners = new ArrayList();
    private final List<ZoomListener> zoomListeners = new ArrayList();
    private final List<NullPathListener> nullPathListeners = new ArrayList();
    private final List<RefreshListener> refreshListeners = new ArrayList();
    private final List<MakeupModeListener> makeupModeListeners = new ArrayList();
    private final List<ToggleListener> toggleListeners = new ArrayList();
    private final List<FloatArgsListener> floatArgsListeners = new ArrayList();
    private final List<MarkerListener> markerListeners = new ArrayList();
    private final List<MotionListener> motionListeners = new ArrayList();
    private final List<WarpListener> warpListeners = new ArrayList();
    private final List<FinishListener> finishListeners = new ArrayList();
    private face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.VendorLabel currentImageRecord;
    private List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.VendorLabel> imageRecords;
    /**
     * -1, set in the constructor, means no image. setImageId logs a debug trace each time the id
     * changes to -1.
     */
    private long imageId;
    private String imagePath;
    private long faceSessionId;
    private int faceIndex;
    private MakeupMode makeupMode;
    private BeautyMode beautyMode;
    private ItemSubType itemSubType;
    @Deprecated
    private face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter dataEditor;
    /**
     * Undo/redo holders keyed by image id, made lazily by getOrCreateImageState. The field is not
     * final because clearImageStates swaps in a new map.
     */
    private Map<Long, face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionStateHolder> imageStates;
    /**
     * Separate store for fine-tune states. The FineTune methods use it, and refreshToolbarState
     * reads from it while fine-tune mode is on.
     */
    private final SessionManagerLocal localSessions;

    /**
     * Last face list from detectFaces or setDetectedFaces. The contents are replaced in place and
     * readers get a copy.
     */
    private final List<com.pf.ymk.engine.FaceData> detectedFaces;

    private List<Long> imageIds;
    private String imageName;
    private boolean animating;
    private boolean saved;
    private boolean autoSave;
    private boolean detectionPending;
    // The sentinel key maps to the shared default instance; any other key gets its own manager.
    private static final LoadingCache<Object, StatusManager> cache = CacheBuilder.newBuilder().build(new CacheLoader<Object, StatusManager>() {
        // The cache keeps each loaded value, so load runs once per key and later lookups of that
        // key return the same manager. The builder sets no size limit or expiry, and nothing here
        // invalidates entries.
        public StatusManager load(Object o) throws Exception {
            return o == sentinelKey ? StatusManager.InstanceHolder.instance : new StatusManager();
        }
    });
    /**
     * Volatile so a key set on one thread is seen by getInstance on any other thread. It starts at
     * the sentinel, so getInstance returns the shared default until setActiveKey is called.
     */
    private static volatile Object activeKey = sentinelKey;

    /**
     * Wraps isSameImageState so it can be handed to the holder's save in
     * saveImageStateWithExecutor as the comparison between the old and new state. The BiFunction
     * signature lets its checked Exception pass through.
     */
    public static final BiFunction<ImageStateInfo, ImageStateInfo, Boolean> imageStateMatcher = new BiFunction<ImageStateInfo, ImageStateInfo, Boolean>() {
        @Override
        public Boolean apply(ImageStateInfo oldInfo, ImageStateInfo newInfo) throws Exception {
            return isSameImageState(oldInfo, newInfo);
        }
    };

    /**
     * Private: instances come only from InstanceHolder or the cache loader. Ids start at -1 and
     * the modes at UNDEFINED or NONE, so a fresh manager reports no image and no mode until they
     * are set.
     */
    private StatusManager() {
        this.imageId = -1;
        this.faceSessionId = -1;
        this.makeupMode = MakeupMode.UNDEFINED;
        this.beautyMode = BeautyMode.UNDEFINED;
        this.itemSubType = ItemSubType.NONE;
        imageStates = new ConcurrentHashMap();
        localSessions = new SessionManagerLocal(SessionManagerLocal.LocalSessionType.FINE_TUNE);
        this.detectedFaces = new ArrayList<>();
    }

    @Deprecated
    public void setImageRecords(List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.VendorLabel> imageRecords) {
        this.imageRecords = imageRecords;
    }

    @Deprecated
    public List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.VendorLabel> getImageRecords() {
        return this.imageRecords;
    }

    @Deprecated
    public long getSessionId() {
        return this.sessionId;
    }

    @Deprecated
    public void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    @Deprecated
    public String getImageName() {
        return this.imageName;
    }

    @Deprecated
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    @Deprecated
    public face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter getDataEditor() {
        return this.dataEditor;
    }

    @Deprecated
    public void setDataEditor(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter editor) {
        this.dataEditor = editor;
    }

    @Deprecated
    public void setSingleName(String name) {
        // Replaces the whole name list with a one-element list; any earlier names are dropped.
        this.replaceNames(Collections.singletonList(name));
    }

    @Deprecated
    public String getFirstName() {
        // Returns an empty string rather than null when no name is stored.
        return !this.names.isEmpty() ? this.names.get(0) : "";
    }

    @Deprecated
    private void replaceNames(List<String> names) {
        // Clears first, so passing null leaves the list empty rather than unchanged.
        this.names.clear();
        if (names != null) {
            this.names.addAll(names);
        }

    }

    @Deprecated
    public void setSelectedName(String name) {
        this.selectedName = name;
    }

    /**
     * Looks up the manager for the current active key. The first lookup of a key builds its
     * manager and later ones return the same object. A caller that keeps the result keeps that
     * manager even after the active key changes.
     */
    public static StatusManager getInstance() {
        return cache.getUnchecked(activeKey);
    }

    /**
     * Passes the key through ViewHelper.checkNotNull before storing it, then calls
     * EditorFacade.refreshStatusManager after the switch. Any key other than the sentinel gets its
     * own manager, which starts with empty state on first use.
     */
    public static void setActiveKey(Object key) {
        activeKey = ViewHelper.checkNotNull(key, "key can't be null");
        EditorFacade.refreshStatusManager();
    }

    /**
     * Points getInstance back at the shared default. Managers built for other keys stay in the
     * cache with their state, so switching back to such a key finds it again.
     */
    public static void resetActiveKey() {
        activeKey = sentinelKey;
        EditorFacade.refreshStatusManager();
    }

    /**
     * Registration pattern shared by every add method. The list changes under this instance's
     * lock, the same lock the dispatchers take, and contains() keeps one entry per listener by
     * equals, so a listener added twice is still called once per event. Listeners here are called
     * by setCurrentImageRecord.
     */
    public void addImageRecordListener(StatusManager.ImageRecordListener listener) {
        synchronized (this) {
            if (!this.imageRecordListeners.contains(listener)) {
                this.imageRecordListeners.add(listener);
            }

        }
    }

    /**
     * Removing an absent listener does nothing. setCurrentImageRecord iterates this list while
     * holding the lock, so a removal from another thread waits until that notification pass ends.
     */
    public void removeImageRecordListener(StatusManager.ImageRecordListener listener) {
        synchronized (this) {
            if (this.imageRecordListeners.contains(listener)) {
                this.imageRecordListeners.remove(listener);
            }

        }
    }

    /**
     * Listeners here are called from setImageId on the main thread with the new id, the path
     * stored at the time of the change, and the caller's UUID.
     */
    public void addImageIdListener(StatusManager.ImageIdListener listener) {
        synchronized (this) {
            if (!this.imageIdListeners.contains(listener)) {
                this.imageIdListeners.add(listener);
            }

        }
    }

    /**
     * A dispatch that has already copied its list may still call a listener once after it is
     * removed here, because the copy is iterated outside the lock.
     */
    public void removeImageIdListener(StatusManager.ImageIdListener listener) {
        synchronized (this) {
            if (this.imageIdListeners.contains(listener)) {
                this.imageIdListeners.remove(listener);
            }

        }
    }

    public void addMaskListener(StatusManager.MaskListener listener) {
        synchronized (this) {
            if (!this.maskListeners.contains(listener)) {
                this.maskListeners.add(listener);
            }

        }
    }

    public void removeMaskListener(StatusManager.MaskListener listener) {
        synchronized (this) {
            if (this.maskListeners.contains(listener)) {
                this.maskListeners.remove(listener);
            }

        }
    }

    public void addFaceListener(StatusManager.FaceListener listener) {
        synchronized (this) {
            if (!this.faceListeners.contains(listener)) {
                this.faceListeners.add(listener);
            }

        }
    }

    public void removeFaceListener(StatusManager.FaceListener listener) {
        synchronized (this) {
            if (this.faceListeners.contains(listener)) {
                this.faceListeners.remove(listener);
            }

        }
    }

    public void addModeListener(StatusManager.ModeListener listener) {
        synchronized (this) {
            if (!this.modeListeners.contains(listener)) {
                this.modeListeners.add(listener);
            }

        }
    }

    /**
     * Called by dispatchBeautifier with the render result, the feature region pair and the task
     * info, passed through unchanged.
     */
    public void addBeautifierListener(StatusManager.BeautifierListener listener) {
        synchronized (this) {
            if (!this.beautifierListeners.contains(listener)) {
                this.beautifierListeners.add(listener);
            }

        }
    }

    public void removeBeautifierListener(StatusManager.BeautifierListener listener) {
        synchronized (this) {
            if (this.beautifierListeners.contains(listener)) {
                this.beautifierListeners.remove(listener);
            }

        }
    }

    /**
     * Called by dispatchBufferName with the buffer name it was given.
     */
    public void addBufferNameListener(StatusManager.BufferNameListener listener) {

        synchronized (this) {
            if (!this.bufferNameListeners.contains(listener)) {
                this.bufferNameListeners.add(listener);
            }

        }
    }

    public void removeBufferNameListener(StatusManager.BufferNameListener listener) {
        synchronized (this) {
            if (this.bufferNameListeners.contains(listener)) {
                this.bufferNameListeners.remove(listener);
            }

        }
    }

    /**
     * Called by setAnimating on every call, even when the flag did not change.
     */
    public void addFineTuneListener(StatusManager.FineTuneListener listener) {
        synchronized (this) {
            if (!this.fineTuneListeners.contains(listener)) {
                this.fineTuneListeners.add(listener);
            }

        }
    }

    public void removeFineTuneListener(StatusManager.FineTuneListener listener) {
        synchronized (this) {
            if (this.fineTuneListeners.contains(listener)) {
                this.fineTuneListeners.remove(listener);
            }

        }
    }

    /**
     * Called by dispatchStateChanged, which is package-private, so only classes in this package
     * can raise these events.
     */
    public void addStateChangedListener(StatusManager.StateChangedListener listener) {
        synchronized (this) {
            if (!this.stateChangedListeners.contains(listener)) {
                this.stateChangedListeners.add(listener);
            }

        }
    }

    public void removeStateChangedListener(StatusManager.StateChangedListener listener) {
        synchronized (this) {
            if (this.stateChangedListeners.contains(listener)) {
                this.stateChangedListeners.remove(listener);
            }

        }
    }

    /**
     * Called by setFaceSessionId, and only when the session id actually changes.
     */
    public void addSessionIdListener(StatusManager.SessionIdListener listener) {
        synchronized (this) {
            if (!this.sessionIdListeners.contains(listener)) {
                this.sessionIdListeners.add(listener);
            }

        }
    }

    public void removeSessionIdListener(StatusManager.SessionIdListener listener) {
        synchronized (this) {
            if (this.sessionIdListeners.contains(listener)) {
                this.sessionIdListeners.remove(listener);
            }

        }
    }

    /**
     * Called by dispatchZoom with the zoom info and the face id as given.
     */
    public void addZoomListener(StatusManager.ZoomListener listener) {
        synchronized (this) {
            if (!this.zoomListeners.contains(listener)) {
                this.zoomListeners.add(listener);
            }

        }
    }

    public void removeZoomListener(StatusManager.ZoomListener listener) {
        synchronized (this) {
            if (this.zoomListeners.contains(listener)) {
                this.zoomListeners.remove(listener);
            }

        }
    }

    /**
     * Called by dispatchNullPath, which takes no arguments.
     */
    public void addNullPathListener(StatusManager.NullPathListener listener) {
        synchronized (this) {
            if (!this.nullPathListeners.contains(listener)) {
                this.nullPathListeners.add(listener);
            }

        }
    }

    public void removeNullPathListener(StatusManager.NullPathListener listener) {
        synchronized (this) {
            if (this.nullPathListeners.contains(listener)) {
                this.nullPathListeners.remove(listener);
            }

        }
    }

    /**
     * Called by dispatchRefresh, which takes no arguments.
     */
    public void addRefreshListener(StatusManager.RefreshListener listener) {
        synchronized (this) {
            if (!this.refreshListeners.contains(listener)) {
                this.refreshListeners.add(listener);
            }

        }
    }

    public void removeRefreshListener(StatusManager.RefreshListener listener) {
        synchronized (this) {
            if (this.refreshListeners.contains(listener)) {
                this.refreshListeners.remove(listener);
            }

        }
    }

    public void addMarkerListener(StatusManager.MarkerListener listener) {
        synchronized (this) {
            if (!this.markerListeners.contains(listener)) {
                this.markerListeners.add(listener);
            }

        }
    }

    public void removeMarkerListener(StatusManager.MarkerListener listener) {
        synchronized (this) {
            if (this.markerListeners.contains(listener)) {
                this.markerListeners.remove(listener);
            }

        }
    }

    /**
     * Called by dispatchFinish, which takes no arguments.
     */
    public void addFinishListener(StatusManager.FinishListener listener) {
        synchronized (this) {
            if (!this.finishListeners.contains(listener)) {
                this.finishListeners.add(listener);
            }

        }
    }

    public void removeFinishListener(StatusManager.FinishListener listener) {
        synchronized (this) {
            if (this.finishListeners.contains(listener)) {
                this.finishListeners.remove(listener);
            }

        }
    }

    /**
     * Called by dispatchMotion with the motion name and the change flag.
     */
    public void addMotionListener(StatusManager.MotionListener listener) {
        synchronized (this) {
            if (!this.motionListeners.contains(listener)) {
                this.motionListeners.add(listener);
            }

        }
    }

    public void removeMotionListener(StatusManager.MotionListener listener) {
        synchronized (this) {
            if (this.motionListeners.contains(listener)) {
                this.motionListeners.remove(listener);
            }

        }
    }

    /**
     * Called by dispatchWarp with a WigWarpState phase.
     */
    public void addWarpListener(StatusManager.WarpListener listener) {
        synchronized (this) {
            if (!this.warpListeners.contains(listener)) {
                this.warpListeners.add(listener);
            }

        }
    }

    public void removeWarpListener(StatusManager.WarpListener listener) {
        synchronized (this) {
            if (this.warpListeners.contains(listener)) {
                this.warpListeners.remove(listener);
            }

        }
    }

    public face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.VendorLabel getCurrentImageRecord() {
        return this.currentImageRecord;
    }

    /**
     * Stores the record on the calling thread and notifies on the main thread. Unlike the other
     * dispatchers, it iterates the live list while holding the lock and reads currentImageRecord
     * when the Runnable runs. If the record is set again before the post runs, listeners get the
     * newer record from both posts.
     */
    public void setCurrentImageRecord(final face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.VendorLabel record) {
        this.currentImageRecord = record;
        this.mainHandler.post(new Runnable() {
            public void run() {
                synchronized (StatusManager.this) {
                    Iterator iterator = StatusManager.this.imageRecordListeners.iterator();

                    while (iterator.hasNext()) {
                        StatusManager.ImageRecordListener listener = (StatusManager.ImageRecordListener) iterator.next();
                        listener.onImageRecord(StatusManager.this.currentImageRecord);
                    }

                }
            }
        });
    }

    public long getImageId() {
        return this.imageId;
    }

    /**
     * Does nothing when the id is unchanged, so repeats fire no listeners. Example: with the
     * current id 5, setImageId(5, u) is ignored, while setImageId(-1, u) logs a debug trace
     * carrying a Throwable for the call stack, stores -1 and posts onImageId(-1, path, u).
     */
    public void setImageId(long imageId, final UUID newId) {
        if (this.imageId != imageId) {
            if (imageId == -1L) {
                Log.debug("StatusManager", "#setImageID", new Throwable("#setImageID -1"));
            }

            this.imageId = imageId;
            // Id and path are copied into finals now, so listeners see the values from this call
            // even if later setters change the fields before the post runs. The path is whatever
            // setImagePath last stored, not one tied to this id.
            final long id = this.imageId;
            final Object path = this.imagePath;
            this.mainHandler.post(new Runnable() {
                public void run() {
                    List listeners;
                    synchronized (StatusManager.this) {
                        // The list is copied under the lock and called outside it, so listeners
                        // can add or remove listeners without disturbing the loop, and the lock
                        // stays free while callbacks run.
                        listeners = new ArrayList(StatusManager.this.imageIdListeners);
                    }

                    Iterator iterator = listeners.iterator();

                    while (iterator.hasNext()) {
                        StatusManager.ImageIdListener listener = (StatusManager.ImageIdListener) iterator.next();
                        listener.onImageId(id, path, newId);
                    }

                }
            });
        }
    }

    /**
     * Read-only view of the stored list, or null when none is set. Collections.unmodifiableList
     * wraps rather than copies, so later changes the caller makes to its own list show through.
     */
    public List<Long> getImageIds() {
        return this.imageIds == null ? null : Collections.unmodifiableList(this.imageIds);
    }

    /**
     * Stores the caller's list itself and compares by reference. No listener is notified.
     */
    public void setImageIds(List<Long> ids, UUID newId) {
        if (this.imageIds != ids) {
            this.imageIds = ids;
        }
    }

    public void setImagePath(final String imagePath) {
        // Compares with ViewHelper.isEqual, so a path equal to the stored one neither stores nor
        // notifies. Path listeners get the new value on the main thread.
        if (!ViewHelper.isEqual(this.imagePath, imagePath)) {
            this.imagePath = imagePath;
            final Object path = this.imagePath;
            this.mainHandler.post(new Runnable() {
                public void run() {
                    List listeners;
                    synchronized (StatusManager.this) {
                        listeners = new ArrayList(StatusManager.this.pathListeners);
                    }

                    Iterator iterator = listeners.iterator();

                    while (iterator.hasNext()) {
                        StatusManager.PathListener listener = (StatusManager.PathListener) iterator.next();
                        listener.onPath(path);
                    }

                }
            });
        }
    }

    public long getFaceSessionId() {
        return this.faceSessionId;
    }

    /**
     * A change of face session resets faceIndex to 0 before notifying, so getFaceIndex returns 0
     * until setFaceIndex is called. An unchanged id changes nothing.
     */
    public void setFaceSessionId(final long sessionId) {
        if (this.faceSessionId != sessionId) {
            this.faceSessionId = sessionId;
            this.faceIndex = 0;
            this.mainHandler.post(new Runnable() {
                public void run() {
                    List listeners;
                    synchronized (StatusManager.this) {
                        listeners = new ArrayList(StatusManager.this.sessionIdListeners);
                    }

                    Iterator iterator = listeners.iterator();

                    while (iterator.hasNext()) {
                        StatusManager.SessionIdListener listener = (StatusManager.SessionIdListener) iterator.next();
                        listener.onSessionId(sessionId);
                    }

                }
            });
        }
    }

    public int getFaceIndex() {
        return this.faceIndex;
    }

    /**
     * Stored without a range check and without notifying anyone.
     */
    public void setFaceIndex(int faceIndex) {
        this.faceIndex = faceIndex;
    }

    public MakeupMode getMakeupMode() {
        return this.makeupMode;
    }

    /**
     * Stores the mode whether or not dispatch is true. With true, makeup mode listeners get the
     * stored value on the main thread; with false the change is silent.
     */
    public void setMakeupMode(MakeupMode makeupMode, boolean dispatch) {
        this.makeupMode = makeupMode;
        if (dispatch) {
            this.dispatchMakeupMode(this.makeupMode);
        }

    }

    public BeautyMode getBeautyMode() {
        return this.beautyMode;
    }

    public ItemSubType getItemSubType() {
        return this.itemSubType;
    }

    /**
     * Plain store with no notification. isSameImageState compares sub-types only for FACE_CONTOUR
     * states.
     */
    public void setItemSubType(ItemSubType itemSubType) {
        this.itemSubType = itemSubType;
    }

    /**
     * Plain store with no notification. refreshToolbarState reads this value inside its UI
     * Runnable, so the value current at that moment is the one used.
     */
    public void setBeautyMode(BeautyMode beautyMode) {
        this.beautyMode = beautyMode;
    }

    /**
     * Posts the image id and entry to each db listener on the main thread; nothing is stored here.
     */
    public void dispatchDbChange(final long imageId, final DbEntry data) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                List listeners;
                synchronized (StatusManager.this) {
                    listeners = new ArrayList(StatusManager.this.dbListeners);
                }

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    StatusManager.DbListener listener = (StatusManager.DbListener) iterator.next();
                    listener.onDbChange(imageId, data);
                }

            }
        });
    }

    /**
     * Package-private, so only this package raises state-changed events. The event object is
     * passed on as is.
     */
    void dispatchStateChanged(final ImageStateChangedEvent event) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                List listeners;
                synchronized (StatusManager.this) {
                    listeners = new ArrayList(StatusManager.this.stateChangedListeners);
                }

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    StatusManager.StateChangedListener listener = (StatusManager.StateChangedListener) iterator.next();
                    listener.onStateChanged(event);
                }

            }
        });
    }

    /**
     * Stores nothing. The three arguments reach every beautifier listener unchanged on the main
     * thread.
     */
    public void dispatchBeautifier(final BeautifierResult result, final FaceDataUnit.FeatureRegionPair regionPair, final BeautifierTaskInfo info) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                List listeners;
                synchronized (StatusManager.this) {
                    listeners = new ArrayList(StatusManager.this.beautifierListeners);
                }

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    StatusManager.BeautifierListener listener = (StatusManager.BeautifierListener) iterator.next();
                    listener.onBeautifier(result, regionPair, info);
                }

            }
        });
    }

    public void dispatchBufferName(final ImageLoader.BufferName path) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                List listeners;
                synchronized (StatusManager.this) {
                    listeners = new ArrayList(StatusManager.this.bufferNameListeners);
                }

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    StatusManager.BufferNameListener listener = (StatusManager.BufferNameListener) iterator.next();
                    listener.onBufferName(path);
                }

            }
        });
    }

    public void dispatchFinish() {
        this.mainHandler.post(new Runnable() {
            public void run() {
                List listeners;
                synchronized (StatusManager.this) {
                    listeners = new ArrayList(StatusManager.this.finishListeners);
                }

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    StatusManager.FinishListener listener = (StatusManager.FinishListener) iterator.next();
                    listener.onFinish();
                }

            }
        });
    }

    /**
     * The zoom info and face id reach listeners as given; the manager keeps no zoom state.
     */
    public void dispatchZoom(final PanZoomViewer.ZoomInfo info, final int faceId) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                List listeners;
                synchronized (StatusManager.this) {
                    listeners = new ArrayList(StatusManager.this.zoomListeners);
                }

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    StatusManager.ZoomListener listener = (StatusManager.ZoomListener) iterator.next();
                    listener.onZoom(info, faceId);
                }

            }
        });
    }

    public void dispatchNullPath() {
        // Logs a NotAnError trace before posting, so the debug log shows which call path reported
        // the missing path.
        Log.debug("StatusManager", "dispatchNullImagePathObserver", new NotAnError());
        this.mainHandler.post(new Runnable() {
            public void run() {
                List listeners;
                synchronized (StatusManager.this) {
                    listeners = new ArrayList(StatusManager.this.nullPathListeners);
                }

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    StatusManager.NullPathListener listener = (StatusManager.NullPathListener) iterator.next();
                    listener.onNullPath();
                }

            }
        });
    }

    public void dispatchRefresh() {
        this.mainHandler.post(new Runnable() {
            public void run() {
                List listeners;
                synchronized (StatusManager.this) {
                    listeners = new ArrayList(StatusManager.this.refreshListeners);
                }

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    StatusManager.RefreshListener listener = (StatusManager.RefreshListener) iterator.next();
                    listener.onRefresh();
                }

            }
        });
    }

    /**
     * Forwards to the edit view activity held by Globals. When no edit activity exists, the params
     * are dropped without error.
     */
    @Deprecated
    public static void applyIntParams(final IntParams params) {
        final EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity != null) {
            activity.applyIntParams(params);
        }

    }

    public void refreshToolbarState() {
        final EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        if (activity != null) {
            // The image id comes from getInstance(), the manager for the active key, while the
            // holder is looked up on this instance. The two are the same object when this is the
            // active manager.
            StatusManager statusManager = getInstance();
            long currentImageId = statusManager.getImageId();
            SessionStateHolder sessionState;
            // In fine-tune mode the undo stack is the fine-tune session's. Otherwise it is the
            // global holder for the id, created if missing.
            if (isFineTuneActive()) {
                sessionState = this.getFineTuneImageState(currentImageId);
            } else {
                sessionState = this.getOrCreateImageState(currentImageId);
            }

            final boolean undoState = sessionState.canUndo();
            final boolean redoState = sessionState.canRedo();
            // Example: undo true and redo false enables back; both false disables it, unless in
            // WIG mode with the wig reset button visible.
            final boolean isBackEnable = undoState || redoState;
            // Undo and redo are read on the calling thread, and only the view updates go to the UI
            // thread. The first two setToolbarState arguments both carry undoState.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    if (StatusManager.this.getBeautyMode() == BeautyMode.WIG) {
                        boolean wigResetBtnVisible = false;
                        // A missing wig controller counts as a hidden reset button, so back falls
                        // back to the undo/redo result.
                        final Stylist.WigController wigController = Stylist.getInstance().getWigController();
                        if (wigController != null) {
                            wigResetBtnVisible = wigController.isResetButtonVisible();
                        }

                        // In undo/redo-only mode just the two buttons are set and the back state
                        // is not applied.
                        if (activity.isUndoRedoOnly()) {
                            activity.setUndoRedo(undoState, redoState);
                        } else {
                            activity.setToolbarState(undoState, undoState, redoState, isBackEnable || wigResetBtnVisible);
                        }
                    } else if (activity.isUndoRedoOnly()) {
                        activity.setUndoRedo(undoState, redoState);
                    } else {
                        activity.setToolbarState(undoState, undoState, redoState, isBackEnable);
                    }

                }
            });
        }

    }

    /**
     * False when no edit activity exists, so refreshToolbarState then uses the global holder.
     */
    private static boolean isFineTuneActive() {
        EditViewActivity activity = Globals.getInstance().getEditViewActivity();
        return activity != null && activity.isFineTuneMode();
    }

    public boolean getAnimating() {
        return this.animating;
    }

    /**
     * Stores the flag and always posts it to the fine-tune listeners, even when unchanged. The
     * posted value is the one stored by this call.
     */
    public void setAnimating(boolean animating) {
        this.animating = animating;
        final boolean current = this.animating;
        this.mainHandler.post(new Runnable() {
            public void run() {
                List listeners;
                synchronized (StatusManager.this) {
                    listeners = new ArrayList(StatusManager.this.fineTuneListeners);
                }

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    StatusManager.FineTuneListener listener = (StatusManager.FineTuneListener) iterator.next();
                    listener.onFineTune(current);
                }

            }
        });
    }

    @Deprecated
    public void setPersistState(boolean persistState) {
        this.persistState = persistState;
    }

    @Deprecated
    public boolean getPersistState() {
        return this.persistState;
    }

    /**
     * Creates a holder tagged "_global" for any id not seen yet, including -1, so a call with no
     * current image still returns a holder. The same holder comes back until removeImageState or
     * clearImageStates drops it.
     */
    @Deprecated
    public SessionStateHolder getOrCreateImageState(long imageID) {
        if (!this.imageStates.containsKey(imageID)) {
            this.imageStates.put(imageID, new SessionStateHolder(imageID, "_global"));
        }

        return this.imageStates.get(imageID);
    }

    /**
     * Uses the id as stored now, so with no image the holder for -1 is created and returned.
     */
    public SessionStateHolder getCurrentImageState() {
        long imageID = this.getImageId();
        return this.getOrCreateImageState(imageID);
    }

    /**
     * Releases the holder before removing its entry, and an unknown id is ignored. A later
     * getOrCreateImageState for that id builds a new holder.
     */
    public void removeImageState(long imageID) {
        SessionStateHolder sessionStateHolder = this.imageStates.get(imageID);
        if (sessionStateHolder != null) {
            sessionStateHolder.release();
            this.imageStates.remove(imageID);
        }
    }

    /** The screen the status belongs to now (such as "cameraView"). */
    private volatile String currentView = "";

    public void setCurrentView(String view) {
        // A null view becomes the empty string, so the field is never null.
        this.currentView = view != null ? view : "";
    }

    /**
     * Starts the status over for a new session: every image state is dropped and no image is
     * current.
     */
    public void clear() {
        clearImageStates();
        // Passes a null UUID, so image id listeners get null as the id. They are notified only if
        // the id was not already -1, and the change to -1 is logged with a debug trace.
        setImageId(-1L, null);
    }

    public void clearImageStates() {
        // An empty map is left as it is. Otherwise every holder is released, then the map is
        // replaced rather than cleared.
        if (this.imageStates.size() != 0) {
            Map<Long, SessionStateHolder> toBeDropped = this.imageStates;
            Iterator iterator = toBeDropped.values().iterator();

            while (iterator.hasNext()) {
                SessionStateHolder h = (SessionStateHolder) iterator.next();
                h.release();
            }

            this.imageStates = new ConcurrentHashMap();
        }
    }

    public boolean hasImageState(long imageID) {
        // containsKey is checked first, so asking about an unknown id does not create a holder as
        // a side effect.
        return this.imageStates.containsKey(imageID) && this.getOrCreateImageState(imageID).getImageStateInfo() != null;
    }

    public ImageStateInfo getImageStateInfo(long imageId) {
        // Creates a holder for an unknown id, then returns its info, which may be null, as
        // hasImageState tests for.
        return this.getOrCreateImageState(imageId).getImageStateInfo();
    }

    public void saveImageState(ImageStateInfo imageStateInfo, EngineImage engineImage) {
        // Saves on the calling thread under FineTuneTabType.NONE without a matcher. The holder is
        // chosen by the info's own imageId, not by the current image id.
        this.getOrCreateImageState(imageStateInfo.imageId).save(imageStateInfo, engineImage, FineTuneToolBar.FineTuneTabType.NONE);
    }

    private static Boolean isSameImageState(ImageStateInfo previousState, ImageStateInfo afterState) throws Exception {
        // While the color picker SKU download is active, every pair counts as different, whatever
        // the states hold.
        boolean colorPickerSkuDownloadIsActive = SkuDownloader.ColorPickerSkuDownloader.isActive();
        if (colorPickerSkuDownloadIsActive) {
            return false;
        }

        // Either state being null counts as the same. Equal types whose type has
        // shouldOverrideSession set also count as the same without checking anything else.
        // Example: both states of such a type T return true even for different faces.
        if (previousState != null && afterState != null) {
            if (previousState.type == afterState.type && previousState.type.shouldOverrideSession) {
                return true;
            }
        } else {
            return true;
        }

        // The flag stays true except when both states are FACE_CONTOUR with different item
        // sub-types; then it turns false and makes the result false. Outside FACE_CONTOUR the
        // sub-type is not compared at all.
        boolean isItemSubTypeChanged = true;
        if (previousState.beautyMode == BeautyMode.FACE_CONTOUR && afterState.beautyMode == BeautyMode.FACE_CONTOUR) {
            if (previousState.itemSubType != afterState.itemSubType) {
                isItemSubTypeChanged = false;
            } else {
                isItemSubTypeChanged = true;
            }
        }

        // All five must match: face index, makeup mode, beauty mode, the flag and type. Example:
        // identical modes and type but face index 0 against 1 gives false.
        return previousState.faceIndex == afterState.faceIndex && previousState.makeupMode == afterState.makeupMode && previousState.beautyMode == afterState.beautyMode && isItemSubTypeChanged && previousState.type == afterState.type;
    }

    public ListenableFuture<ImageStateInfo> saveImageStateAsync(final ImageStateInfo info, final EngineImage engineImage) {
        // AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in submission order, so saves made
        // through this method finish in the order they were requested.
        return saveImageStateWithExecutor(info, engineImage, AsyncTask.SERIAL_EXECUTOR);
    }

    public ListenableFuture<ImageStateInfo> saveImageStateWithExecutor(final ImageStateInfo info, final EngineImage engineImage, Executor executor) {
        // The holder is resolved on the calling thread, so the task saves into the holder for
        // info.imageId as of this call, even if the map is replaced before the task runs.
        final SessionStateHolder holder = this.getOrCreateImageState(info.imageId);
        ListenableFutureTask<ImageStateInfo> task = ListenableFutureTask.create(new Callable<ImageStateInfo>() {
            public ImageStateInfo call() throws Exception {
                // A false return becomes an IOException, which fails the returned future. On
                // success the future yields the same info object that was passed in.
                boolean hasSaved = holder.save(info, engineImage, FineTuneToolBar.FineTuneTabType.NONE, StatusManager.imageStateMatcher);
                if (!hasSaved) {
                    throw new IOException("save image state failed...");
                } else {
                    return info;
                }
            }
        });
        // The task starts here, and callers get it as a ListenableFuture so they can attach
        // listeners or wait on it.
        executor.execute(task);
        return task;
    }

    public static void clearSessionFiles() {
        // Deletes the session_local, session_global and _imagebuffer_saved folders under the
        // working directory via FileUtil.delete. The holders in imageStates are not touched.
        String localPath = Globals.getWorkingDirectory() + "/session_local";
        String globalPath = Globals.getWorkingDirectory() + "/session_global";
        String bufferPath = Globals.getWorkingDirectory() + "/_imagebuffer_saved";
        FileUtil.delete(new File(localPath));
        FileUtil.delete(new File(globalPath));
        FileUtil.delete(new File(bufferPath));
    }

    public static void clearFineTuneFiles() {
        // Deletes only the session_fine_tune folder; the in-memory fine-tune store stays until
        // clearFineTuneSession.
        String localPath = Globals.getWorkingDirectory() + "/session_fine_tune";
        FileUtil.delete(new File(localPath));
    }

    public static String getGlobalSessionPath() {
        // The same folder clearSessionFiles deletes, and the folder returned by getSessionFolder
        // and getImageStateFolder.
        return Globals.getWorkingDirectory() + "/session_global";
    }

    public static String getLargePhotoPath() {
        return Globals.getWorkingDirectory() + "/largephoto";
    }

    public void applyDetectedFace(final com.pf.ymk.engine.FaceData facedata) {
        // A null face does nothing.
        if (facedata != null) {
            Long imageId = this.getImageId();
            // The current id must be valid for MakeupRequests or reserved in ViewEngine; otherwise
            // the face is ignored.
            if (!MakeupRequests.isValidImageId(imageId) && !ViewEngine.ImageIds.isReserved(imageId)) {
                return;
            }

            // State comes from EditorFacade.statusManager, not from this instance, and a missing
            // info ends the call.
            final ImageStateInfo info = EditorFacade.statusManager.getCurrentImageState().getImageStateInfo();
            if (info == null) {
                return;
            }

            BaseFragmentActivity activity = Globals.getInstance().getEditViewActivity();
            if (activity == null) {
                return;
            }

            final ImageViewer imageViewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
            if (imageViewer != null) {
                // The single face becomes a one-element list with index 0 for both the viewer and
                // the state. Unlike applyFaceSelection, Stylist is not updated and detectedFaces
                // is left unchanged, and nothing happens when the viewer view is not found.
                List<com.pf.ymk.engine.FaceData> result = new ArrayList<>();
                result.add(facedata);
                imageViewer.faceState.setFaces(result);
                imageViewer.faceState.setSelectedIndex(0);
                info.selectFace(result, 0);
                info.setSecondaryFaces(result);
                info.getDataEditState().setAlignment(result.get(0).getFaceInfo().getAlignment());
            }
            return;
        }
    }

    public void detectFaces(final VenusHelper.FaceDetectionCallback callback) {
        Long imageId = this.getImageId();
        // Each early check reports onFailure when a callback is given: an id that is neither valid
        // nor reserved, a busy current state, or no edit activity.
        if (!MakeupRequests.isValidImageId(imageId) && !ViewEngine.ImageIds.isReserved(imageId)) {
            if (null != callback) {
                callback.onFailure();
            }

        } else if (this.getCurrentImageState().isBusy()) {
            // A busy current state fails at once instead of waiting for the state to become free.
            if (null != callback) {
                callback.onFailure();
            }

        } else {
            BaseFragmentActivity activity = Globals.getInstance().getEditViewActivity();
            if (activity == null) {
                if (null != callback) {
                    callback.onFailure();
                }

            } else {
                int editMode = FaceDataUnit.getCurrentIndex();
                final ImageViewer imageViewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
                // Any index other than -2 from FaceDataUnit reuses its UI face list and index and
                // skips detection entirely.
                if (editMode != -2) {
                    if (imageViewer != null) {
                        imageViewer.faceState.setFaces(FaceDataUnit.getUiFaceList());
                        imageViewer.faceState.setSelectedIndex(editMode);
                    }

                    if (null != callback) {
                        callback.onComplete(FaceDataUnit.getUiFaceList());
                    }

                } else {
                    // Full-scale (1.0) engine image. Each later path releases it once: on missing
                    // info, on detection complete, or on failure.
                    final EngineImage engineImage = ViewEngine.getInstance().getImage(imageId, 1.0D, (EngineImage) null);
                    if (engineImage == null) {
                        if (null != callback) {
                            callback.onFailure();
                        }

                    } else {
                        final ImageStateInfo info = this.getCurrentImageState().getImageStateInfo();
                        if (info == null) {
                            engineImage.release();
                            if (null != callback) {
                                callback.onFailure();
                            }

                            return;
                        }

                        // Detection runs through VenusHelper with the state's orientation. The
                        // callbacks may run later, so they use the viewer and info captured here.
                        VenusHelper.getInstance().detectFaces(engineImage, info.orientation, new VenusHelper.FaceDetectionCallback() {
                            @Override
                            public void onComplete(List<com.pf.ymk.engine.FaceData> faces) {
                                Log.debug("StatusManager", "detectFaces onComplete start");
                                // Stored first, so getDetectedFaces already returns this result
                                // when the viewer and the callback are updated.
                                StatusManager.this.setDetectedFaces(faces);

                                Integer selectedFaceIndex;
                                // An empty list selects -1, which leaves Stylist untouched in
                                // applyFaceSelection.
                                if (!faces.isEmpty()) {
                                    selectedFaceIndex = VenusHelper.findMainFaceIndex(faces);
                                } else {
                                    selectedFaceIndex = Integer.valueOf(-1);
                                }

                                if (imageViewer != null) {
                                    imageViewer.faceState.setFaces(faces);
                                    imageViewer.faceState.setSelectedIndex(selectedFaceIndex.intValue());
                                }

                                StatusManager.applyFaceSelection(info, faces, selectedFaceIndex.intValue());
                                // Released after the selection is applied and before the caller's
                                // callback runs.
                                engineImage.release();
                                Log.debug("StatusManager", "detectFaces onComplete end");
                                if (null != callback) {
                                    callback.onComplete(faces);
                                }

                            }

                            @Override
                            public void onFailure() {
                                engineImage.release();
                                if (null != callback) {
                                    callback.onFailure();
                                }

                            }
                        });
                    }

                }
            }
        }
    }

    /**
     * Same checks and selection as detectFaces, but with faces given by the caller. faces must be
     * non-null because isEmpty is called on it, and detectedFaces is left as it is.
     */
    public void selectFace(VenusHelper.FaceDetectionCallback callback, List<com.pf.ymk.engine.FaceData> faces) {
        Long imageId = this.getImageId();
        if (!MakeupRequests.isValidImageId(imageId) && !ViewEngine.ImageIds.isReserved(imageId)) {
            if (null != callback) {
                callback.onFailure();
            }

        } else {
            ImageStateInfo info = this.getCurrentImageState().getImageStateInfo();
            if (info == null) {
                if (null != callback) {
                    callback.onFailure();
                }

            } else {
                BaseFragmentActivity activity = Globals.getInstance().getEditViewActivity();
                if (activity == null) {
                    if (null != callback) {
                        callback.onFailure();
                    }

                } else {
                    int editMode = FaceDataUnit.getCurrentIndex();
                    ImageViewer imageViewer = (ImageViewer) activity.findViewById(R.id.panZoomViewer);
                    // The FaceDataUnit branch ignores the given faces and reports its own UI list
                    // instead.
                    if (editMode != -2) {
                        if (imageViewer != null) {
                            imageViewer.faceState.setFaces(FaceDataUnit.getUiFaceList());
                            imageViewer.faceState.setSelectedIndex(editMode);
                        }

                        if (null != callback) {
                            callback.onComplete(FaceDataUnit.getUiFaceList());
                        }

                    } else {
                        Integer selectedFaceIndex;
                        if (!faces.isEmpty()) {
                            selectedFaceIndex = VenusHelper.findMainFaceIndex(faces);
                        } else {
                            selectedFaceIndex = Integer.valueOf(-1);
                        }

                        if (imageViewer != null) {
                            imageViewer.faceState.setFaces(faces);
                            imageViewer.faceState.setSelectedIndex(selectedFaceIndex.intValue());
                        }

                        applyFaceSelection(info, faces, selectedFaceIndex.intValue());
                        if (null != callback) {
                            callback.onComplete(faces);
                        }

                    }
                }
            }
        }
    }

    /**
     * Like selectFace but needs no activity or viewer; only the image state and Stylist are
     * updated.
     */
    public void applyFaceList(VenusHelper.FaceDetectionCallback callback, List<com.pf.ymk.engine.FaceData> faces) {
        Long imageId = this.getImageId();
        if (!MakeupRequests.isValidImageId(imageId) && !ViewEngine.ImageIds.isReserved(imageId)) {
            if (null != callback) {
                callback.onFailure();
            }

        } else {
            ImageStateInfo info = this.getCurrentImageState().getImageStateInfo();
            if (info == null) {
                if (null != callback) {
                    callback.onFailure();
                }

            } else {
                int editMode = FaceDataUnit.getCurrentIndex();
                // The FaceDataUnit branch changes nothing and only hands its UI list to the
                // callback.
                if (editMode != -2) {
                    if (null != callback) {
                        callback.onComplete(FaceDataUnit.getUiFaceList());
                    }

                } else {
                    Integer selectedFaceIndex;
                    if (!faces.isEmpty()) {
                        selectedFaceIndex = VenusHelper.findMainFaceIndex(faces);
                    } else {
                        selectedFaceIndex = Integer.valueOf(-1);
                    }

                    applyFaceSelection(info, faces, selectedFaceIndex.intValue());
                    if (null != callback) {
                        callback.onComplete(faces);
                    }

                }
            }
        }
    }

    /**
     * faceIndex must be -1 or a valid index into result. At -1 only the state's face selection and
     * secondary faces are set, and Stylist keeps its earlier data.
     */
    private static void applyFaceSelection(ImageStateInfo info, List<com.pf.ymk.engine.FaceData> result, int faceIndex) {
        info.selectFace(result, faceIndex);
        info.setSecondaryFaces(result);
        // Each feature goes to Stylist only when present, so a missing feature leaves Stylist's
        // earlier value in place.
        if (faceIndex >= 0 && result.get(faceIndex) != null && result.get(faceIndex).getFaceInfo().getFirstFeature() != null) {
            Stylist.getInstance().setFirstFeature(result.get(faceIndex).getFaceInfo().getFirstFeature().getValue());
        }

        if (faceIndex >= 0 && result.get(faceIndex) != null && result.get(faceIndex).getFaceInfo().getSecondFeature() != null) {
            Stylist.getInstance().setSecondFeature(result.get(faceIndex).getFaceInfo().getSecondFeature().getValue());
        }

        if (faceIndex >= 0 && result.get(faceIndex) != null) {
            // The alignment goes to Stylist first and is read back for the edit state, so the
            // state gets the alignment Stylist holds after that call.
            Stylist.getInstance().setAlignment(result.get(faceIndex).getFaceInfo().getAlignment(), false);
            Stylist.getInstance().setFaceData(result.get(faceIndex).getFaceInfo().getPrimaryData(), result.get(faceIndex).getFaceInfo().getSecondaryData());
            info.getDataEditState().setAlignment(Stylist.getInstance().getAlignment());
        }

    }

    public SessionStateHolder getFineTuneImageState(long imageID) {
        // Fine-tune holders come from localSessions and never from imageStates. clearImageStates
        // leaves them alone, and clearFineTuneSession leaves imageStates alone.
        return this.localSessions.getState(imageID);
    }

    public void clearFineTuneSession() {
        this.localSessions.clear();
    }

    public boolean hasFineTuneState(long imageId) {
        return this.localSessions.hasState(imageId);
    }

    public ImageStateInfo getFineTuneImageInfo(long imageId) {
        return this.localSessions.getImageStateInfo(imageId);
    }

    public void saveFineTuneState(ImageStateInfo info, EngineImage image, FineTuneToolBar.FineTuneTabType tabType) {
        // Saves through the fine-tune store under the given tab type, with no matcher.
        this.localSessions.save(info, image, tabType);
    }

    public void saveFineTuneStateWithCallback(ImageStateInfo info, EngineImage image, FineTuneToolBar.FineTuneTabType tabType, LegacyCallback callback) {
        // Same as saveFineTuneState, but hands the LegacyCallback to the store; DEFAULT_SESSION is
        // a no-op callback that fits here.
        this.localSessions.save(info, image, tabType, callback);
    }

    public void addMakeupModeListener(StatusManager.MakeupModeListener listener) {
        synchronized (this) {
            if (!this.makeupModeListeners.contains(listener)) {
                this.makeupModeListeners.add(listener);
            }

        }
    }

    public void removeMakeupModeListener(StatusManager.MakeupModeListener listener) {
        synchronized (this) {
            if (this.makeupModeListeners.contains(listener)) {
                this.makeupModeListeners.remove(listener);
            }

        }
    }

    /**
     * Reached only from setMakeupMode with dispatch true. The mode is captured as a final, so a
     * later setMakeupMode does not change what this post delivers.
     */
    private void dispatchMakeupMode(final MakeupMode makeupMode) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                List listeners;
                synchronized (StatusManager.this) {
                    listeners = new ArrayList(StatusManager.this.makeupModeListeners);
                }

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    StatusManager.MakeupModeListener listener = (StatusManager.MakeupModeListener) iterator.next();
                    listener.onMakeupModeChange(makeupMode);
                }

            }
        });
    }

    /**
     * Posts the flag to each toggle listener on the main thread; nothing is stored.
     */
    public void dispatchToggle(final boolean toggle) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                List listeners;
                synchronized (StatusManager.this) {
                    listeners = new ArrayList(StatusManager.this.toggleListeners);
                }

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    StatusManager.ToggleListener listener = (StatusManager.ToggleListener) iterator.next();
                    listener.onToggle(toggle);
                }

            }
        });
    }

    @Deprecated
    public void dispatchFloatArgs(final String name, final boolean argsOk, final Float... args) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                List listeners;
                synchronized (StatusManager.this) {
                    listeners = new ArrayList(StatusManager.this.floatArgsListeners);
                }

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    StatusManager.FloatArgsListener listener = (StatusManager.FloatArgsListener) iterator.next();
                    listener.onFloatArgs(name, argsOk, args);
                }

            }
        });
    }

    public boolean getSaved() {
        return this.saved;
    }

    /**
     * Plain flag with no notification, like autoSave and detectionPending.
     */
    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    public boolean getAutoSave() {
        return this.autoSave;
    }

    public void setAutoSave(boolean autoSave) {
        this.autoSave = autoSave;
    }

    /**
     * Replaces the contents in place. faces must not be null, because ArrayList.addAll throws on
     * null after clear has already emptied the list.
     */
    public void setDetectedFaces(Collection<com.pf.ymk.engine.FaceData> faces) {
        this.detectedFaces.clear();
        this.detectedFaces.addAll(faces);
    }

    public List<com.pf.ymk.engine.FaceData> getDetectedFaces() {
        // Returns a new copy, so callers can change the result without affecting the stored faces.
        List<com.pf.ymk.engine.FaceData> faces = new ArrayList();
        faces.addAll(this.detectedFaces);
        return faces;
    }

    public boolean getDetectionPending() {
        return this.detectionPending;
    }

    public void setDetectionPending(boolean pending) {
        this.detectionPending = pending;
    }

    public void dispatchMotion(final Stylist.MotionName name, final boolean changeMotion) {
        // Logs a NotAnError trace before posting, so the debug log shows which call path changed
        // the motion.
        Log.debug("StatusManager", "dispatchMotionChangObserver", new NotAnError());
        this.mainHandler.post(new Runnable() {
            public void run() {
                List listeners;
                synchronized (StatusManager.this) {
                    listeners = new ArrayList(StatusManager.this.motionListeners);
                }

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    StatusManager.MotionListener listener = (StatusManager.MotionListener) iterator.next();
                    listener.onMotion(name, changeMotion);
                }

            }
        });
    }

    public void dispatchWarp(final StatusManager.WigWarpState state) {
        this.mainHandler.post(new Runnable() {
            public void run() {
                List listeners;
                synchronized (StatusManager.this) {
                    listeners = new ArrayList(StatusManager.this.warpListeners);
                }

                Iterator iterator = listeners.iterator();

                while (iterator.hasNext()) {
                    StatusManager.WarpListener listener = (StatusManager.WarpListener) iterator.next();
                    listener.onWarp(state);
                }

            }
        });
    }

    /**
     * Phases sent through dispatchWarp to warp listeners.
     */
    @Deprecated
    public static enum WigWarpState {
        START,
        CONTINUE,
        END;

        private WigWarpState() {
        }
    }

    public interface WarpListener {
        void onWarp(StatusManager.WigWarpState state);
    }

    public interface MotionListener {
        void onMotion(Stylist.MotionName name, boolean changeMotion);
    }

    public interface MarkerListener {
    }

    public interface FinishListener {
        void onFinish();
    }

    public interface RefreshListener {
        void onRefresh();
    }

    public interface NullPathListener {
        void onNullPath();
    }

    @Deprecated
    interface FloatArgsListener {
        void onFloatArgs(String name, boolean argsOk, Float... args);
    }

    interface ToggleListener {
        void onToggle(boolean toggle);
    }

    public interface MakeupModeListener {
        void onMakeupModeChange(MakeupMode makeupMode);
    }

    public interface ZoomListener {
        void onZoom(PanZoomViewer.ZoomInfo info, int faceId);
    }

    public interface StateChangedListener {
        void onStateChanged(ImageStateChangedEvent event);
    }

    public interface SessionIdListener {
        void onSessionId(long sessionId);
    }

    interface DbListener {
        void onDbChange(long imageId, DbEntry data);
    }

    public interface FineTuneListener {
        void onFineTune(boolean animating);
    }

    public interface BufferNameListener {
        void onBufferName(ImageLoader.BufferName bufferName);
    }

    interface PathListener {
        void onPath(Object path);
    }

    public interface BeautifierListener {
        void onBeautifier(BeautifierResult result, FaceDataUnit.FeatureRegionPair regionPair, BeautifierTaskInfo info);
    }

    public interface ModeListener {
    }

    public interface FaceListener {
    }

    public interface MaskListener {
    }

    public interface ImageIdListener {
        /**
         * setImageId calls onImageId, which by default forwards to onImageIdChanged, whose default
         * does nothing. An implementer overrides one of the two.
         */
        default void onImageId(long imageId, Object path, UUID id) {
            onImageIdChanged(imageId, path, id);
        }

        default void onImageIdChanged(long imageId, Object path, UUID id) {
        }
    }

    public interface ImageRecordListener {
        void onImageRecord(face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.VendorLabel record);
    }

    /**
     * Holds the shared default. The JVM builds it on first access of this holder class, which
     * happens when the cache first loads the sentinel key.
     */
    private static class InstanceHolder {
        private static final StatusManager instance = new StatusManager();

        private InstanceHolder() {
        }
    }
    // ---- The names other code uses for the members above ----

    private com.pf.ymk.engine.FaceData currentFaceData;
    /**
     * Plain stored values with no notification and no link to appliedItems.
     */
    private String paletteGuid;
    private String patternGuid;

    /**
     * Same value as getImageId.
     */
    public long getCurrentImageId() {
        return getImageId();
    }

    /**
     * Uses DEFAULT_UUID, so listeners get a non-null id from this path.
     */
    public void setCurrentImageId(long imageId) {
        setImageId(imageId, DEFAULT_UUID);
    }

    public void setCurrentImageId(long imageId, UUID newId) {
        // A null UUID is replaced with DEFAULT_UUID, unlike a direct setImageId call.
        setImageId(imageId, newId != null ? newId : DEFAULT_UUID);
    }

    public long getCurrentSessionId() {
        // Returns the face session id, not the deprecated sessionId field.
        return getFaceSessionId();
    }

    public BeautyMode getCurrentBeautyMode() {
        return getBeautyMode();
    }

    /** The editor's edit model, or an empty one when none is set. */
    public face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter getCurrentDataEditCenter() {
        // When no editor is set, a new empty DataEditCenter is built on each call and not stored,
        // so changes made to it are not kept and two calls return different objects.
        return dataEditor != null ? dataEditor : new face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter();
    }

    public void setCurrentDataEdit(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter editor) {
        setDataEditor(editor);
    }

    public void setDataEditCenter(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter editor) {
        setDataEditor(editor);
    }

    public SessionStateHolder getImageState(long imageId) {
        // Creates the holder on demand, as getOrCreateImageState does.
        return getOrCreateImageState(imageId);
    }

    public void registerImageIDObserver(StatusManager.ImageIdListener listener) {
        // A listener already registered is not added again.
        addImageIdListener(listener);
    }

    public static String getSessionFolder() {
        return getGlobalSessionPath();
    }

    public static String getImageStateFolder() {
        return getGlobalSessionPath();
    }

    public static void setIntParams(final IntParams params) {
        // Both this and applyParams forward to applyIntParams, so the params are dropped when no
        // edit activity exists.
        applyIntParams(params);
    }

    public static void applyParams(final IntParams params) {
        applyIntParams(params);
    }

    public com.pf.ymk.engine.FaceData getCurrentFaceData() {
        // Kept apart from detectedFaces; setFaceDataList replaces detectedFaces and leaves this
        // value as it is.
        return currentFaceData;
    }

    public void setCurrentFaceData(com.pf.ymk.engine.FaceData faceData) {
        this.currentFaceData = faceData;
    }

    public void setFaceDataList(List<com.pf.ymk.engine.FaceData> faces) {
        setDetectedFaces(faces);
    }

    public void setCurrentPage(String page) {
        // Goes to Globals and does not change currentView.
        Globals.getInstance().setCurrentPage(page);
    }

    public String getPaletteGuid() {
        return paletteGuid;
    }

    public void setPaletteGuid(String paletteGuid) {
        this.paletteGuid = paletteGuid;
    }

    public String getPatternGuid() {
        return patternGuid;
    }

    public void setPatternGuid(String patternGuid) {
        this.patternGuid = patternGuid;
    }

    public void setFilmList(List<face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.VendorLabel> films) {
        // Stores the caller's list through the deprecated setter, without copying or notifying.
        setImageRecords(films);
    }

    public void setCurrentFilm(face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.category.VendorLabel film) {
        // Notifies image record listeners on the main thread through setCurrentImageRecord.
        setCurrentImageRecord(film);
    }

    /** A callback that does nothing, for saves whose caller needs no report. */
    public static final face.makeup.camera.cartoon.beauty.makeover.photo.editor.LegacyCallback DEFAULT_SESSION =
            new face.makeup.camera.cartoon.beauty.makeover.photo.editor.LegacyCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onFinish() {
                }

                @Override
                public void onStop() {
                }
            };

    /** The live camera's image is being edited. */
    public boolean isCameraMode() {
        // Compares the current id with ViewEngine.ImageIds.CAMERA; the path is not checked.
        return getImageId() == face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine.ImageIds.CAMERA;
    }

    /** The image being edited was captured by the camera page. */
    public boolean isCaptureMode() {
        // Reads imagePath, not currentView, so setCurrentView does not affect the result.
        return "cameraView".equals(imagePath);
    }

    /**
     * The volatile references are replaced whole by the setters, so a reader sees either the old
     * list or the new one.
     */
    private volatile List<?> effects = Collections.emptyList();
    private volatile Collection<?> appliedItems = Collections.emptyList();
    private volatile boolean intentFromCamera;
    private volatile boolean fromDeepLink;
    private volatile boolean intentFromLive;
    private volatile face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage sessionImage;

    /** The effects (beauty modes) a capture applied, kept while its look is exported; empty when none. */
    public void setEffects(List<?> effects) {
        // Copies the input, and null becomes an empty list. getEffects returns the stored copy
        // itself rather than a read-only view.
        this.effects = effects != null ? new ArrayList<>(effects) : Collections.emptyList();
    }

    public List<?> getEffects() {
        return effects;
    }

    /** The items (palettes, patterns) the camera applied last; empty when none. */
    public void setAppliedItems(Collection<?> items) {
        // Same copy rule as setEffects: a new list, or an empty list for null.
        this.appliedItems = items != null ? new ArrayList<>(items) : Collections.emptyList();
    }

    public Collection<?> getAppliedItems() {
        return appliedItems;
    }

    /** The camera was opened from a deep link. */
    public void setFromDeepLink(boolean fromDeepLink) {
        this.fromDeepLink = fromDeepLink;
    }

    /** The editor was opened with a photo from the camera page. */
    public void setIntentFromCamera(boolean fromCamera) {
        this.intentFromCamera = fromCamera;
    }

    public boolean isIntentFromCamera() {
        return intentFromCamera;
    }

    /** The editor was opened from the live makeup camera. */
    public void setIntentFromLive(boolean fromLive) {
        this.intentFromLive = fromLive;
    }

    public boolean isIntentFromLive() {
        return intentFromLive;
    }

    /** The image of the editing session; null ends the session's image (the image id is cleared). */
    public void setSessionImage(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage image, UUID newId) {
        // A non-null image leaves the id alone. Null sets the id to -1, which logs a debug trace
        // and notifies image id listeners when the id was not already -1.
        this.sessionImage = image;
        if (image == null) {
            setImageId(-1L, newId != null ? newId : DEFAULT_UUID);
        }
    }

    public face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage getSessionImage() {
        return sessionImage;
    }

    public void applyCenter(face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter center) {
        setDataEditor(center);
    }

    /**
     * Keeps the face alignment and eyebrow points a render produced: the alignment goes into the
     * current state's edit, the points to the engine front.
     */
    public void updateFaceData(com.cyberlink.youcammakeup.jniproxy.FaceAlignment alignment,
                               FaceDataUnit.FeatureRegionPair eyebrowPoints, BeautifierTaskInfo info) {
        // getImageStateInfo creates a holder for the current id if none exists. The alignment is
        // kept only when the state and its edit state exist, while the eyebrow points always go to
        // VenusHelper.
        ImageStateInfo state = getImageStateInfo(getImageId());
        if (state != null && state.getDataEditState() != null) {
            state.getDataEditState().setAlignment(alignment);
        }
        VenusHelper.getInstance().setEyebrowEditPoints(eyebrowPoints);
    }

    /** Detects the faces of the current image; the callback gets the face list or a cancel. */
    public void detectFaceAndUpdateFaceInfo(final VenusHelper.FaceListCallback callback) {
        // Every failure path in detectFaces, including a busy state or a missing activity, reaches
        // the caller as onCancel.
        detectFaces(new VenusHelper.FaceDetectionCallback() {
            @Override
            public void onComplete(List<com.pf.ymk.engine.FaceData> faces) {
                if (callback != null) {
                    callback.onComplete(faces);
                }
            }

            @Override
            public void onFailure() {
                if (callback != null) {
                    callback.onCancel();
                }
            }
        });
    }
}
