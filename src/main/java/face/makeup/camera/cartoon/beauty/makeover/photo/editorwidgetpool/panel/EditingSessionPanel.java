/*
 * A base fragment for the editor's makeup panels that keeps its own copy of the session's edit
 * data, follows the editor activity's lifecycle and starts beautifier renders. The constructor
 * copies the current session's DataEditCenter and hands that copy to the status manager, and each
 * image state change replaces it the same way. onActivityCreated wires the buttons, the
 * image-state listener and Rx subscriptions held in a CompositeDisposable that onDestroy disposes.
 * onResume waits on the purchase check and applies a template once for modes with a general
 * setting, then tells the SKU panel it is ready. Renders started through applyStyle end in
 * onApplyFinished, which saves a global history entry and puts the panel's beauty mode back.
 * LegacySessionPanel tracks one pending busy task through the task manager, and
 * DualSkuPanelHandler shows the SKU lists again when the panel closes.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;

import com.cyberlink.beautycircle.Intents;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.debug.NotAnError;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.rx.RxObservers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpCompletable;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.common.views.ViewHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DisposableHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKFeatureRoomOperationEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSavingPageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.FaceChangeController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.FineTunePageController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.ImageStateObservable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.utilities.NetworkEvents;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageLoader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.ImageViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.panzoomviewer.PanZoomViewer;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionStateHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ProductItemInfoUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.face.FaceDataUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.IntParams;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.PurchaseChecker;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye.TutorialHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar.EditToolbarPanel;

import io.reactivex.Completable;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;

import w.TintableImageView;

/**
 * Subclasses supply the beauty mode and may override the hooks that are empty here: applyTemplate,
 * getImageStateInfo, onBeforeApply, onApplyComplete, onFineTuneClosed, onPanelHidden and
 * onPanelClose.
 */
public abstract class EditingSessionPanel extends EditViewActivity.PanelFragment implements DisposableHost, ImageStateObservable.ImageStateListener, SkuUnit2.OnPatternIndexListener, BeautifierTaskSupplier
{
    /**
     * Set to true once applyTemplate completes in onResume. While it is true, later resumes skip
     * building and applying the template and only call notifyTaskFinished. markSkuNotDownloaded
     * clears it so the next resume applies a template again.
     */
    private boolean skuDownloaded;
    /**
     * Built by createTemplate in onResume and read again by applySkuUnit. It stays null until a
     * resume in a mode with a general setting reaches loadTemplate.
     */
    private MakeupSetting currentTemplate;
    /**
     * A separate copy of the session data made at construction; getTaskFuture sets it to null.
     */
    private DataEditCenter sessionSnapshot;
    /**
     * Holds every subscription added through addDisposable; onDestroy disposes all of them at
     * once.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The panel's working copy of the edit data. initSessionData replaces it, and the same object
     * is passed to the status manager, so the manager sees this panel's edits.
     */
    private DataEditCenter sessionData;
    /**
     * The callback applyStyle uses: on success it goes through onApplyFinished, on failure it only
     * logs, and onFinally sets the Stylist back to this panel's beauty mode.
     */
    protected final FutureCallback<BeautifierTaskInfo> defaultApplyCallback = new FileDownloadCallback<BeautifierTaskInfo>()
    {
        @Override
        public void onFinally()
        {
            applyBeautyMode();
        }

        @Override
        public void onSuccess(BeautifierTaskInfo result)
        {
            applyResult(result);
        }

        public void applyResult(BeautifierTaskInfo result)
        {
            onApplyFinished(result);
        }

        @Override
        public void onFailure(Throwable t)
        {
            Log.e("EditingSessionPanel", "DEFAULT_APPLY_STYLE_HANDLER", t);
        }
    };
    /**
     * Created lazily by showPanel and released in onDestroy; null until a product is first shown.
     */
    ProductItemInfoUnit comparePanel;
    /**
     * Found in setupEditButtons; the methods that touch it check for null, so they do nothing
     * before that point.
     */
    private TintableImageView compareButton;


    /**
     * Refreshes the toolbar state, clears and cancels the Stylist's cached work, resets
     * VenusHelper and reapplies the layout params; getTaskFuture calls it after a global render
     * succeeds.
     */
    static void resetEngine()
    {
        resetEngineState();
    }

    /**
     * Looks up the session state for the current image id, creating it if none exists, then builds
     * two new DataEditCenter objects from its data: the snapshot and the working copy.
     */
    public EditingSessionPanel()
    {
        SessionState session = getSessionState();
        DataEditCenter data = session.getDataEditCenter();
        sessionSnapshot = new DataEditCenter(data);
        initSessionData(session);
    }

    @Override
    public void addDisposable(Disposable disposable)
    {
        // Subscriptions added here end with the panel in onDestroy, not with the view.
        disposables.add(disposable);
    }

    @Override
    public void removeDisposable(Disposable disposable)
    {
        disposables.remove(disposable);
    }


    @Override
    public void onDestroy()
    {
        // The compare panel is released before the subscriptions are disposed and before the
        // fragment is torn down.
        if (comparePanel != null)
            comparePanel.release();
        disposables.dispose();
        super.onDestroy();
    }

    /**
     * Shortcut to View.findViewById()
     *
     * @param id the res Id of the UI element to find
     * @return the found View
     */
    public final <V extends View> V findView(int id)
    {
        // Only valid while the fragment's view exists, because getView() is null before
        // onCreateView and after onDestroyView. The cast to V happens at the call site, so asking
        // for the wrong view type fails there.
        return ViewHelper.requireNonNull(getView()).findViewById(id);
    }

    public ItemSubType getItemSubType()
    {
        // Used by createTemplate when the activity supplies no template; subclasses with sub-types
        // return their own.
        return ItemSubType.NONE;
    }

    /**
     * A change of the SKU's pattern index; panels without a pattern list ignore it.
     */
    @Override
    public void onPatternIndexChanged(SkuUnit2 unit, int index)
    {
    }

    public final DataEditCenter getSessionData()
    {
        return sessionData;
    }

    /**
     * Another name for getSessionData; both return the same working copy.
     */
    public final DataEditCenter getEditCenter()
    {
        return getSessionData();
    }

    private void initSessionData(SessionState session)
    {
        // Each call makes a fresh copy from the given session, so edits in the previous working
        // copy that were not saved are dropped.
        sessionData = new DataEditCenter(session.getDataEditCenter());
        // Points the status manager at the new copy, so later reads through the manager see this
        // panel's data.
        EditorFacade.statusManager.setDataEditor(sessionData);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Persisting is switched on before any button or listener is set up.
        EditorFacade.statusManager.setPersistState(true);
        // The setup steps run in order against the inflated view, so findView works here;
        // registerSession adds the task-manager listener only in LegacySessionPanel.
        getPanelContainer().register(this);
        setupEditButtons();
        setupHelpButton();
        setupNewColorPicker();
        setupColorPickerStub();
        setupToolbarState();
        getImageStateObservable().addListener(this);
        registerSession();
        // The Stylist starts with no mode; the panel's own mode is applied only after a render
        // finishes, through applyBeautyMode.
        Stylist.applyMode(BeautyMode.UNDEFINED);
        YMKApplyBaseEvent.resetSource();
        // The fetch is started and its result ignored. setupHelpButton has already run above, so
        // the help button reflects only post ids known before this call.
        TutorialHelper.fetchPostIds().subscribe(RxObservers.ignoring());

        // A face switched with the face button is recorded as a FACE_CHANGED image state, which
        // reloads sessionData and updates the compare button.
        addDisposable(getEditViewActivity().getFaceChangeSource().observeOn(AndroidSchedulers.mainThread()).subscribe(source -> {
            if (source == FaceChangeController.Source.SWITCH_FACE_BUTTON)
                recordImageState(ImageStateChangedEvent.ActionDirection.FACE_CHANGED);
        }, RxSchedulers.ON_ERROR));

        // Every network event, whatever its content, runs the onBeforeApply hook through
        // notifyTaskFinished.
        addDisposable(NetworkEvents.observe().observeOn(AndroidSchedulers.mainThread()).subscribe(event -> {
                    notifyTaskFinished();
                }, RxSchedulers.ON_ERROR)
        );

        // Only the CLOSE source reaches the onFineTuneClosed hook; other fine-tune sources are
        // ignored.
        addDisposable(getEditViewActivity().getFineTuneSource().observeOn(AndroidSchedulers.mainThread()).subscribe(source -> {
            if (source == FineTunePageController.Source.CLOSE)
                onFineTuneClosed();
        }, RxSchedulers.ON_ERROR));
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // The busy indicator covers the whole chain below and is closed in doAfterTerminate, after
        // success or error.
        final BusySession busy = showBusy();

        // Reads whether the mode has a general setting; if not, the chain emits true at once.
        // Otherwise it waits for the purchase check, then loads the template. The Boolean is
        // dropped by ignoreElement; completion runs onResumeComplete and errors are logged.
        addDisposable(Single.fromCallable(this::isGeneralSettingEnabled)
                .flatMap(new Function()
                {
                    @Override
                    public Object apply(Object o) throws Exception
                    {
                        return checkPurchase((Boolean) o);
                    }

                    private Single<Boolean> checkPurchase(Boolean generalSetting)
                    {
                        // Modes without a general setting skip both the purchase check and the
                        // template, so currentTemplate keeps its earlier value.
                        if (!generalSetting)
                            return Single.just(true);

                        return PurchaseChecker.INSTANCE.getCheckTask()
                                .observeOn(AndroidSchedulers.mainThread())
                                .andThen(loadTemplate())
                                .toSingleDefault(true);
                    }

                    private Completable loadTemplate()
                    {
                        // On a later resume the template is not applied a second time; only the
                        // onBeforeApply hook runs.
                        if (skuDownloaded)
                        {
                            notifyTaskFinished();
                            return Completable.complete();
                        }

                        currentTemplate = createTemplate();

                        // markDownloaded runs only when applyTemplate completes. The base
                        // applyTemplate completes at once, so a base panel is marked downloaded on
                        // its first qualifying resume.
                        return applyTemplate(currentTemplate)
                                .observeOn(AndroidSchedulers.mainThread())
                                .doOnComplete(this::markDownloaded);
                    }

                    private void markDownloaded() throws Exception
                    {
                        // Set before the download-use and template-used flags, so a failure in
                        // reporting still leaves the template marked as applied.
                        skuDownloaded = true;
                        DownloadUseUtils.setDownloadUsed(true);
                        DownloadUseUtils.reportUse(getActivity());
                        SkuTemplateUtils.setTemplateUsed(true);
                    }
                })
                .subscribeOn(AndroidSchedulers.mainThread())
                .ignoreElement()
                .compose(RxHangUpCompletable.create(ActivityGuard.ofFragment(this)))
                .doAfterTerminate(busy::close)
                .subscribe(this::onResumeComplete, EditingSessionPanel::logResumeError));
    }

    private Boolean isGeneralSettingEnabled() throws Exception
    {
        return getBeautyMode().hasGeneralSetting();
    }

    private void onResumeComplete() throws Exception
    {
        // The SKU panel hears it is ready only after the chain completes, and then pending
        // analytics events are sent through Globals.execute.
        getSkuPanelState().onPanelReady();
        Globals.execute(EditingSessionPanel::flushEvents);
    }

    private static void flushEvents()
    {
        YMKFeatureRoomOperationEvent.sendPending();
        YMKSavingPageEvent.sendPending();
    }

    private static void logResumeError(Throwable throwable) throws Exception
    {
        Log.e("EditingSessionPanel", "onResume()", throwable);
    }

    @Override
    public void onPause()
    {
        // The SKU listener closes first, then the panel's own hook, then the fragment pauses.
        getSkuPanelState().onPanelClose();
        onPanelClose();
        super.onPause();
    }

    /** The panel closes (it is paused): a panel leaves its own modes here, such as delete mode. */
    public void onPanelClose()
    {
    }


    protected final io.reactivex.Single<Boolean> applySkuUnit(SkuUnit2 panel)
    {
        // Needs currentTemplate from onResume: it applies that template to the activity for this
        // mode, then lets the unit pick its item from the same template. The true emitted in
        // between only chains the two steps.
        return SkuTemplateUtils
                .applyTemplate(getActivity(), currentTemplate, getBeautyMode())
                .toSingleDefault(true)
                .flatMap(result -> continueSkuApply(panel, result));
    }

    private SingleSource continueSkuApply(SkuUnit2 panel, Boolean ignoreSubStateString) throws Exception
    {
        // The Boolean from the template step is not used.
        return panel.pickItem(currentTemplate);
    }

    private MakeupSetting createTemplate()
    {
        // A template from the activity wins; when fromActivity gives null, one is built from the
        // session state, the beauty mode and the item sub-type.
        MakeupSetting setting = MakeupSetting.fromActivity(getActivity());
        return (setting == null)
                ? MakeupSetting.fromSessionWithSubType(getSessionState(), getBeautyMode(), getItemSubType()) : setting;
    }


    protected Completable applyTemplate(MakeupSetting template)
    {
        // Default hook: nothing to apply, so onResume marks the SKU as downloaded straight away.
        return Completable.complete();
    }

    public final void markSkuNotDownloaded()
    {
        skuDownloaded = false;
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> getTaskFuture()
    {
        // Resets the Stylist for a GLOBAL session on this panel's working copy before the render
        // starts.
        initStylist(getSessionData(), FaceDataUnit.SessionType.GLOBAL);
        sessionSnapshot = null;
        final BusySession busy = showBusy();

        // On success it sets the SKU panel open, resets the engine state and calls
        // onApplyComplete; onFinally closes the busy indicator.
        final FutureCallback<BeautifierTaskInfo> listener = new FileDownloadCallback<BeautifierTaskInfo>()
        {
            @Override
            public void onFinally()
            {
                busy.close();
            }

            @Override
            public void onSuccess(BeautifierTaskInfo result)
            {
                applyResult(result);
            }

            public void applyResult(BeautifierTaskInfo result)
            {
                getSkuPanelState().onPanelOpen();
                resetEngine();
                onApplyComplete();
            }
        }.wrap();

        ImageStateInfo imageState = getImageStateInfo();
        // Only a subclass that supplies image state starts a real global task; the callback then
        // runs on the main thread.
        if (imageState != null)
        {
            return FutureHelper.addCallback(
                    EditorFacade.applyTask(imageState,
                        BeautifierTaskInfo.newBuilder().setGlobal().build()),
                    listener, CallingThread.MAIN);
        }

        // With no image state (the base default) the success path runs at once on the calling
        // thread and an already finished future with null is returned.
        listener.onSuccess(null);

        return Futures.immediateFuture(null);
    }

    @Override
    public void onExitPanel()
    {
        // The hidden hook runs before the fragment exits; then the toolbar, container state and
        // viewer are reset.
        onPanelHidden();
        super.onExitPanel();
        getEditViewActivity().restoreToolbar();
        getPanelContainer().setState(0);
        resetPanZoomViewer();
        refreshView();
    }

    private void resetPanZoomViewer()
    {
        // After the fragment detaches there is no activity to find the viewer in, so the reset is
        // skipped.
        if (getActivity() == null)
            return;

        // The view with this id must be a PanZoomViewer for the cast below; the transform is reset
        // before the buffer is reloaded.
        ImageViewer viewer = (ImageViewer) getActivity().findViewById(R.id.panZoomViewer);
        ((PanZoomViewer) viewer).resetTransform();

        ImageLoader.LoadOptions loaderSettings = new ImageLoader.LoadOptions();
        // forceUpdate makes the viewer reload the curView buffer instead of keeping its cached
        // image.
        loaderSettings.forceUpdate = true;
        viewer.loadBuffer(ImageLoader.BufferName.curView, loaderSettings);
    }


    @Override
    public void onDestroyView()
    {
        // Undoes the listener and session registration made in onActivityCreated.
        getImageStateObservable().removeListener(this);
        unregisterSession();
        super.onDestroyView();
    }

    private void setupEditButtons()
    {
        // The same numbers resetToolbarState passes to StatusManager.applyParams.
        final IntParams paramsInAlbum = new IntParams.IntParamsBuilder()
                .setWidth(8)
                .setHeight(0)
                .setPaddingLeft(0)
                .setPaddingTop(8)
                .setPaddingRight(8)
                .build();
        getEditViewActivity().applyParams(paramsInAlbum);

        compareButton = findView(R.id.editingCompareButton);
        // Touch, not click: the activity's listener handles press and release for comparing.
        compareButton.setOnTouchListener(getEditViewActivity().compareTouchListener);

        updateCompareButton();
        // The throttle wrapper keeps rapid taps from opening the manual panel more than once.
        findView(R.id.editingManualButton).setOnClickListener(
                getClickThrottle().wrap(view -> onManualButtonClick(view)));

        getEditViewActivity().refreshEditButtons();
    }

    private void onManualButtonClick(View view)
    {
        CloseCallback closeCallback = createCloseCallback();
        getEditViewActivity().openManualPanel(closeCallback);
    }

    private void updateCompareButton()
    {
        if (compareButton != null)
        {
            // The button is always shown; only its enabled state depends on whether the current
            // edit data can compare.
            compareButton.setVisibility(View.VISIBLE);

            DataEditCenter editData = EditorFacade.getEditData();
            compareButton.setEnabled(editData.canCompare());
        }
    }

    /**
     * Applies one colour for every state, unlike setCompareTint, which keeps per-state colours.
     */
    public void setCompareColor(int color)
    {
        if (compareButton != null)
            compareButton.setColorFilter(ColorStateList.valueOf(color));
    }

    public void setCompareTint(ColorStateList color)
    {
        if (compareButton != null)
            compareButton.setColorFilter(color);
    }

    protected void setupHelpButton()
    {
        View helpBtn = findView(R.id.helpToBc);

        // The button stays as laid out unless the view exists and TutorialHelper has a post id for
        // this mode's tutorial key.
        if ((helpBtn != null) && TutorialHelper.hasPostId(getTutorialText()))
        {
            helpBtn.setVisibility(View.VISIBLE);
            helpBtn.setOnClickListener(getClickThrottle().wrap(view -> {
                onHelpClicked(view);
            }));
        }
    }

    private void onHelpClicked(View view)
    {
        // The static flag is set before the post is opened, so the activity can tell this exit was
        // for help.
        EditViewActivity.leavingForHelp = true;

        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).log();

        Uri postUri = TutorialHelper.getPostUri(getTutorialText());
        Intents.openUri(getActivity(), postUri, null, null);
    }

    private void setupNewColorPicker()
    {
        // In the ignore-status mode the new colour-picker container is inflated and the help
        // button and edit-button area are shrunk to zero size.
        if (SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus())
        {
            ViewStub attachedStub = findView(R.id.editingNewColorPickerButtonContainerStub);
            attachedStub.setVisibility(View.VISIBLE);
            findView(R.id.editingNewColorPickerCloseButton).setOnClickListener(view -> onColorPickerClose(view));

            for (View v : ViewGroupHelper.findViews(getView(),
                    R.id.helpToBc,
                    R.id.editingButtonArea))
            {
                // Width and height become 0 instead of changing visibility, so later visibility
                // changes still leave them taking no space.
                ViewGroup.LayoutParams p = v.getLayoutParams();
                p.height = 0;
                p.width = 0;
                v.setLayoutParams(p);
            }
        }
    }

    private void onColorPickerClose(View view)
    {
        ColorPickerUnit.confirmLeave(getEditViewActivity());
    }

    private void setupColorPickerStub()
    {
        // Shown only when the colour picker is active and not in ignore-status mode, so it never
        // appears together with the container set up in setupNewColorPicker.
        if (SkuDownloader.ColorPickerSkuDownloader.isActive() && !SkuDownloader.ColorPickerSkuDownloader.isIgnoreStatus())
        {
            ViewStub colorPickerStub = findView(R.id.editingColorPickerButtonStub);
            colorPickerStub.setVisibility(View.VISIBLE);
        }
    }


    private void setupToolbarState()
    {
        DataEditCenter data = EditorFacade.getEditData();
        // The save-look button shows only when the brand preference is off and the edit data is
        // marked to save to a look.
        boolean showNftScore = !QuickLaunchPreferenceHelper.BrandPreference.isEnabled() && data.isSaveToLook();
        getEditViewActivity().setToolbarButtonVisible(canShowToolbar());
        getEditViewActivity().setSaveLookVisible(showNftScore);
    }

    protected String getTutorialText()
    {
        // The mode's button id serves as the key for both hasPostId and getPostUri.
        return TutorialHelper.getButtonIdForMode(getBeautyMode());
    }

    /**
     * Empty here; LegacySessionPanel adds itself as a task-manager listener.
     */
    @Deprecated
    void registerSession()
    {
        // no op
    }

    /**
     * Empty here; LegacySessionPanel removes itself from the task manager.
     */
    @Deprecated
    void unregisterSession()
    {
        // no op
    }

    private CloseCallback createCloseCallback()
    {
        // While the manual panel is open this panel stops listening and its view is hidden;
        // close() undoes both.
        unregisterSession();

        ViewHelper.requireNonNull(getView())
                .setVisibility(View.GONE);

        return new CloseCallback()
        {
            @Override
            public void close()
            {
                {
                    ActivityUtils.Condition ignoreResumed = ActivityGuard.all(
                            ActivityGuard.ofActivity(getActivity()),
                            ActivityGuard.ofFragment(EditingSessionPanel.this));

                    // If the activity or this fragment no longer passes the guard, close() returns
                    // early and the view stays hidden and unregistered.
                    if (!ignoreResumed.pass())
                        return;
                }

                // Recording APPLY first reloads sessionData from the session before listening
                // resumes.
                recordImageState(ImageStateChangedEvent.ActionDirection.APPLY);
                EditingSessionPanel.this.registerSession();
                ViewHelper.requireNonNull(getView()).setVisibility(View.VISIBLE);
                getPanelContainer().setState(0);
            }
        };
    }

    protected void showPanel(String title, String loginJson) {
        // Created on first use and bound to this panel's view and beauty mode.
        if (comparePanel == null)
            comparePanel = new ProductItemInfoUnit(getBeautyMode(), ViewHelper.requireNonNull(getView()));

        // Runs hidePanel before loading the new product, so the item info is shown when it was not
        // ready or not visible.
        hidePanel();
        comparePanel.loadProduct(title, loginJson);
    }

    protected void showPrimaryPanel(SkuUnit2 p)
    {
        // The primary unit passes its pattern id with the SKU guid.
        showPanel(p.getSku().getGuid(), p.getPattern().getId());
    }

    protected void showSecondaryPanel(SkuUnit2 p)
    {
        // The secondary unit passes its palette id instead of the pattern id.
        showPanel(p.getSku().getGuid(), p.getPalette().getId());
    }

    protected void showPanelForEntry(String title, SkuMetadata.SkuMetadataEntry metadata)
    {
        // A null entry is passed on as an empty id.
        showPanel(title, (metadata != null) ? metadata.getGuid() : "");
    }

    protected void hidePanel()
    {
        // Calls showItemInfo when the compare panel is not ready or its item info is not visible;
        // with no compare panel it does nothing.
        if ((comparePanel != null) && (!comparePanel.isReady() || !comparePanel.isItemInfoVisible()))
            comparePanel.showItemInfo();
    }

    protected void stopPanel()
    {
        // Hides the item info; onButtonAreaVisibilityChanged calls it when the edit-button area
        // goes invisible.
        if (comparePanel != null)
            comparePanel.hideItemInfo();
    }

    protected void startPanel()
    {
        if (comparePanel != null)
            comparePanel.refresh();
    }

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event)
    {
        // The working copy is replaced from the event's session state before the mode check and
        // the compare-button update.
        initSessionData(event.getSessionState());
        resetBeautyModeIfNeeded(event);
        updateCompareButton();
    }

    private void resetBeautyModeIfNeeded(ImageStateChangedEvent event)
    {
        // Panels that implement ModeResetPanel reset the mode on every event; others only when the
        // event asks for it.
        if (this instanceof ModeResetPanel ||
                event.requiresReset())
        {
            Stylist.applyMode(BeautyMode.UNDEFINED);
        }
    }

    /**
     * for children to apply the beauty effect determined by {@link #getBeautyMode}
     */
    protected final void applyBeautyMode()
    {
        // Children call this after a render so the Stylist shows this panel's mode again.
        Stylist.applyMode(getBeautyMode());
    }

    @Override
    public void onButtonAreaVisibilityChanged(SkuUnit2 skuUnit, int targetVisibility)
    {
        // The edit-button area takes the opposite state: a SKU area turning VISIBLE gives
        // INVISIBLE here, and INVISIBLE or GONE gives VISIBLE.
        int visibility = (targetVisibility == View.VISIBLE) ? View.INVISIBLE : View.VISIBLE;

        ViewGroupHelper.findViews(getView(), R.id.editingButtonArea)
                .setVisibility(visibility);

        // The toolbar follows the same inverted value.
        updateToolbarVisibility(visibility);

        View helpBtn = findView(R.id.helpToBc);
        if ((helpBtn != null) && TutorialHelper.hasPostId(getTutorialText()))
            helpBtn.setVisibility((visibility == View.INVISIBLE) ? View.GONE : visibility);

        // INVISIBLE hides the compare item info; VISIBLE runs hidePanel.
        if (visibility == View.INVISIBLE)
            stopPanel();
        else
            hidePanel();
    }

    private void updateToolbarVisibility(int visibility)
    {
        final EditViewActivity activity = getEditViewActivity();
        if (activity.findViewById(R.id.EditViewDetailBtn) != null)
        {
            // When hiding, only the detail button takes the value; when showing, the whole toolbar
            // is restored.
            if (visibility != View.VISIBLE)
                activity.setDetailButtonVisibility(visibility);
            else
                activity.restoreToolbar();
        }

        View toolbar = activity.findViewById(R.id.topToolBar);
        if (toolbar != null)
        {
            toolbar.setVisibility(visibility);
        }

        // The toolbar button needs both a VISIBLE area and canShowToolbar.
        activity.setToolbarButtonVisible((visibility == View.VISIBLE) && canShowToolbar());
    }

    private boolean canShowToolbar()
    {
        // False whenever the brand preference is on, and otherwise only true for modes
        // DataEditCenter supports.
        return !QuickLaunchPreferenceHelper.BrandPreference.isEnabled() && DataEditCenter.supportsMode(getBeautyMode());
    }

    protected final void disableEditButtons()
    {
        getEditViewActivity().setEditButtonsEnabled(false);
    }

    private void recordImageState(ImageStateChangedEvent.ActionDirection action)
    {
        // Takes the holder for the current image, creating it if missing, and feeds a built event
        // straight to this panel's own onImageStateChanged.
        long imageId = EditorFacade.statusManager.getImageId();
        SessionStateHolder holder = EditorFacade.statusManager.getOrCreateImageState(imageId);
        onImageStateChanged(
                new ImageStateChangedEvent(imageId, holder.getSessionState(), holder.getPreviousState(), action));
    }

    /**
     * Hook run by notifyTaskFinished, after a network event or when a resume finds the template
     * already applied.
     */
    protected void onBeforeApply()
    {
        // no op
    }

    private void updateSessionSaveFlags()
    {
        // Works on a copy so the working copy keeps its own modified flag; the copy is what the
        // status manager holds after this call.
        DataEditCenter dataCopy = new DataEditCenter(getSessionData());
        dataCopy.setModified(false);
        // The flag is an OR: once true it stays true. With isSaveToLook false and a mode that
        // should be saved, the copy becomes true.
        dataCopy.setSaveToLook(dataCopy.isSaveToLook() || getBeautyMode().shouldBeSavedToLook());
        EditorFacade.statusManager.setDataEditor(dataCopy);
    }

    protected void resetSessionUi()
    {
        // Default hook after a global history save; subclasses may reset more UI.
        getEditViewActivity().restoreToolbar();
    }

    protected final void saveGlobalHistory(BeautifierTaskInfo taskInfo)
    {
        ActivityUtils.Condition ignoreResumed = ActivityGuard.all(
                ActivityGuard.ofActivity(getActivity()),
                ActivityGuard.ofFragment(this));

        // History is saved only when both the activity and fragment pass the guard and the task
        // keeps the original.
        if (ignoreResumed.pass() && taskInfo.isKeepOriginal())
        {
            updateSessionSaveFlags();

            final FutureCallback<ImageStateInfo> callback = new FileDownloadCallback<ImageStateInfo>()
            {
                @Override
                public void onSuccess(ImageStateInfo result)
                {
                    applyImageState(result);
                }

                public void applyImageState(ImageStateInfo info)
                {
                    resetSessionUi();
                    updateCompareButton();
                }

                @Override
                public void onFailure(Throwable t)
                {
                    Log.e("SaveGlobalHistory", "save global history failed", t);
                }
            };

            // The callback is wrapped in the same guard, so the UI reset is skipped if the panel
            // has gone away before the save finishes.
            FutureHelper.addCallback(
                    getEditViewActivity().saveImageState(false, ImageStateInfo.builder().type(ImageStateInfo.Type.GLOBAL)),
                    ActivityGuard.guard(ignoreResumed, callback), CallingThread.MAIN);
        }
    }

    private void notifyTaskFinished()
    {
        onBeforeApply();
    }


    @Deprecated
    private static void resetToolbarState()
    {
        final EditToolbarPanel.EditViewOptions option = new EditToolbarPanel.EditViewOptions();
        option.bShowEditViewBottomBar = true;
        option.bRemovePanel = true;
        option.bShowBasicEditMenu = false;
        option.bShowBasicBeautifierMenu = true;

        // Applies the same params that setupEditButtons passes through the activity.
        StatusManager.applyParams(new IntParams.IntParamsBuilder()
                .setWidth(8)
                .setHeight(0)
                .setPaddingLeft(0)
                .setPaddingTop(8)
                .setPaddingRight(8)
                .build());
    }

    private static void initStylist(DataEditCenter dataEditCenter, FaceDataUnit.SessionType sessionType)
    {
        VenusHelper.setSessionType(sessionType);

        Stylist stylist = Stylist.getInstance();
        // The session is marked active and the Stylist reset before apply and preview are enabled
        // and the data is attached last.
        Stylist.setSessionActive(true);
        stylist.reset();
        stylist.setApplyEnabled(true);
        stylist.setPreviewEnabled(true);

        Stylist.setDataEditCenter(dataEditCenter);
    }

    @Deprecated
    private static void resetEngineState()
    {
        // Order: refresh the toolbar, clear the Stylist's cache and tasks, reset its state,
        // persist, reset VenusHelper, then reapply the layout params.
        EditorFacade.statusManager.refreshToolbarState();
        Stylist.getInstance().clearCache();
        Stylist.getInstance().cancelTasks();
        Stylist.resetState();

        EditorFacade.statusManager.setPersistState(true);
        VenusHelper.reset();

        resetToolbarState();
    }

    @Deprecated
    public final long getSessionId() {

        // The session id is the status manager's current image id.
        return EditorFacade.statusManager.getImageId();
    }

    @Deprecated
    public final SessionState getSessionState()
    {
        long imageId = getSessionId();
        // A holder is created for the image if none exists yet, so this does not return null for a
        // missing holder.
        SessionStateHolder stateHolder = EditorFacade.statusManager.getOrCreateImageState(imageId);
        return stateHolder.getSessionState();
    }

    @Override
    public final ListenableFuture<BeautifierTaskInfo> applyStyle(Stylist.StylistRequest stylistRequest) {
        // Uses defaultApplyCallback, so a finished render saves global history and reapplies the
        // beauty mode.
        return applyStyleWithCallback(stylistRequest, defaultApplyCallback);
    }

    public final ListenableFuture<BeautifierTaskInfo> applyStyleWithCallback(
            Stylist.StylistRequest stylistRequest,
            FutureCallback<BeautifierTaskInfo> callback) {
        // The render itself comes from the parent fragment; the given callback is attached to its
        // future, which is returned.
        return FutureHelper.attachCallback(super.applyStyle(stylistRequest), callback);
    }

    public final void applyStyleAsync(
            Stylist.StylistRequest stylistRequest,
            FutureCallback<BeautifierTaskInfo> callback) {
        // Zero delay: the busy indicator appears at once and is closed by the second callback
        // below.
        final BusySession busy = showBusyDelayed(0);

        ListenableFuture<BeautifierTaskInfo> future = applyStyleWithCallback(stylistRequest, callback);

        // This second callback only closes the busy session; results and errors are left to the
        // caller's callback.
        FutureHelper.attachCallback(future, new FileDownloadCallback<BeautifierTaskInfo>()
        {
            @Override
            public void onSuccess(BeautifierTaskInfo result)
            {
                applyResult(result);
            }

            public void applyResult(BeautifierTaskInfo result)
            {
                // no op
            }

            @Override
            public void onFinally()
            {
                busy.close();
            }

            @Override
            public void onFailure(Throwable t)
            {
                // no op
            }
        });
    }

    /** applyStyle as a Single of the render's result. */
    public final io.reactivex.Single<BeautifierTaskInfo> applyStyleAsync(Stylist.StylistRequest stylistRequest) {
        // Single.fromFuture waits on the future in the subscribing thread, so subscribe off the
        // main thread; the default callback also runs.
        return io.reactivex.Single.fromFuture(applyStyle(stylistRequest));
    }

    /** Called as the panel leaves the screen, before the editor's toolbar comes back. */
    public void onPanelHidden()
    {
    }

    /** Puts the editor's toolbar back. */
    protected void restoreBottomToolbar()
    {
        // Subclasses call this to bring the toolbar back without leaving the panel.
        getEditViewActivity().restoreToolbar();
    }

    protected final void onApplyFinished(BeautifierTaskInfo taskInfo) {

        ActivityUtils.Condition ignoreResumed = ActivityGuard.all(
                ActivityGuard.ofActivity(getActivity()),
                ActivityGuard.ofFragment(this));

        // Nothing happens if the activity or this fragment has gone: edit buttons stay as they are
        // and no history is saved.
        if (ignoreResumed.pass()) {
            disableEditButtons();
            saveGlobalHistory(taskInfo);

            EditorFacade.statusManager.setPersistState(true);
        }
    }

    public SkuPanel.SkuEventListener getSkuPanelState()
    {
        // Default listener; panels with SKU lists return their own, which onResume, onPause and
        // getTaskFuture notify.
        return SkuPanel.SkuEventListener.DEFAULT;
    }

    public abstract BeautyMode getBeautyMode();

    @Override
    public String toString()
    {
        return "EditingSessionPanel [myBeautyMode=" + getBeautyMode() + ", SMBeautyMode=" + EditorFacade.statusManager.getMakeupMode() + "]";
    }

    protected static void restoreViewEngineBuffer() {
        // Any failure, including a missing current image state, is caught and logged instead of
        // thrown.
        try {
            EngineImage image = EditorFacade.statusManager.getCurrentImageState().getSessionState().getEngineImage();

            // With no engine image in the session the view engine buffer is left unchanged.
            if (image != null) {
                ViewEngine.getInstance().restoreBuffer(EditorFacade.statusManager.getImageId(), image);
            }
        } catch (Throwable e) {
            Log.e("EditingSessionPanel", "restoreViewEngineBufferFromSession exception", e);
        }
    }

    protected boolean isHairCamMode() {
        Activity activity = getActivity();
        boolean hairCamMode = false;
        // Returns false when the activity fails the guard; otherwise true if either hair-cam extra
        // is set.
        if (!ActivityGuard.ofActivity(activity).pass()) {
            return false;
        }
        Intent intent = activity != null ? activity.getIntent() : null;
        if (intent != null) {
            hairCamMode = intent.getBooleanExtra("HairCamMode", false) || intent.getBooleanExtra("HairCamTab", false);
        }
        return hairCamMode;
    }

    protected void onApplyComplete()
    {
        // No operation
    }

    protected void onFineTuneClosed()
    {
        // No operation
    }

    protected ImageStateInfo getImageStateInfo()
    {
        // Default null makes getTaskFuture skip the global task and finish at once.
        return null;
    }

    public interface CloseCallback
    {
        /**
         * A callback whose close() does nothing.
         */
        CloseCallback NO_OP = CloseCallback::doNothing;
        static void doNothing(){ }

        void close();
    }

    @Deprecated
    public abstract static class LegacySessionPanel extends EditingSessionPanel
            implements BeautifierTaskManager.TaskListener
    {
        /**
         * At most one busy session is pending; finishBeautifierTask closes it and clears the
         * field.
         */
        @Deprecated
        private BusySession pendingTask;
        /**
         * When set, only a finished task that is this same object counts; null accepts any
         * finished task.
         */
        @Deprecated
        private BeautifierTaskInfo pendingInfo;
        @Override
        void registerSession()
        {
            EditorFacade.taskManager.addListener(this);
        }

        @Override
        void unregisterSession()
        {
            EditorFacade.taskManager.removeListener(this);
        }

        @Deprecated
        public final void startBeautifierTask(BusySession busyHandler)
        {
            startBeautifierTaskWithInfo(busyHandler, null);
        }

        @Deprecated
        public final void startBeautifierTaskWithInfo(BusySession busyHandler, BeautifierTaskInfo outerTaskInfo)
        {
            // A second start while one is pending closes the new busy session, reports a bug and
            // keeps the first.
            if (pendingTask != null)
            {
                busyHandler.close();
                Log.reportBug("EditingSessionPanel#LegacyV50", "onBeautifierTaskStart : BUG! The previous tasks has not been done yet!", new IllegalStateException());
                return;
            }
            pendingTask = busyHandler;
            pendingInfo = outerTaskInfo;
            Log.debugTrace("BusyDebug", "", new NotAnError("onBeautifierTaskStart"));
        }

        @Deprecated
        public final void finishBeautifierTask()
        {
            // The mode is applied even when no task was pending.
            applyBeautyMode();
            if (pendingTask != null)
            {
                pendingTask.close();
                pendingTask = null;
            }
        }

        @Override
        @Deprecated
        public void onTaskFinished(BeautifierTaskInfo taskInfo)
        {
            // Compared by identity: start with info A and a finished B is ignored, while A itself,
            // or any task when none was given, is handled.
            if (pendingInfo == null || taskInfo == pendingInfo)
            {
                pendingInfo = null;
                onApplyFinished(taskInfo);
                finishBeautifierTask();
            }
        }
    }

    /**
     * An inner class, so each handler belongs to a panel instance.
     */
    public abstract class DualSkuPanelHandler extends SkuPanel.SkuEventLogger
    {
        @Override
        public void onPanelOpen()
        {
        }

        @Override
        public void onPanelClose()
        {
            // On close both lists go back to their SKU list; the secondary is optional and null by
            // default.
            getPrimarySkuPanel().showSkuList();
            if (getSecondarySkuPanel() != null)
                getSecondarySkuPanel().showSkuList();
        }

        public abstract SkuUnit2 getPrimarySkuPanel();

        protected SkuUnit2 getSecondarySkuPanel()
        {
            return null;
        }
    }
}
