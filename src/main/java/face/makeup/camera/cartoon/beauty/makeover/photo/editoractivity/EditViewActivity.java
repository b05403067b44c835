package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.SenderIntentHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.EditViewMode;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.FaceChangeController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.FineTunePageController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.ImageStateNotifier;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.ImageStateObservable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.PanZoomViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionStateHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.IntParams;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IapUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.compare.CompareFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.DetailDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs.SharePageDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.MakeupMenuBottomToolbar;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.TopToolBar;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.viewer.ImageViewerController;

import io.reactivex.Completable;
import io.reactivex.functions.Consumer;
import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import w.BarrierView;

/**
 * The photo makeup editor. Shows the current photo (StatusManager's image) in the pan-zoom viewer,
 * the feature menu at the bottom and the feature panel that the menu opens above it, with the
 * top toolbar (back, undo, redo, save). Panels are {@link PanelFragment}s, toolbars
 * {@link BaseFragment}s; both reach this screen through getEditViewActivity().
 * The save button opens the result page (SharePageDialog). Extra "EXTRA_FINISH_ALL_ACTIVITIES"
 * (true from the camera's photo) closes the screens below first.
 */
public class EditViewActivity extends BaseFragmentActivity {

    private static final String TAG = "EditViewActivity";

    /** Set when the editor is left for a product page, a sister app or a help page. */
    public static boolean skuActionLaunched;
    public static boolean crossAppLaunched;
    public static boolean isLeavingForHelp;
    public static boolean leavingForHelp;
    public static boolean helpOpened;

    /** Pressing shows the original photo over the edited one. */
    public final View.OnTouchListener compareTouchListener = (v, event) -> {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            updateCompareState(true, true);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            updateCompareState(false, true);
        }
        return true;
    };

    protected ImageViewerController viewerController;

    private final BusySessions busySessions = new BusySessions();
    private final LoadingHandles loadingHandles = new LoadingHandles();
    private final List<ScanFaceCompleteObserver> scanFaceObservers = new CopyOnWriteArrayList<>();
    private final FaceChangeController faceChangeController = new FaceChangeController();
    private final FineTunePageController fineTunePageController = new FineTunePageController();
    private final ImageStateNotifier imageStateNotifier = new ImageStateNotifier() {
    };
    private final SessionPanel sessionPanel = new SessionPanel();
    private final PanelContainer panelContainer = new PanelContainer();
    private final SparseArray<Runnable> backCallbacks = new SparseArray<>();
    private final List<Runnable> readyTasks = new ArrayList<>();
    private int nextCallbackId;
    private boolean ready;
    private boolean pickerMode;
    private boolean styleApplying;
    private boolean fineTuneMode;
    private boolean undoRedoOnly;
    private int pendingSaves;
    private Dialog detailDialog;
    private BarrierView barrier;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Opened before the app's start: the splash loads the app's data and opens this screen again.
        if (!SplashActivity.isInitialized(this) || !SplashActivity.isLaunchReady(this)) {
            super.onCreate(null);
            return;
        }
        // Opened from a camera photo: the screens below are closed, before this one registers.
        if (getIntent().getBooleanExtra("EXTRA_FINISH_ALL_ACTIVITIES", false)) {
            Globals.finishAllActivities();
        }
        super.onCreate(savedInstanceState);
        Globals.getInstance().setEditViewActivity(this);
        busySessions.loadSession.set(createSession());
        setContentLayout();
        createViewerController();
        initViews();
        initExtraViews();
        initExtraListeners();
        loadImage();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Back from a store page, a sister app or help: a purchase may have been made there.
        if (skuActionLaunched || crossAppLaunched || isLeavingForHelp || leavingForHelp || helpOpened) {
            skuActionLaunched = crossAppLaunched = isLeavingForHelp = leavingForHelp = helpOpened = false;
            addDisposable(refreshPurchaseState().subscribe(() -> Log.d(TAG, "purchase state refreshed"), t -> Log.e(TAG, "purchase state", t)));
        }
    }

    @Override
    protected void onDestroy() {
        busySessions.closeAll();
        loadingHandles.closeAll();
        faceChangeController.complete();
        fineTunePageController.complete();
        imageStateNotifier.clearListeners();
        if (Globals.getInstance().getEditViewActivity() == this) {
            Globals.getInstance().setEditViewActivity(null);
        }
        super.onDestroy();
    }

    // ---- Set-up steps; a variant of the editor replaces some of them.

    protected void setContentLayout() {
        setContentView(R.layout.activity_edit_view);
    }

    protected void createViewerController() {
        viewerController = new ImageViewerController(this, new ImageViewer.ViewerOptions());
    }

    protected void initViews() {
        if (getSupportFragmentManager().findFragmentById(R.id.topToolBar) == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.topToolBar, new TopToolBar()).commit();
        }
        barrier = (BarrierView) findViewById(R.id.editViewBarrier);
        findViewById(R.id.editViewBackBtn).setOnClickListener(getClickGuard().wrap(v -> handleBack()));
        findViewById(R.id.EditViewComparePanel).setOnTouchListener(compareTouchListener);
        ((ViewGroup) findViewById(R.id.editViewPanelContainer)).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View panel) {
                // A panel that fills its parent spans the area above the bottom menu, the photo above its controls' room;
                // the others take their own height under the photo, which takes the room left.
                final View area = findViewById(R.id.editViewPanelArea);
                final boolean spans = panel.getLayoutParams().height == ViewGroup.LayoutParams.MATCH_PARENT;
                area.getLayoutParams().height = spans ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT;
                final RelativeLayout.LayoutParams photo = (RelativeLayout.LayoutParams) findViewById(R.id.editViewImageArea).getLayoutParams();
                photo.addRule(RelativeLayout.ABOVE, spans ? R.id.editViewBottomToolbar : R.id.editViewPanelArea);
                photo.bottomMargin = spans ? getResources().getDimensionPixelSize(R.dimen.edit_panel_min_height) : 0;
                area.requestLayout();
            }

            @Override
            public void onChildViewRemoved(View parent, View panel) {
            }
        });
        // A panel taller than the room that leaves the photo its minimum height scrolls in that room.
        findViewById(R.id.editViewPanelContainer).addOnLayoutChangeListener((panels, l, t, r, b, oldL, oldT, oldR, oldB) -> {
            final View area = findViewById(R.id.editViewPanelArea);
            final int room = findViewById(R.id.editViewBottomToolbar).getTop() - findViewById(R.id.editViewToolbarArea).getBottom()
                    - getResources().getDimensionPixelSize(R.dimen.edit_photo_min_height);
            final int height = panels.getHeight() > room ? room : ViewGroup.LayoutParams.WRAP_CONTENT;
            if (area.getLayoutParams().height != ViewGroup.LayoutParams.MATCH_PARENT && area.getLayoutParams().height != height && room > 0) {
                area.getLayoutParams().height = height;
                area.post(area::requestLayout);
            }
        });
        updatePanZoomViewer();
    }

    protected void updatePanZoomViewer() {
        final PanZoomViewer viewer = getPanZoomViewer();
        if (viewer != null) {
            viewer.setEnabled(true);
        }
    }

    protected void initExtraViews() {
        findViewById(R.id.editViewUndoBtn).setOnClickListener(getClickGuard().wrap(v -> undoRedo(true)));
        findViewById(R.id.editViewRedoBtn).setOnClickListener(getClickGuard().wrap(v -> undoRedo(false)));
    }

    /** Steps the photo's history back or forward and tells the open panel. */
    private void undoRedo(boolean undo) {
        final StatusManager statusManager = StatusManager.getInstance();
        final SessionStateHolder history = statusManager.getOrCreateImageState(statusManager.getImageId());
        if (undo ? !history.canUndo() : !history.canRedo()) {
            return;
        }
        final ImageStateChangedEvent event = undo ? history.undo() : history.redo();
        if (event != null) {
            imageStateNotifier.notifyImageStateChanged(event);
        }
        refreshPreview();
        statusManager.refreshToolbarState();
    }

    protected void initExtraListeners() {
        findViewById(R.id.editViewSaveBtn).setOnClickListener(getClickGuard().wrap(v -> openShareDialog()));
        findViewById(R.id.EditViewDetailBtn).setOnClickListener(getClickGuard().wrap(v -> openDetailDialog()));
        findViewById(R.id.editViewFaceSwitchBtn).setOnClickListener(getClickGuard().wrap(v -> openFaceSwitcher()));
    }

    /** The detail button lists the look's parts and products. */
    private void openDetailDialog() {
        final Dialog dialog = new DetailDialog.Builder(this, new DataEditCenter(EditorFacade.getEditData()))
                .setTutorialEnabled(true)
                .setProductInfoShown(true)
                .build();
        dialog.show();
        setDetailDialog(dialog);
    }

    /** What the editor shows: the id of StatusManager's current image. */
    protected Object getImageSource() {
        return StatusManager.getInstance().getImageId();
    }

    /** Run once the photo is shown: the bottom menu opens and enters its first feature. */
    protected Consumer<Object> createImageLoadedAction() {
        return source -> {
            loadingHandles.closeAll();
            final MakeupMenuBottomToolbar toolbar = new MakeupMenuBottomToolbar();
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.editViewBottomToolbar, toolbar)
                    .commitNow();
            toolbar.enterPanel();
        };
    }

    /**
     * Shows the photo; the loaded action runs once the screen is up (its fragments need a
     * started activity), then the faces are scanned.
     */
    private void loadImage() {
        loadingHandles.imageLoadingHandle.set(createSession());
        loadingHandles.contentLoadingHandle.set(createSession());
        refreshPreview();
        final Object source = getImageSource();
        Globals.post(() -> {
            saveFirstState();
            try {
                createImageLoadedAction().accept(source);
            } catch (Exception e) {
                Log.e(TAG, "image loaded action", e);
            }
            busySessions.loadSession.close();
            StatusManager.getInstance().detectFaces(new face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper.FaceDetectionCallback() {
                @Override
                public void onComplete(List<com.pf.ymk.engine.FaceData> faces) {
                    onScanFaceComplete(faces.size());
                }

                @Override
                public void onFailure() {
                    onScanFaceComplete(0);
                }
            });
        });
    }

    /** A photo opened for the first time gets its first state; its faces are not scanned yet (face index -2). */
    private void saveFirstState() {
        final long imageId = StatusManager.getInstance().getImageId();
        final face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage image = ViewEngine.getInstance().getImage(imageId);
        if (image == null || StatusManager.getInstance().getImageStateInfo(imageId) != null) {
            return;
        }
        StatusManager.getInstance().saveImageState(ImageStateInfo.builder().imageId(imageId).imageWidth(image.getWidth()).imageHeight(image.getHeight())
                .orientation(com.cyberlink.youcammakeup.jniproxy.UIImageOrientation.ImageRotate0)
                .dataEditState(new face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditState(new DataEditCenter())).build(), image);
    }

    /**
     * The scan's observers and the waiting tasks run. A photo with no face is not edited: the
     * user is told, and the observers get no state. With more than one face the user picks one.
     */
    private void onScanFaceComplete(int faceCount) {
        final ImageStateInfo info = faceCount > 0 ? StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId()) : null;
        if (faceCount == 0) {
            new com.pf.common.utility.ToastUtils.ToastBuilder().withDefaults().message(getText(R.string.no_face_warning_picker)).show();
        }
        setVisibility(R.id.editViewFaceSwitchBtn, faceCount > 1 ? View.VISIBLE : View.GONE);
        for (ScanFaceCompleteObserver observer : scanFaceObservers) {
            observer.onScanFaceComplete(info, false);
        }
        ready = true;
        for (Runnable task : new ArrayList<>(readyTasks)) {
            task.run();
        }
        readyTasks.clear();
        if (faceCount > 1) {
            openFaceSwitcher();
        }
    }

    /** The switch-face button: the user picks the face to edit among the photo's faces. */
    private void openFaceSwitcher() {
        face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.FaceSwitcherUtils.openSwitcher(this, null, this::switchFace);
    }

    /** The picked face becomes the edited one, as a face-switch step of the history; then the panels hear of it. */
    private void switchFace(int faceIndex) {
        final ImageStateInfo current = StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId());
        if (current == null || current.faceIndex == faceIndex) {
            return;
        }
        final ImageStateInfo next = buildImageState(ImageStateInfo.builder().type(ImageStateInfo.Type.SWITCH_FACE));
        next.faceIndex = faceIndex;
        saveHistory(true, next).addListener(() -> {
            getPanZoomViewer().faceState.setSelectedIndex(faceIndex);
            faceChangeController.emit(FaceChangeController.Source.SWITCH_FACE_BUTTON);
        }, Globals::runOnUiThread);
    }

    /** The save button opens the result page (save and share). */
    private void openShareDialog() {
        final SharePageDialog dialog = new SharePageDialog();
        final Bundle args = new Bundle();
        args.putBoolean("IS_SHOW_SAHRE_BC_CARD", true);
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "SharePageDialog");
        // The edited photo is saved; the result page's buttons need the saved file in the library.
        dialog.setWaiting();
        final ListenableFuture<Exporter.ExportResult> saved = Exporter.export(StatusManager.getInstance().getImageId(), null, null);
        saved.addListener(() -> {
            MediaData.getBookmarkStore().syncFromMediaStore();
            Globals.post(() -> {
                try {
                    dialog.setFileId(saved.get().getFileId());
                } catch (Exception e) {
                    Log.e(TAG, "save", e);
                    dialog.dismissAllowingStateLoss();
                }
            });
        }, Globals::execute);
    }

    // ---- Back

    @Override
    public void handleBackPress() {
        // A panel or dialog that registered a back callback takes the last one.
        if (backCallbacks.size() > 0) {
            final int key = backCallbacks.keyAt(backCallbacks.size() - 1);
            final Runnable callback = backCallbacks.get(key);
            backCallbacks.remove(key);
            callback.run();
            return;
        }
        handleBack();
    }

    protected void handleBack() {
        closeEditView();
    }

    /** Leaves the editor: back to the app that sent the photo, or to the photo picker. */
    protected void closeEditView() {
        if (SenderIntentHelper.hasSenderIntent(this)) {
            startActivity(SenderIntentHelper.buildReturnIntent(this));
        } else {
            startActivity(ActivityNavigator.createLibraryPickerIntent(this, null, new LibraryPickerActivity.State("editView")));
        }
        finish();
    }

    /** Back presses go to the callback until it is unregistered; returns its id. */
    public Integer registerCallback(Runnable callback) {
        final int id = ++nextCallbackId;
        backCallbacks.put(id, callback);
        return id;
    }

    public void unregisterCallback(Integer id) {
        if (id != null) {
            backCallbacks.remove(id);
        }
    }

    // ---- Sessions and state

    public BusySession createSession() {
        return createSession(0L, 0);
    }

    public BusySession showBusyIndicator(long itemId, int itemIndex) {
        return createSession(itemId, itemIndex);
    }

    public BusySessions getBusySessions() {
        return busySessions;
    }

    public LoadingHandles getLoadingHandles() {
        return loadingHandles;
    }

    public boolean isBusy() {
        return styleApplying || !ready;
    }

    public void setStyleApplying(boolean applying) {
        styleApplying = applying;
    }

    public void runWhenReady(Runnable task) {
        if (ready) {
            task.run();
        } else {
            readyTasks.add(task);
        }
    }

    public void runOnMainThread(Runnable task) {
        Globals.runOnUiThread(task);
    }

    public void addScanFaceCompleteObserver(ScanFaceCompleteObserver observer) {
        scanFaceObservers.add(observer);
    }

    public void removeScanFaceCompleteObserver(ScanFaceCompleteObserver observer) {
        scanFaceObservers.remove(observer);
    }

    public Observable<FaceChangeController.Source> getFaceChangeSource() {
        return faceChangeController.getEvents();
    }

    public Observable<FineTunePageController.Source> getFineTuneSource() {
        return fineTunePageController.getEvents();
    }

    public ImageStateObservable getImageStateObservable() {
        return imageStateNotifier;
    }

    public boolean isFineTuneMode() {
        return fineTuneMode;
    }

    /** Re-reads the purchases, so items bought elsewhere unlock. */
    public Completable refreshPurchaseState() {
        return Completable.fromRunnable(() -> IapUtils.initialize(true));
    }

    // ---- Panels

    public FragmentTransaction replacePanel(Fragment panel) {
        return getSupportFragmentManager().beginTransaction().replace(R.id.editViewPanelContainer, panel);
    }

    public Fragment getCurrentPanel() {
        return getSupportFragmentManager().findFragmentById(R.id.editViewPanelContainer);
    }

    public void onFeatureRoomEntered(BeautyMode beautyMode) {
        Log.d(TAG, "feature room " + beautyMode);
        setControlsEnabled(true);
        restoreToolbar();
    }

    /** Closes the open feature panel. */
    public void resetFeatureRoom() {
        final Fragment panel = getCurrentPanel();
        if (panel != null) {
            getSupportFragmentManager().beginTransaction().remove(panel).commitAllowingStateLoss();
        }
        setControlsEnabled(true);
    }

    /**
     * Opens manual fine-tuning of the face points over the panel: the viewer goes to fine-tune
     * mode until back is pressed, which closes it, tells the panels and calls back.
     */
    public void openManualPanel(final EditingSessionPanel.CloseCallback closeCallback) {
        fineTuneMode = true;
        final PanZoomViewer viewer = getViewer();
        if (viewer != null) {
            viewer.setMode(EditViewMode.FINE_TUNE);
        }
        registerCallback(() -> {
            fineTuneMode = false;
            final PanZoomViewer current = getViewer();
            if (current != null) {
                current.setMode(PanZoomViewer.DEFAULT_MODE);
            }
            fineTunePageController.emit(FineTunePageController.Source.CLOSE);
            closeCallback.close();
        });
    }

    /** Applies a look (or a pattern) by guid, as a downloaded template would be. */
    public void applyLook(MakeupMode makeupMode, BeautyMode beautyMode, String guid) {
        getIntent().putExtra("EXTRA_KEY_DOWNLOADED_TEMPLATE", new DownloadUseUtils.UseTemplate(guid, makeupMode, beautyMode, false, guid));
        final Fragment toolbar = getSupportFragmentManager().findFragmentById(R.id.editViewBottomToolbar);
        if (toolbar instanceof MakeupMenuBottomToolbar) {
            ((MakeupMenuBottomToolbar) toolbar).enterPanel();
        }
        setInteractive(true);
    }

    public ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistRequest request) {
        setStyleApplying(true);
        return Stylist.getInstance().applyRequest(request);
    }

    /**
     * A look finished applying outside the panels (the AI beauty-advisor try-look list): the
     * style is no longer applying, the look's name goes to the detail button, and a look applied
     * with history becomes an undo step before the photo is redrawn.
     */
    public void onLookApplied(BeautifierTaskInfo info) {
        setStyleApplying(false);
        updateLookName(info.getLookGuid());
        if (info.shouldRecordHistory()) {
            saveHistory(false, buildImageState(ImageStateInfo.builder().type(ImageStateInfo.Type.GLOBAL)))
                    .addListener(this::refreshEditButtons, Globals::runOnUiThread);
        }
        refreshPreview();
    }

    /**
     * Saves the current image state as a history step: the photo's size and faces from its current
     * state, the edit from StatusManager's edit data (the panel's data it was just given).
     */
    public ListenableFuture<ImageStateInfo> saveImageState(boolean keepBusy, ImageStateInfo.Builder builder) {
        return saveHistory(keepBusy, buildImageState(builder));
    }

    private ImageStateInfo buildImageState(ImageStateInfo.Builder builder) {
        final StatusManager statusManager = StatusManager.getInstance();
        final long imageId = statusManager.getImageId();
        final ImageStateInfo current = statusManager.getImageStateInfo(imageId);
        if (current != null) {
            builder.imageWidth(current.imageWidth).imageHeight(current.imageHeight).orientation(current.orientation)
                    .faces(current.getFaces()).faceIndex(current.faceIndex);
        }
        return builder.imageId(imageId)
                .dataEditState(new face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditState(
                        new DataEditCenter(statusManager.getCurrentDataEditCenter())))
                .build();
    }

    /** Saves the state as a history step; the edit buttons come back once no step is being saved. */
    public ListenableFuture<ImageStateInfo> saveHistory(boolean keepBusy, ImageStateInfo info) {
        final BusySession session = keepBusy ? createSession() : noOpSession();
        pendingSaves++;
        final ListenableFuture<ImageStateInfo> future = StatusManager.getInstance().saveImageStateAsync(
                info, ViewEngine.getInstance().getImage(StatusManager.getInstance().getImageId()));
        future.addListener(() -> {
            session.close();
            if (--pendingSaves == 0) {
                refreshEditButtons();
            }
        }, Globals::runOnUiThread);
        return future;
    }

    /** Shows the given image state (the current one for null). */
    public void applyImageState(ImageStateInfo info) {
        final ImageStateInfo state = info != null ? info : StatusManager.getInstance().getImageStateInfo(StatusManager.getInstance().getImageId());
        Log.d(TAG, "apply image state " + state);
        refreshPreview();
        setInteractive(true);
    }

    /** Another photo is about to be loaded: the open panel and pending work are dropped. */
    public void prepareForPhotoChange() {
        resetFeatureRoom();
        hideBarrier();
        ready = false;
    }

    /**
     * The top bar's spacing in dp, each value of -1 keeping the current one: width and height are
     * its horizontal and vertical margins, then its left, top and right padding. An editing panel
     * sets them as it shows its edit buttons (8, 0, 0, 8, 8), the Looks room only the top padding.
     */
    public void applyParams(IntParams params) {
        final View area = findViewById(R.id.editViewToolbarArea);
        if (area == null) {
            return;
        }
        final ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) area.getLayoutParams();
        if (params.width >= 0) {
            lp.leftMargin = lp.rightMargin = dp(params.width);
        }
        if (params.height >= 0) {
            lp.topMargin = lp.bottomMargin = dp(params.height);
        }
        area.setLayoutParams(lp);
        area.setPadding(params.paddingLeft >= 0 ? dp(params.paddingLeft) : area.getPaddingLeft(),
                params.paddingTop >= 0 ? dp(params.paddingTop) : area.getPaddingTop(),
                params.paddingRight >= 0 ? dp(params.paddingRight) : area.getPaddingRight(),
                area.getPaddingBottom());
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    public void applyIntParams(IntParams params) {
        applyParams(params);
    }

    // ---- Toolbar

    /** Removes the watermark toolbar and brings the top toolbar back. */
    public void closeWatermarkToolbar() {
        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.WatermarkToolbar) {
                transaction.remove(fragment);
            }
        }
        transaction.commitNow();
        restoreToolbar();
    }

    public void restoreToolbar() {
        setToolbarVisibility(View.VISIBLE);
        setDetailButtonVisibility(View.VISIBLE);
        StatusManager.getInstance().refreshToolbarState();
    }

    public void setToolbarVisibility(int visibility) {
        final View toolbar = findViewById(R.id.topToolBar);
        if (toolbar != null) {
            toolbar.setVisibility(pickerMode && visibility == View.VISIBLE ? View.GONE : visibility);
        }
    }

    public void setDetailButtonVisibility(int visibility) {
        setVisibility(R.id.EditViewDetailBtn, visibility);
    }

    public void setToolbarButtonVisible(boolean visible) {
        setVisibility(R.id.editViewToolbarBtn, visible ? View.VISIBLE : View.GONE);
    }

    public void setSaveLookVisible(boolean visible) {
        setVisibility(R.id.editViewSaveLookBtn, visible ? View.VISIBLE : View.GONE);
    }

    /** Disabled while an edit is recorded: they come back when its step is saved, at once when it records none. */
    public void setEditButtonsEnabled(boolean enabled) {
        setEnabled(R.id.editViewUndoBtn, enabled);
        setEnabled(R.id.editViewRedoBtn, enabled);
        setEnabled(R.id.editViewSaveBtn, enabled);
        if (!enabled) {
            Globals.post(() -> {
                if (pendingSaves == 0) {
                    refreshEditButtons();
                }
            });
        }
    }

    public void refreshEditButtons() {
        setEditButtonsEnabled(true);
        StatusManager.getInstance().refreshToolbarState();
    }

    public void setControlsEnabled(boolean enabled) {
        setEditButtonsEnabled(enabled);
        setEnabled(R.id.editViewBackBtn, enabled);
        setEnabled(R.id.editViewBottomToolbar, enabled);
    }

    public void setInteractive(boolean interactive) {
        setControlsEnabled(interactive);
        final PanZoomViewer viewer = getPanZoomViewer();
        if (viewer != null) {
            viewer.setEnabled(interactive);
        }
    }

    public boolean isUndoRedoOnly() {
        return undoRedoOnly;
    }

    public void setUndoRedo(boolean undo, boolean redo) {
        setEnabled(R.id.editViewUndoBtn, undo);
        setEnabled(R.id.editViewRedoBtn, redo);
    }

    public void setToolbarState(boolean compare, boolean undo, boolean redo, boolean back) {
        setUndoRedo(undo, redo);
        setEnabled(R.id.EditViewComparePanel, compare);
        setEnabled(R.id.editViewBackBtn, back || !pickerMode);
    }

    /** The colour picker takes the screen: toolbars hide and only undo/redo stay in use. */
    public void setPickerMode(boolean picker) {
        pickerMode = picker;
        undoRedoOnly = picker;
    }

    public void setDetailDialog(Dialog dialog) {
        if (detailDialog != null && detailDialog != dialog && detailDialog.isShowing()) {
            detailDialog.dismiss();
        }
        detailDialog = dialog;
    }

    /** The current look's name in the detail button. */
    public void updateLookName(String lookGuid) {
        final View button = findViewById(R.id.EditViewDetailBtn);
        if (button != null) {
            button.setContentDescription(lookGuid);
        }
    }

    /**
     * Asks whether to keep the look as a favourite (or remove it when removable); type picks the
     * message. Confirm, skip and unfavourite go to the listener.
     */
    public void showConfirmDialog(boolean removable, int type, final EditViewListener listener) {
        new w.dialogs.AlertDialog.Builder(this)
                .applyDefaults()
                .setMessage(removable ? R.string.favorite_remove_confirm : R.string.favorite_add_confirm)
                .setPositiveButton(R.string.dialog_Ok, (d, which) -> listener.onConfirm())
                .setNegativeButton(R.string.dialog_Cancel, (d, which) -> {
                    if (removable) {
                        listener.onUnfavorite();
                    } else {
                        listener.onSkip();
                    }
                })
                .show();
        Log.d(TAG, "confirm dialog type " + type);
    }

    // ---- Compare and barrier

    /** Shows the original photo (the compare view) over the edited one while comparing. */
    public void updateCompareState(boolean comparing, boolean enabled) {
        final Fragment shown = getSupportFragmentManager().findFragmentById(R.id.compareView);
        if (comparing && shown == null) {
            final CompareFragment compare = new CompareFragment();
            getSupportFragmentManager().beginTransaction().replace(R.id.compareView, compare).commitNowAllowingStateLoss();
            final ListenableFuture<android.graphics.Bitmap> original = Stylist.getInstance().createCompareBitmap(true, null);
            original.addListener(() -> compare.setBitmap(com.google.common.util.concurrent.Futures.getUnchecked(original)), Globals::runOnUiThread);
        } else if (!comparing && shown instanceof CompareFragment) {
            ((CompareFragment) shown).clear();
            getSupportFragmentManager().beginTransaction().remove(shown).commitNowAllowingStateLoss();
        }
        setEnabled(R.id.EditViewComparePanel, enabled);
    }

    public boolean isBarrierShown() {
        return barrier != null && barrier.getVisibility() == View.VISIBLE;
    }

    /** Covers the screen but the given view; touches go to the listener. */
    public void showBarrier(View target, BarrierView.OnBarrierTouchListener listener) {
        if (barrier == null) {
            return;
        }
        barrier.setTargetView(target);
        barrier.setOnBarrierTouchListener(listener);
        barrier.setVisibility(View.VISIBLE);
    }

    public void hideBarrier() {
        if (barrier != null) {
            barrier.setOnBarrierTouchListener(null);
            barrier.setVisibility(View.GONE);
        }
    }

    // ---- Viewer

    public PanZoomViewer getViewer() {
        return getPanZoomViewer();
    }

    public PanZoomViewer getPanZoomViewer() {
        return (PanZoomViewer) findViewById(R.id.panZoomViewer);
    }

    /** Redraws the photo. */
    public void refreshPreview() {
        final ImageViewer viewer = getPanZoomViewer();
        if (viewer != null) {
            final ImageLoader.LoadOptions options = new ImageLoader.LoadOptions();
            options.forceUpdate = true;
            viewer.loadBuffer(ImageLoader.BufferName.curView, options);
        }
    }

    private void setVisibility(int id, int visibility) {
        final View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    private void setEnabled(int id, boolean enabled) {
        final View view = findViewById(id);
        if (view != null) {
            view.setEnabled(enabled);
        }
    }

    // ---- Nested types named by the editor's parts

    /** Something that knows the editor screen (a panel, a toolbar). */
    public interface Holder {
        EditViewActivity getEditViewActivity();
    }

    /** Something hosted by a screen (the perfect-style and hair-dye units' owner panel). */
    public interface Host {
        FragmentActivity getActivity();
    }

    /** Marker for the per-feature state a panel keeps in the editor's session panel. */
    public interface EditViewActivityListener {
    }

    /** Answers of the favourite confirm dialog. */
    public interface EditViewListener {
        void onConfirm();

        void onSkip();

        void onUnfavorite();
    }

    public interface ScanFaceCompleteObserver {
        void onScanFaceComplete(ImageStateInfo imageStateInfo, boolean isBackFrom3DVR);
    }

    /** Redraws the editor's photo. */
    public interface Preview {
        void refresh();
    }

    /** The editor's save action, as the save button runs it. */
    public interface SaveController {
        void save();
    }

    /** One busy session at a time, closed on demand. */
    public static final class SessionSlot {
        private BusySession session;

        public void set(BusySession next) {
            close();
            session = next;
        }

        public void close() {
            if (session != null) {
                session.close();
                session = null;
            }
        }
    }

    /** The editor's start-up sessions: photo load, init, and entering the first feature. */
    public static final class BusySessions {
        public final SessionSlot loadSession = new SessionSlot();
        public final SessionSlot initSession = new SessionSlot();
        public final SessionSlot enterSession = new SessionSlot();

        void closeAll() {
            loadSession.close();
            initSession.close();
            enterSession.close();
        }
    }

    /** Sessions that last until the photo and the content around it are loaded. */
    public static final class LoadingHandles {
        public final SessionSlot imageLoadingHandle = new SessionSlot();
        public final SessionSlot contentLoadingHandle = new SessionSlot();

        void closeAll() {
            imageLoadingHandle.close();
            contentLoadingHandle.close();
        }
    }

    /** The area that holds the feature panel: the registered panel and its visibility. */
    public final class PanelContainer {
        private PanelFragment panel;

        public void register(PanelFragment panel) {
            this.panel = panel;
        }

        /** A View visibility for the panel area. */
        public void setState(int visibility) {
            EditViewActivity.this.setVisibility(R.id.editViewPanelContainer, visibility);
            Log.d(TAG, "panel " + panel + " state " + visibility);
        }
    }

    /** Per-feature states that panels keep while the editor is open. */
    public static final class SessionPanel {
        private final Map<BeautyMode, EditViewActivityListener> states = new EnumMap<>(BeautyMode.class);

        public void putPanelState(BeautyMode mode, EditViewActivityListener state) {
            states.put(mode, state);
        }

        public EditViewActivityListener getPanelState(BeautyMode mode) {
            return states.get(mode);
        }
    }

    /** Base of the editor's fragments (toolbars, panels). */
    public static class BaseFragment extends Fragment implements Holder, Host {

        @Override
        public EditViewActivity getEditViewActivity() {
            return getActivity() instanceof EditViewActivity ? (EditViewActivity) getActivity() : null;
        }

        public ClickGuard getClickHelper() {
            final EditViewActivity activity = getEditViewActivity();
            return activity != null ? activity.getClickGuard() : new ClickGuard();
        }

        public ClickGuard getClickThrottle() {
            return getClickHelper();
        }
    }

    /** Base of the feature panels. */
    public static class PanelFragment extends BaseFragment {

        public PanelContainer getPanelContainer() {
            return getEditViewActivity().panelContainer;
        }

        /** Called when a panel leaves the screen. */
        public void onExitPanel() {
            hideBarrier();
        }

        public ImageStateObservable getImageStateObservable() {
            return getEditViewActivity().getImageStateObservable();
        }

        public SessionPanel getSessionPanel() {
            return getEditViewActivity().sessionPanel;
        }

        public BusySession showBusy() {
            return getEditViewActivity().createSession();
        }

        public BusySession showBusyDelayed(int delayMillis) {
            return getEditViewActivity().createSession(delayMillis, 0);
        }

        public void refreshView() {
            getEditViewActivity().refreshPreview();
        }

        public ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistRequest request) {
            return getEditViewActivity().applyStyle(request);
        }

        /** Told when a SKU unit's button area shows or hides; a panel rearranges around it. */
        public void onButtonAreaVisibilityChanged(SkuUnit2 skuUnit, int visibility) {
        }

        public void showBarrier(View target, BarrierView.OnBarrierTouchListener listener) {
            getEditViewActivity().showBarrier(target, listener);
        }

        public void hideBarrier() {
            final EditViewActivity activity = getEditViewActivity();
            if (activity != null) {
                activity.hideBarrier();
            }
        }

        // The panels name the same steps in several words; each below is one of the above.

        public void releaseBarrier() {
            hideBarrier();
        }

        public PanZoomViewer getImageViewer() {
            return getEditViewActivity().getPanZoomViewer();
        }

        public BusySession getBusySession() {
            return showBusy();
        }

        public BusySession openBusySession() {
            return showBusy();
        }

        public BusySession createBusySession() {
            return showBusy();
        }

        public BusySession createBusySession(long delayMillis, int textResId) {
            return getEditViewActivity().createSession(delayMillis, textResId);
        }

        public BusySession showDelayedBusyIndicator(long delayMillis, int textResId) {
            return createBusySession(delayMillis, textResId);
        }

        public ClickGuard createClickGuard() {
            return getClickThrottle();
        }
    }

    /** Base of the editing toolbars that save into the image history (watermark, fine-tune). */
    public static class EditFragment extends BaseFragment {

        public Preview getPreview() {
            return () -> getEditViewActivity().refreshPreview();
        }

        public SaveController getSaveController() {
            return () -> getEditViewActivity().openShareDialog();
        }

        public boolean isBarrierActive() {
            return getEditViewActivity().isBarrierShown();
        }

        public void setBarrierTouchListener(View target, BarrierView.OnBarrierTouchListener listener) {
            getEditViewActivity().showBarrier(target, listener);
        }

        public void releaseBarrier() {
            getEditViewActivity().hideBarrier();
        }
    }
}
