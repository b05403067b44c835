/*
 * Shows a shared, process-wide list of photos as a strip of thumbnails inside the photo editor,
 * and switches the editor to whichever photo the user taps. A switch sets the new image id, reruns
 * face detection, takes the first face, runs hair detection and reapplies the current makeup
 * settings. If any stage fails, the selection and the effect go back to the previously active
 * image. A long press enters a select mode where deletable thumbnails show a delete button and a
 * barrier view catches outside touches. The add button opens a photo picker, puts the new photos
 * at the front of the shared list and rebuilds the adapter; call setPhotos before setup so the
 * strip has content.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.google.common.base.Optional;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.AppContext;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.concurrent.ThreadChecks;
import com.pf.common.future.FileDownloadCallback;
import com.pf.common.future.FutureHelper;
import com.pf.common.glide.module.GlideLoader;
import com.pf.common.helper.ViewHelper;
import com.pf.common.rx.RxFutures;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.engine.FaceData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ImageEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.PhotoEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.HairDyeCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.BeautifierEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.photopicker.PhotoPickerDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face.FaceDataUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import io.reactivex.Single;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicReference;

import w.BarrierView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EffectUtils;

/**
 * Has only static members, so every strip set up by setup reads and edits the same photo list.
 */
public final class PhotoChooser {
    private static final String TAG = "PhotoChooser";
    /**
     * The list is wrapped by Collections.synchronizedList, so single calls are atomic; setPhotos
     * and findSelection also lock the list itself so that a clear-and-refill or a full iteration
     * is not interleaved with other locked access.
     */
    private static final List<PhotoEntry> photos = Collections.synchronizedList(new ArrayList<>());

    /**
     * Clearing and refilling inside one synchronized block means a reader that takes the same lock
     * never sees the list empty in between.
     */
    public static void setPhotos(
            @NonNull final List<PhotoEntry> photoList
    ) {
        synchronized (photos) {
            photos.clear();
            photos.addAll(photoList);
        }

    }

    /**
     * Inserts at a growing index so the new photos keep their order ahead of the existing ones:
     * existing [A, B] plus [X, Y] gives [X, Y, A, B].
     */
    private static void addPhotos(
            @NonNull final Iterable<PhotoEntry> photoList
    ) {
        int offset = 0;
        for (final PhotoEntry entry : photoList) {
            photos.add(offset, entry);
            ++offset;
        }
    }


    public static void clearPhotos() {
        photos.clear();
    }

    /**
     * Returns without showing the container when ActivityGuard does not pass. The recycler is
     * bound before the add button because the button's listener later reads the adapter from this
     * same RecyclerView.
     */
    static void setup(
            @NonNull final Activity activity,
            @NonNull final View rootView
    ) {
        if (!ActivityGuard.of(activity).pass()) {
            return;
        }

        final View container = rootView.findViewById(R.id.photoChooserContainer);
        container.setVisibility(View.VISIBLE);

        setupRecycler(activity, container);
        setupAddButton(activity, container);
    }

    /**
     * The spacing decoration is added only here; rebuilding after a pick goes through bindAdapter
     * and does not add a second decoration.
     */
    private static void setupRecycler(
            @NonNull final Activity activity,
            @NonNull final View container
    ) {
        final RecyclerView recyclerView = findRecyclerView(container);

        recyclerView.addItemDecoration(new PhotoChooserSpacing());

        // The id of the image the editor currently shows picks which thumbnail starts highlighted.
        final long activeImageId = StatusManager.getInstance().getImageId();

        bindAdapter(activity, recyclerView, activeImageId);
    }


    private static RecyclerView findRecyclerView(@NonNull final View container) {
        return (RecyclerView) container.findViewById(R.id.photoRecyclerView);
    }


    /**
     * Builds a fresh adapter from a snapshot of the shared list, selects the entry whose photo id
     * matches imageId (-1 when none matches), and replaces any adapter already on the view.
     * Long-press, select-mode and delete wiring is added only for EditViewActivity; otherwise the
     * adapter's primary, secondary and delete listeners stay NO_OP, so delete buttons stay
     * invisible.
     */
    private static void bindAdapter(
            @NonNull final Activity activity,
            @NonNull final RecyclerView recyclerView,
            final long imageId
    ) {
        final PhotoAdapter adapter = new PhotoAdapter(activity);
        final Pair<List<PhotoEntry>, Integer> p = findSelection(imageId);
        adapter.replaceItems(p.first);
        adapter.setSelectedPosition(p.second);

        // Taps on thumbnail rows go to onThumbnailTrigger, which reports every event as handled.
        adapter.setTriggerListener(PhotoAdapter.ViewType.THUMBNAIL.ordinal(),
                event -> onThumbnailTrigger(adapter, activity, event));


        if (activity instanceof EditViewActivity) {
            final SkuUnit.TouchCallback touchCallback = new EditorTouchCallback(
                    (EditViewActivity) activity, recyclerView);

            bindSelection(adapter, touchCallback,
                    new SelectionHandler(adapter, touchCallback) {
                        @Override
                        void onSelectionChanged(boolean isDelete) {
                            // Only reload when the removed item was the selected one.
                            if (!isDelete) {
                                return;
                            }

                            // When this runs, removeAt has already moved the selection to the
                            // neighbour before the deleted row (or to row 0), so the current item
                            // is the photo that should now be shown.
                            if (!adapter.hasSelection()) {
                                return;
                            }

                            final PhotoEntry currentEntry = adapter.getCurrentItem();
                            final String filePath = currentEntry.image.getPath();
                            // A photo whose file is gone from disk is left selected but no effect
                            // is applied to it.
                            if (!new File(filePath).exists()) {
                                return;
                            }

                            applyEffect(activity, adapter, currentEntry.photo.getId());
                        }
                    }
            );
        }

        recyclerView.setAdapter(adapter);

        // Scrolls only after the adapter is attached, so the selected thumbnail is brought into
        // view.
        RecyclerViewUtils.scrollToItem(recyclerView, p.second);
    }


    /**
     * Ignores negative positions and taps on the thumbnail that is already selected, so re-tapping
     * the active photo does not rerun detection. The highlight moves before the effect starts; if
     * the switch fails, the applyEffect subscriber moves it back to the old photo.
     */
    private static boolean onThumbnailTrigger(
            @NonNull final PhotoAdapter adapter,
            @NonNull final Activity activity,
            @NonNull final RecyclerAdapter.TriggerEvent event
    ) {
        final int position = event.getItemPosition();
        if (position < 0 || position == adapter.getSelectedPosition()) {
            return true;
        }

        final PhotoEntry entry = adapter.getItem2(position);
        final String filePath = entry.image.getPath();
        // A missing file leaves both the selection and the editor unchanged.
        if (!new File(filePath).exists()) {
            return true;
        }

        adapter.setSelectedPosition(position);
        applyEffect(activity, adapter, entry.photo.getId());

        return true;
    }


    /**
     * Copies the shared list under its lock and records the index of the entry with the given
     * photo id. The loop does not break, so with duplicate ids the last match wins: ids [5, 7, 5]
     * and id 5 give index 2. An id that is not found gives -1.
     */
    @NonNull
    private static Pair<List<PhotoEntry>, Integer> findSelection(final long id) {
        final List<PhotoEntry> originalPhotos = new ArrayList<>();

        int selected = -1;

        synchronized (photos) {
            int index = 0;
            for (final PhotoEntry entry : photos) {
                originalPhotos.add(entry);
                if (entry.photo.getId() == id) {
                    selected = index;
                }
                ++index;
            }
        }

        return Pair.create(originalPhotos, selected);
    }


    /**
     * Wires select mode. A long press (secondary) shows the barrier over the recycler. A tap in
     * select mode (primary) runs after the adapter has already left select mode, and only hides
     * the barrier. A delete click goes to the given SelectionHandler.
     */
    private static void bindSelection(
            @NonNull final PhotoAdapter adapter,
            @NonNull final SkuUnit.TouchCallback touchCallback,
            @NonNull RecyclerAdapter.TriggerListener listener
    ) {
        final RecyclerAdapter.TriggerListener enterSelectMode =

                new RecyclerAdapter.TriggerListener() {
                    // Created once per enterSelectMode instance, so every long press installs the
                    // same barrier listener object.
                    private final BarrierView.OnBarrierTouchListener listener =
                            (v, event, clickInside) ->
                                    handleTouch(touchCallback, adapter, v, event, clickInside);

                    @Override
                    public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                        touchCallback.setTouchListener(listener);
                        return true;
                    }

                    private boolean handleTouch(
                            @NonNull final SkuUnit.TouchCallback touchCallback,
                            @NonNull final PhotoAdapter adapter,
                            @NonNull final View v,
                            @NonNull final MotionEvent event,
                            final boolean clickInside
                    ) {
                        // Touches inside the barrier's target return false so the strip still
                        // receives them. Touches outside hide the barrier and leave select mode.
                        if (clickInside) {
                            return false;
                        }

                        touchCallback.onRelease();
                        adapter.exitSelectMode();

                        return true;
                    }
                };

        final RecyclerAdapter.TriggerListener exitSelectMode = event -> {
            touchCallback.onRelease();
            return true;
        };

        adapter.setSecondaryListener(enterSelectMode);

        adapter.setPrimaryListener(exitSelectMode);

        // On delete
        adapter.setDeleteListener(listener);
    }


    /**
     * Switches the editor to desiredImageId and, if the switch reports failure, restores the image
     * that was active before. The old id must be read first because the inner applyEffect
     * overwrites it in StatusManager.
     */
    private static void applyEffect(
            @NonNull final Activity activity,
            @NonNull final PhotoAdapter adapter,
            final long desiredImageId
    ) {
        final long oldImageId = StatusManager.getInstance().getImageId();

        applyEffect(activity, desiredImageId)
                .subscribe(new io.reactivex.functions.Consumer<Object>() {
                    @Override
                    public void accept(

                            @NonNull Object o
                    ) throws Exception {
                        checkResult((Optional<DataEditCenter>) o);
                    }

                    public void checkResult(
                            @NonNull final Optional<DataEditCenter> makeupState
                    ) {
                        // An absent value indicates success.
                        if (makeupState.isPresent()) {
                            Log.e(TAG, "#applyOnNewPhoto() failed.");

                            // findPhotoIndex also moves the adapter selection back to the old
                            // photo as a side effect.
                            final PhotoEntry oldItem = findPhotoIndex(oldImageId);
                            if (oldItem != null) {
                                final String filePath = oldItem.image.getPath();
                                if (!new File(filePath).exists()) {
                                    return;
                                }

                                // The retry's outcome is only logged, so a failed restore does not
                                // start another retry.
                                applyOnPrevious(oldImageId);
                            } else {
                                Log.e(TAG, "There's no lastItem to apply " +
                                        "effect on previous photo.");
                            }
                        } else {
                            Log.d(TAG, "#applyOnNewPhoto() success.");
                        }

                    }


                    // Sets the selection to the index of the first entry with the id, or to -1
                    // when none matches. It returns the current item only if the adapter then
                    // reports a selection.
                    private PhotoEntry findPhotoIndex(long id) {
                        final int n = adapter.getItemCount();
                        int index = -1;
                        for (int i = 0; i < n; ++i) {
                            final PhotoEntry entry = adapter.getItem2(i);
                            if (entry.photo.getId() == id) {
                                index = i;
                                break;
                            }
                        }
                        adapter.setSelectedPosition(index);

                        if (adapter.hasSelection()) {
                            return adapter.getCurrentItem();
                        } else {
                            return null;
                        }
                    }


                    private void applyOnPrevious(final long oldImageId) {
                        applyEffect(activity, oldImageId).subscribe(

                                new io.reactivex.functions.Consumer<Optional<DataEditCenter>>() {
                                    @Override
                                    public void accept(
                                            @NonNull Optional<DataEditCenter> makeupState
                                    ) throws Exception {
                                        checkPreviousResult(makeupState);
                                    }
                                },

                                new io.reactivex.functions.Consumer<Throwable>() {
                                    @Override
                                    public void accept(

                                            @NonNull Throwable throwable
                                    ) throws Exception {
                                        reportError(throwable);

                                    }
                                });
                    }

                    private void checkPreviousResult(
                            @NonNull final Optional<DataEditCenter> makeupState
                    ) throws Exception {
                        // An absent value indicates success.
                        if (makeupState.isPresent()) {
                            Log.e(TAG, "#applyOnPreviousPhoto() failed.");
                        } else {
                            Log.d(TAG, "#applyOnPreviousPhoto() success.");
                        }
                    }


                    private void reportError(
                            @NonNull final Throwable throwable
                    ) throws Exception {
                        Log.e(TAG, "There's a bug. " +
                                "Should not apply effect failed with exception. " +
                                "#applyOnPreviousPhoto() failed.");
                        ExceptionUtils.propagate(throwable);
                    }

                },

                new io.reactivex.functions.Consumer<Throwable>() {
                    @Override
                    public void accept(
                            @NonNull Throwable throwable
                    ) throws Exception {
                        rethrow(throwable);
                    }
                });
    }

    private static void rethrow(@NonNull final Throwable throwable)
            throws Exception {
        Log.e(TAG, "Shouldn't get exception!!!", throwable);
        throw ExceptionUtils.propagate(throwable);
    }


    /**
     * Early exits that come before any state change return an absent Optional; the subscriber in
     * the caller logs that as success and does not restore the old image. From the permission
     * check onward, the image id has already been changed, so failures return the captured makeup
     * state and the caller reverts.
     */
    private static Single<Optional<DataEditCenter>> applyEffect(
            @NonNull final Activity activity,
            final long imageId
    ) {

        // For preconditions
        {
            // The switch needs EditViewActivity for its barrier, busy indicator and style APIs.
            if (!(activity instanceof EditViewActivity)) {
                Log.e(TAG, "activity is NOT EditViewActivity.");
                return Single.just(Optional.<DataEditCenter>absent());
            }

            final SessionState sessionState =
                    StatusManager.getInstance().getCurrentImageState().getSessionState();
            if (sessionState == null) {
                Log.e(TAG, "sessionState is null.");
                return Single.just(Optional.<DataEditCenter>absent());
            }


            final DataEditCenter dataEditCenter = sessionState.getMakeupState();
            if (dataEditCenter == null) {
                Log.e(TAG, "makeupState is null.");
                return Single.just(Optional.<DataEditCenter>absent());
            }

            // The new id is set before the beautifier edit center and task manager are reset, so
            // both are tied to the new image.
            StatusManager.getInstance().setImageId(imageId, null);

            BeautifierEditCenter.getInstance().reset();
            BeautifierTaskManager.getInstance().setImageId(imageId);


            final EditViewActivity view = (EditViewActivity) activity;

            // The permission is checked here on the calling thread and again in PhotoLoader on the
            // main thread. A failure here shows the same storage toast and yields the captured
            // makeup state.
            if (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "No READ_EXTERNAL_STORAGE permission.");
                new ToastUtils
                        .ToastBuilder()
                        .withDefaults()
                        .message(AppContext.get().getResources().
                                getText(R.string.permission_storage_fail))
                        .show();

                return Single.just(Optional.of(dataEditCenter));
            }


            // Lets the activity prepare before the makeup settings are copied and the loading
            // pipeline starts.
            view.prepareForPhotoChange();

            // Replace makeupState
            StatusManager
                    .getInstance()
                    .getCurrentImageState()
                    .getSessionState()
                    .getMakeupState()
                    .copySpecificSetting(dataEditCenter, true, true);

            final EditViewActivity editActivity = view;
            return new PhotoLoader(editActivity, dataEditCenter).load(imageId);
        }
    }


    /**
     * Maps the touch callback onto the activity's barrier: the barrier is shown over the recycler
     * view, it counts as handled while shown, and releasing it hides it.
     */
    private static final class EditorTouchCallback implements SkuUnit.TouchCallback {
        @NonNull
        private final EditViewActivity activity;
        @NonNull
        private final View view;

        EditorTouchCallback(
                @NonNull final EditViewActivity activity,
                @NonNull final View view) {
            this.activity = activity;
            this.view = view;
        }

        @Override
        public boolean isHandled() {
            return activity.isBarrierShown();
        }

        @Override
        public void setTouchListener(@NonNull final BarrierView.OnBarrierTouchListener listener) {
            activity.showBarrier(view, listener);
        }

        @Override
        public void onRelease() {
            activity.hideBarrier();
        }
    }

    /**
     * The listener is wrapped in order: the click guard first, when the activity provides one, and
     * then ActivityGuard as the outermost layer, so the activity check runs before the click
     * guard.
     */
    private static void setupAddButton(
            @NonNull final Activity activity,
            @NonNull final View container
    ) {
        final View addButton = container.findViewById(R.id.addPhotoButton);

        final ClickGuard clickGuard;
        if (activity instanceof ClickGuard.Provider) {
            clickGuard = ((ClickGuard.Provider) activity).getClickGuard();
        } else {
            clickGuard = null;
        }

        final RecyclerView recyclerView = findRecyclerView(container);

        View.OnClickListener listener = new AddPhotoClickListener(activity, recyclerView);

        if (clickGuard != null) {
            listener = clickGuard.wrap(listener);
        }

        listener = ActivityGuard.wrap(ActivityGuard.of(activity), listener);

        addButton.setOnClickListener(listener);
    }


    private static final class AddPhotoClickListener implements View.OnClickListener {
        @NonNull
        private final Activity activity;
        @NonNull
        private final RecyclerView recyclerView;

        private AddPhotoClickListener(
                @NonNull final Activity activity,
                @NonNull final RecyclerView recyclerView
        ) {
            this.activity = activity;
            this.recyclerView = recyclerView;
        }

        @Override
        public void onClick(@NonNull final View v) {
            // The picker is created anew on every click, so no callback state carries over from an
            // earlier pick.
            final PhotoPickerDialog dialog = new PhotoPickerDialog(activity, true);

            dialog.setCallback(new PhotoPickerDialog.PhotoPickerCallback() {
                @Override
                public void onComplete(@NonNull List<PhotoPickerDialog.SelectedPhoto>
                                                     selectedPhotos) {
                    onPicked(selectedPhotos);
                }
            });

            dialog.show();
        }

        /**
         * Prepends the newly picked, non-duplicate photos to the shared list and rebuilds the
         * adapter. It keeps the highlight on the same photo by passing its id, or -1 when nothing
         * was selected.
         */
        private void onPicked(
                @NonNull final List<PhotoPickerDialog.SelectedPhoto> selectedPhotos) {
            Log.d("AddPhotoClickListener", "pickPhoto success.");
            addPhotos(toEntries(selectedPhotos));

            final PhotoAdapter adapter = (PhotoAdapter) recyclerView.getAdapter();

            long imageId;
            if (adapter.hasSelection()) {
                final PhotoEntry currentEntry = adapter.getCurrentItem();
                imageId = currentEntry.photo.getId();
            } else {
                imageId = -1;
            }
            bindAdapter(activity, recyclerView, imageId);
        }


        /**
         * Skips a picked photo whose album path equals the image path of an entry already in the
         * shared list, comparing with ViewHelper.equal. Only the shared list is checked, not
         * earlier photos in the same pick. New entries get removable false, which isDeletable
         * treats as deletable.
         */
        private static List<PhotoEntry> toEntries(
                @NonNull final Iterable<PhotoPickerDialog.SelectedPhoto> selectedPhotos) {
            final List<PhotoEntry> items = new ArrayList<>();

            for (final PhotoPickerDialog.SelectedPhoto p : selectedPhotos) {
                boolean exist = false;
                for (final PhotoEntry entry : photos) {
                    if (ViewHelper.equal(p.album.getPath(), entry.image.getPath())) {
                        exist = true;
                        break;
                    }
                }

                if (!exist) {
                    items.add(new PhotoEntry(p.photo, p.album, false));
                }

            }

            return items;
        }
    }


    /**
     * Runs the detection and restyling pipeline for one photo switch. It carries the makeup state
     * to return on failure, so the caller can tell success (absent) from failure (present).
     */
    private static final class PhotoLoader {
        @NonNull
        private final EditViewActivity activity;
        @NonNull
        private final DataEditCenter dataEditCenter;

        PhotoLoader(
                @NonNull final EditViewActivity activity,
                @NonNull final DataEditCenter dataEditCenter
        ) {
            this.activity = ViewHelper.checkNotNull(activity);
            this.dataEditCenter = ViewHelper.checkNotNull(dataEditCenter);
        }


        /**
         * Pipeline: check the permission on the main thread, show the busy indicator and detect
         * faces, validate and install the first face, then start hair detection. It then moves to
         * the main thread and applies the style. The AtomicReference passes the busy session from
         * startDetection to releaseSession across the lambdas. doFinally sits before applyHair, so
         * the indicator closes when hair detection ends or on disposal, not when styling finishes.
         * Any error anywhere becomes a present Optional.
         */
        Single<Optional<DataEditCenter>> load(
                final long imageId
        ) {
            final AtomicReference<BusySession> busySessionRef = new AtomicReference<>();

            return Single.create((SingleOnSubscribe<Boolean>) emitter -> postPermissionCheck(emitter))
                    .flatMap((io.reactivex.functions.Function<Boolean, SingleSource<List<FaceData>>>) hasPermission ->
                            startDetection(busySessionRef, hasPermission))
                    .flatMap((io.reactivex.functions.Function<List<FaceData>, SingleSource<Boolean>>) faceList ->
                            applyFaces(faceList))
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doFinally(() -> releaseSession(busySessionRef))
                    .flatMap((io.reactivex.functions.Function<Boolean, SingleSource<BeautifierTaskInfo>>) hairDetectResult ->
                            applyHair(hairDetectResult))
                    .map(info -> toAbsent(info))
                    .onErrorReturn(throwable -> onDetectFailed(throwable));
        }

        /**
         * Defers the check to the activity's main-thread runner; the Single emits only when that
         * Runnable runs.
         */
        private void postPermissionCheck(
                @NonNull final io.reactivex.SingleEmitter emitter
        ) throws Exception {
            activity.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    checkPermission(emitter);
                }
            });
        }

        private void checkPermission(
                @NonNull final io.reactivex.SingleEmitter emitter
        ) {
            // On failure the toast is shown and a SecurityException ends the chain. onErrorReturn
            // turns that exception into the failure result, which makes the caller revert.
            if (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "No READ_EXTERNAL_STORAGE permission.");
                new ToastUtils
                        .ToastBuilder()
                        .withDefaults()
                        .message(AppContext.get().getResources().
                                getText(R.string.permission_storage_fail))
                        .show();

                emitter.onError(new SecurityException("No READ_EXTERNAL_STORAGE permission."));
            } else {
                emitter.onSuccess(true);
            }

        }

        private SingleSource<List<FaceData>> startDetection(
                @NonNull AtomicReference<BusySession> sessionRef,
                @NonNull Boolean hasPermission
        )
                throws Exception {

            ThreadChecks.check();

            // checkPermission emits only true or an error, so a false value never arrives here.
            if (!hasPermission) {
                throw new AssertionError("Shouldn't get false.");
            }

            // The session is stored before detection starts, so releaseSession can close it even
            // if detection is cancelled.
            sessionRef.set(activity.showBusyIndicator(0L, 0));

            return Single.create((SingleOnSubscribe<List<FaceData>>) emitter -> detectFaces(emitter));
        }


        private void detectFaces(
                @NonNull final io.reactivex.SingleEmitter emitter
        ) throws Exception {
            StatusManager.getInstance().detectFaceAndUpdateFaceInfo(new VenusHelper.FaceListCallback() {
                @Override
                public void onComplete(@NonNull List<FaceData> faceList) {
                    Log.d(TAG, "detectFaceAndUpdateFaceInfo::faceList size=" + faceList.size());
                    emitter.onSuccess(faceList);
                }

                @Override
                public void onCancel() {
                    Log.e(TAG, "detectFaceAndUpdateFaceInfo::onCancel");
                    // A cancelled detection becomes an error, which reaches onErrorReturn and is
                    // reported as failure.
                    emitter.onError(new CancellationException("detectFaceAndUpdateFaceInfo::onCancel"));
                }
            });

        }


        private SingleSource<Boolean> applyFaces(
                @NonNull final List<FaceData> faceList
        ) throws Exception {
            ThreadChecks.check();

            // validate returns true when the face list or the editor state is unusable. The
            // exception sends the chain to onErrorReturn.
            if (validate(faceList)) {
                Log.e(TAG, "Invalid face list or state.");
                throw new IllegalStateException("Invalid face list or state.");
            }

            // Only the first detected face is used; the others are dropped.
            prepareEditor(faceList.get(0));

            return VenusHelper.getInstance().detectHair(ActivityGuard.of(activity), true);
        }


        /**
         * A null session means the busy indicator was never shown, for example when the permission
         * check failed.
         */
        private static void releaseSession(
                final AtomicReference<BusySession> sessionRef
        ) throws Exception {
            final BusySession session = sessionRef.get();
            if (session != null) {
                session.close();
            }
        }


        private SingleSource<BeautifierTaskInfo> applyHair(
                @NonNull final Boolean hairDetectResult
        ) throws Exception {
            // A false hair result is turned into an error so it takes the same failure path as a
            // failed face detection.
            if (!hairDetectResult) {
                throw new RuntimeException("Hair detect failed.");
            }

            // The style future is adapted into a Single with its callbacks on the main thread.
            return RxFutures.fromFuture(applyStyle(), CallingThread.MAIN);
        }




        /**
         * The task info is discarded; on this path only absence matters, because absence means
         * success to the caller.
         */
        private static Optional<DataEditCenter> toAbsent(
                @NonNull final BeautifierTaskInfo info
        ) throws Exception {
            return Optional.absent();
        }


        /**
         * Returns the makeup state captured at construction; this present value is what makes the
         * caller restore the previous photo.
         */
        private Optional<DataEditCenter> onDetectFailed(
                @NonNull final Throwable throwable
        ) throws Exception {
            Log.e(TAG, "Detect face or hair failed.", throwable);
            return Optional.of(dataEditCenter);
        }


        /**
         * Installs a single face as both the current face and the whole face list, and resets the
         * beautifier, engine, stylist, hair-dye and feature caches. It then loads that face's
         * primary and secondary settings, model and range into the Stylist and prepares hair and
         * makeup last.
         */
        private static void prepareEditor(@NonNull final FaceData faceData) {
            StatusManager.getInstance().setCurrentFaceData(faceData);
            StatusManager.getInstance().setFaceDataList(Collections.singletonList(faceData));
            BeautifierEditCenter.getInstance().setFaceReady(false);
            BeautifierEditCenter.getInstance().setFaceInfo(faceData.getFaceRect(), faceData.getFaceAlignment(),
                    faceData.getFaceAngle(), faceData.getFaceScale(), false,
                    BeautifierTaskInfo.builder().withFace().build());
            VenusHelper.getInstance().resetState();
            VenusHelper.getInstance().resetCache();


            Stylist.getInstance().setPrimarySetting(faceData.getFeatures().getPrimary().getValue());
            Stylist.getInstance().setSecondarySetting(faceData.getFeatures().getSecondary().getValue());
            Stylist.getInstance().applyModel(faceData.getFeatures().getModel(), false);
            Stylist.getInstance().setRange(faceData.getFeatures().getRangeStart(), faceData.getFeatures().getRangeEnd());

            Stylist.getInstance().updateFaceState();
            Stylist.getInstance().updateFeatureState();
            Stylist.getInstance().updateMaskState();
            Stylist.getInstance().updateColorState();
            Stylist.resetSharedState();

            Stylist.getInstance().resetEffects();
            HairDyeCache.resetCache();
            FaceDataUnit.FeatureCache.loadFromState();
            FaceDataUnit.clearCache();

            Stylist.getInstance().prepareHair();
            Stylist.getInstance().prepareMakeup();
        }


        /**
         * Builds a forced style request from the captured makeup state with the original image
         * kept. On success it clears the applying flag, saves a global history entry and marks the
         * session edited. Both callbacks are wrapped in ActivityGuard; a failure in this callback
         * is only logged.
         */
        @NonNull
        private ListenableFuture<BeautifierTaskInfo> applyStyle() {
            final BeautifierTaskInfo info =
                    BeautifierTaskInfo.builder()
                            .keepOriginal()
                            .withFace()
                            .withEffect()
                            .build();
            final Stylist.StylistRequest request =
                    new Stylist.StylistRequest
                            .Builder(dataEditCenter, info)
                            .forceUpdate(true)
                            .build();

            return FutureHelper.addCallback(activity.applyStyle(request),
                    ActivityGuard.wrap(ActivityGuard.of(activity),
                            new FileDownloadCallback<BeautifierTaskInfo>() {
                                @Override
                                public void onSuccess(@NonNull BeautifierTaskInfo o) {
                                    onStyleApplied(o);
                                }

                                public void onStyleApplied(
                                        @NonNull final BeautifierTaskInfo styleTaskInfo) {
                                    Log.d(TAG, "applyStyle success.");
                                    activity.setStyleApplying(false);
                                    // Reads the same info built above with keepOriginal(), so
                                    // whether history is saved follows that builder setting.
                                    if (info.isKeepOriginal()) {
                                        FutureHelper.addCallback(activity.saveHistory(false, ImageStateInfo.builder().
                                                        build(ImageStateInfo.Type.GLOBAL)),
                                                ActivityGuard.wrap(ActivityGuard.of(activity),
                                                        new FileDownloadCallback<ImageStateInfo>() {
                                                            @Override
                                                            public void onSuccess(@NonNull ImageStateInfo o) {
                                                                onHistorySaved(o);
                                                            }

                                                            public void onHistorySaved(
                                                                    @NonNull final ImageStateInfo v
                                                            ) {
                                                                Log.d("SaveGlobalHistory", "save global history success");
                                                            }


                                                            @Override
                                                            public void onFailure(
                                                                    @NonNull final Throwable throwable) {
                                                                Log.e("SaveGlobalHistory", "save global history failed", throwable);
                                                            }
                                                        }
                                                ),
                                                CallingThread.MAIN);
                                    }
                                    EffectUtils.setEdited(true);
                                }

                                @Override
                                public void onFailure(
                                        @NonNull final Throwable throwable) {
                                    Log.e(TAG, "applyStyle failed.", throwable);
                                }
                            }
                    ));
        }

        /**
         * Returns true when the switch cannot proceed: no faces, no source buffer for the current
         * image at scale 1.0, or ActivityGuard not passing. The first two show the no-face toast;
         * the dead-activity case shows nothing.
         */
        private boolean validate(
                @NonNull final Collection<FaceData> faceList
        ) {
            if (faceList.isEmpty()) {
                Log.e(TAG, "faceList is empty");
                showNoFaceToast();
                return true;
            }

            if (ViewEngine.getInstance().getSourceBuffer(EffectUtils.getImageId(), 1.0, null) == null) {
                Log.e(TAG, "srcBuffer is null");
                showNoFaceToast();
                return true;
            }

            if (!ActivityGuard.of(activity).pass()) {
                Log.e(TAG, "Activity is dead.");
                return true;
            }
            return false;
        }


        private static void showNoFaceToast() {
            new ToastUtils
                    .ToastBuilder()
                    .withDefaults()
                    .message(AppContext.get().getResources().
                            getText(R.string.no_face_warning_picker))
                    .show();
        }
    }

    /**
     * Handles a delete-button click: it removes the row from both the shared list and the adapter,
     * then adjusts the selection. It leaves select mode when nothing deletable remains, and
     * reports through onSelectionChanged whether the removed row was the selected one.
     */
    private abstract static class SelectionHandler implements RecyclerAdapter.TriggerListener {
        @NonNull
        private final PhotoAdapter adapter;
        @NonNull
        private final SkuUnit.TouchCallback touchCallback;

        SelectionHandler(
                @NonNull final PhotoAdapter adapter,
                @NonNull final SkuUnit.TouchCallback touchCallback
        ) {
            this.adapter = adapter;
            this.touchCallback = touchCallback;
        }

        @Override
        final public boolean onTrigger(@NonNull RecyclerAdapter.TriggerEvent event) {
            handleTrigger(event.getItemPosition());
            return true;
        }

        /**
         * Removal happens first, so canDelete sees the new item count. Deleting down to one photo
         * ends select mode and hides the barrier.
         */
        private void handleTrigger(final int position) {
            removeAt(position);
            if (!adapter.isSelectMode() || adapter.canDelete()) {
                return;
            }

            touchCallback.onRelease();

            adapter.exitSelectMode();
        }

        /**
         * Rows before or at the selection shift it back by one, and the result is clamped at 0.
         * Selected 3, deleting 1 gives 2. Selected 1, deleting 3 keeps 1. Selected 2, deleting 2
         * gives 1 and marks it as selected. Selected 0, deleting 0 gives -1, which is clamped to
         * 0. With no selection, the selection is cleared instead.
         */
        private void removeAt(int position) {
            final int selectedPosition = adapter.getSelectedPosition();
            final boolean wasSelected = selectedPosition == position;
            int offset = 0;
            if (selectedPosition == -1) {
                adapter.clearSelection();
            } else {
                if (position >= 0 && selectedPosition >= position) {
                    offset = -1;
                }

                int newPosition = selectedPosition + offset;
                // Make sure we never set the selected position to be less than 0
                if (newPosition < 0) {
                    newPosition = 0;
                }

                adapter.setSelectedPosition(newPosition);
            }

            removeAt(position, wasSelected);
        }

        private void removeAt(
                final int position,
                final boolean wasSelected
        ) {
            // Removes the same index from the shared list and the adapter, which stay aligned
            // because each adapter is built from a snapshot of the list and picks rebuild it.
            photos.remove(position);

            // The adapter item is removed after the new position has been set.
            adapter.removeItem(position);

            onSelectionChanged(wasSelected);
        }

        // Called after every removal; isDelete is true when the removed item was the selected one.
        abstract
        void onSelectionChanged(boolean isDelete);
    }

    public static final class PhotoChooserSpacing extends RecyclerView.ItemDecoration {
        /**
         * Resolved once, when the decoration is created.
         */
        private final int spacing = ResourceUtils.getDimensionPixelSize(R.dimen.t2dp);

        // Every item except the first gets a leading gap.
        @Override
        public void getItemOffsets(
                @NonNull Rect outRect,
                @NonNull View view,
                @NonNull RecyclerView parent,
                @NonNull RecyclerView.State state
        ) {
            // getChildAdapterPosition returns -1 for a view with no adapter position, so such a
            // view also gets zero offsets.
            if (parent.getChildAdapterPosition(view) > 0) {
                outRect.set(spacing, 0, 0, 0);
            } else {
                outRect.set(0, 0, 0, 0);
            }
        }
    }


    /**
     * The chooser reads the package-private fields directly. The removable flag is read inversely
     * by isDeletable: false means the entry may be deleted.
     */
    public static final class PhotoEntry implements ItemListAdapter.ListItem {
        final PhotoEntity photo;
        final ImageEntity image;
        final boolean removable;

        public PhotoEntry(PhotoEntity photo, ImageEntity image, boolean removable) {
            this.photo = photo;
            this.image = image;
            this.removable = removable;
        }

        public PhotoEntity getPhoto() {
            return photo;
        }
    }


    /**
     * Turns row clicks into mode-dependent actions. Outside select mode, a long press may enter
     * select mode. Inside it, a tap leaves select mode and delete buttons appear on deletable
     * rows. Each mode change rebinds every row so the actions match.
     */
    private static final class PhotoAdapter extends ItemListAdapter<
            PhotoEntry,
            PhotoAdapter.ThumbnailHolder
            > {

        private boolean selectMode;
        /**
         * Assigned to rows only in select mode. Select mode is left before the primary listener
         * runs, so that listener sees normal mode.
         */
        private final RecyclerAdapter.TriggerListener normalTrigger = new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                setSelectMode(false);
                primaryListener.onTrigger(event);
                return true;
            }
        };

        /**
         * Assigned to rows only outside select mode. It enters select mode only when canDelete
         * allows; otherwise it returns false so the holder falls back to its base long-click
         * handling.
         */
        private final RecyclerAdapter.TriggerListener selectTrigger = new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                if (canDelete()) {
                    setSelectMode(true);
                    secondaryListener.onTrigger(event);
                    return true;
                } else {
                    return false;
                }
            }
        };

        private RecyclerAdapter.TriggerListener primaryListener = RecyclerAdapter.TriggerListener.NO_OP;
        private RecyclerAdapter.TriggerListener secondaryListener = RecyclerAdapter.TriggerListener.NO_OP;
        private RecyclerAdapter.TriggerListener deleteListener = RecyclerAdapter.TriggerListener.NO_OP;

        PhotoAdapter(@NonNull final Activity activity) {
            super(activity, Arrays.asList(ViewType.values()));
        }

        enum ViewType implements RecyclerAdapter.ViewTypeFactory<ThumbnailHolder> {

            /**
             * Ignores the inflater passed in and inflates from the parent's context, without
             * attaching the view to the parent.
             */
            THUMBNAIL(){
                @Override
                public PhotoAdapter.ThumbnailHolder createViewHolder(
                        @NonNull final LayoutInflater inflater,
                        @NonNull final ViewGroup parent
                ) {
                    final View itemView = LayoutInflater
                            .from(parent.getContext())
                            .inflate(R.layout.item_color_picker_photo_view, parent, false);

                    return new ThumbnailHolder(itemView);
                }
            }

        }

        /**
         * Keeps the three actions that bindActions assigns for the current mode; each starts as
         * NO_OP until the row is bound.
         */
        static final class ThumbnailHolder extends RecyclerAdapter.TriggerEvent {
            @NonNull
            private final ImageView thumbnail;
            @NonNull
            private final View deletionButton;
            @NonNull
            private RecyclerAdapter.TriggerListener deleteAction = RecyclerAdapter.TriggerListener.NO_OP;
            @NonNull
            private RecyclerAdapter.TriggerListener selectAction = RecyclerAdapter.TriggerListener.NO_OP;
            @NonNull
            private RecyclerAdapter.TriggerListener normalAction = RecyclerAdapter.TriggerListener.NO_OP;

            ThumbnailHolder(@NonNull View itemView) {
                super(itemView);
                thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                deletionButton = findView(R.id.deletionButton);
                deletionButton.setOnClickListener(wrapClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDeleteClick(v);
                    }
                }));
            }

            private void onDeleteClick(@NonNull final View view) {
                deleteAction.onTrigger(this);
            }

            void loadThumbnail(@NonNull final Activity activity, @NonNull final PhotoEntry entry) {
                GlideLoader.with(activity).load(entry.image.getPath()).into(thumbnail);
            }

            void setDeleteAction(@NonNull final RecyclerAdapter.TriggerListener deleteAction) {
                // The button is hidden with INVISIBLE rather than GONE, so the row keeps its
                // layout size when switching modes.
                this.deleteAction = RecyclerAdapter.wrap(deleteAction);
                deletionButton.setVisibility(RecyclerAdapter.isNoOp(this.deleteAction) ? View.INVISIBLE : View.VISIBLE);
            }

            @Override
            protected boolean onItemClick() {
                // Passes the holder to normalAction through RecyclerAdapter.anyEquals and uses the
                // base click handling only when that yields false.
                return RecyclerAdapter.anyEquals(this, normalAction) ||
                        super.onItemClick();
            }

            @Override
            protected boolean onItemLongClick() {
                // Consults selectAction and normalAction through RecyclerAdapter.anyEquals before
                // falling back to the base long-click handling.
                return RecyclerAdapter.anyEquals(this, selectAction, normalAction) ||
                        super.onItemLongClick();
            }
        }


        @Override
        public void onBindViewHolder(
                final ThumbnailHolder holder,
                final int position
        ) {
            super.onBindViewHolder(holder, position);

            final PhotoEntry entry = getItem2(position);

            holder.loadThumbnail(getActivity(), entry);
            bindActions(entry, holder, position);
        }


        void setPrimaryListener(@NonNull final RecyclerAdapter.TriggerListener listener) {
            primaryListener = RecyclerAdapter.wrap(listener);
        }


        /**
         * For second check "on after" listeners.
         */
        void setSecondaryListener(@NonNull final RecyclerAdapter.TriggerListener listener) {
            secondaryListener = RecyclerAdapter.wrap(listener);
        }


        boolean isSelectMode() {
            return selectMode;
        }


        /**
         * Setting the current value is ignored. A real change rebinds every row, because
         * bindActions is what swaps each row's actions and delete button.
         */
        private void setSelectMode(final boolean selectMode) {
            if (this.selectMode == selectMode) {
                return;
            }

            this.selectMode = selectMode;

            notifyDataSetChanged();
        }


        final void exitSelectMode() {
            setSelectMode(false);
        }


        void setDeleteListener(@NonNull final RecyclerAdapter.TriggerListener listener) {
            deleteListener = RecyclerAdapter.wrap(listener);
        }


        /**
         * In select mode a long press does nothing, a tap uses normalTrigger, and a delete button
         * appears only on deletable entries. Outside select mode a long press uses selectTrigger,
         * and the tap action and delete button are no-ops.
         */
        private void bindActions(
                @NonNull final PhotoEntry entry,
                @NonNull final ThumbnailHolder holder,
                final int position
        ) {
            if (isSelectMode()) {
                holder.selectAction = RecyclerAdapter.TriggerListener.NO_OP;
                holder.normalAction = normalTrigger;
                // For delete mode
                holder.setDeleteAction(isDeletable(entry) ? deleteListener : RecyclerAdapter.TriggerListener.NO_OP);
            } else {
                holder.selectAction = selectTrigger;
                holder.normalAction = RecyclerAdapter.TriggerListener.NO_OP;
                holder.setDeleteAction(RecyclerAdapter.TriggerListener.NO_OP);
            }


        }


        /**
         * With entries whose removable flags are [true, true], this returns false because neither
         * is deletable; [true, false] returns true.
         */
        boolean canDelete() {
            // Deleting needs more than one photo and at least one deletable entry.
            if (items.size() <= 1) {
                return false;
            }

            for (final PhotoEntry entry : items) {
                if (isDeletable(entry)) {
                    return true;
                }
            }
            return false;
        }


        /**
         * Picked photos are created with removable false, so they are deletable under this rule.
         */
        private static boolean isDeletable(@NonNull final PhotoEntry entry) {
            return !entry.removable;
        }
    }
}
