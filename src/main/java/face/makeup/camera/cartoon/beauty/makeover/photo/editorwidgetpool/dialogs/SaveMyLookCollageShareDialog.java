/*
 * Shows the edited photo as a swipeable set of collage previews in a dialog and lets the user
 * save, share, print or get a QR code for the collage on the current page. initialize() reads the
 * arguments, the brand preference SKU and the collage templates into pendingTemplates, and it may
 * start network requests whose callback adds more templates to the front of the pager adapter.
 * onActivityCreated builds the views and the CollagePagerAdapter, and onStart appends the pending
 * templates to it. Every output action goes through saveCollagePhoto, which exports each page's
 * bitmap once, caches the image id for that page and hands a file Uri to a callback. Mode (normal,
 * brand campaign or contest) decides the layout, the title, the buttons and which analytics events
 * are sent.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.print.PrintHelper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.AppContext;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.helper.ViewHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.BitmapDrawableUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseDialogFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.SourceEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKBeforeAfterEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKPhoto_QrcodeEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKResultPagePopupEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKShareToEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ImageEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.ShareActionProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.CampaignPreference;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.ViewEngine;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.masteraccess.Exporter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.editview.savemylook.collage.CollagePagerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.ContestShareUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.EventUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuDefaults;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ViewAnimationUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.brandcampaign.ShareUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LandscapePhotoQRCodeActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.Marker;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.PhotoQRCodeActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.CollageTemplateDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.collageBasicView.CollageTemplateSource;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import w.IndicatorView;
import w.LoadingCircleView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EffectUtils;

public class SaveMyLookCollageShareDialog extends BaseDialogFragment
{
    /**
     * Logs a BACK event with the key of the current page's template, or an empty key while the
     * adapter has no pages, and then dismisses the dialog.
     */
    private final View.OnClickListener backClickListener = new View.OnClickListener() { public void onClick(View v) {
        String templateKey;
        if (collageAdapter.getCount() > 0) {
            templateKey = collageAdapter.getItem(collageViewPager.getCurrentItem()).key;
        }
        else {
            templateKey = "";
        }
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.BACK, templateKey).log();
        dismiss();
    }};
    private static final String TAG = "SaveMyLookCollageShareDialog";
    private CollagePagerAdapter collageAdapter;
    private ViewPager collageViewPager;
    /**
     * Stays true until the adapter's add listener has logged the template shown when the first
     * items arrive.
     */
    private boolean firstPage = true;
    /**
     * Event id from the "eventId" argument. When it is non-empty, getEventTemplates takes its
     * templates from the panel data for this event, and the campaign analytics events carry it.
     */
    private String eventId = "";
    /**
     * Brand preference SKU. When it is non-empty, loadCollageTemplates forces collageId to -2.
     */
    private String sharePreferenceSku = "";
    private boolean fromCameraActivity;
    private boolean showSaveButton;
    /**
     * Key of the template last logged, so onPageSelected logs a template event only when the key
     * actually changes.
     */
    private String currentTemplateKey = "";
    /**
     * Static, so one random id per process. StatusManager image ids are set under this session in
     * loadCollageTemplates and cleared under it in releaseViews.
     */
    public static final UUID DIALOG_SESSION_ID = UUID.randomUUID();
    /**
     * Templates gathered before the adapter exists. registerAdapterObserver appends them at the
     * back of the adapter, and getIndicatorCount uses their number for the first dot count.
     */
    private final List<CollageTemplateSource.Template> pendingTemplates = new LinkedList<>();
    /**
     * Maps a pager position to the image id exported for it, so repeating an action on the same
     * page reuses that export. releaseViews sets it to null, and a late export result is then
     * dropped.
     */
    private SparseArray<Long> savedPhotoIds = new SparseArray<>();
    /**
     * The one SKU id shared by every SKU in the look. It is noSkuId when there is none or when the
     * SKUs differ, and -2 when a brand preference SKU is set.
     */
    private long collageId = SkuDefaults.Ids.noSkuId();
    /**
     * Set when classic (or, in campaign mode, any) templates were already found locally. It
     * decides whether a template callback is still needed.
     */
    private boolean hasTemplates;
    /**
     * Set when the templates for collageId itself were found locally. If it is still false,
     * loadCollageTemplates creates a request callback.
     */
    private boolean hasLocalTemplates;
    private DataSetObserver dataSetObserver;
    private Mode mode = Mode.NORMAL;
    /**
     * Makes the body of onStart run once per instance, even when the dialog is stopped and started
     * again.
     */
    private boolean started;
    private PanelDataCenter.LookType lookType = PanelDataCenter.LookType.NONE;
    private String selectedSkuKey = "";
    /**
     * The share button that was disabled while its photo is saved. A failed export enables it
     * again and clears this field.
     */
    private View pendingShareButton;


    /**
     * These fields hold the text views themselves, because each one is looked up by its text id.
     */
    private View leftButtonView, middleButtonView, rightButtonView;


    /**
     * The consultation flags are read once, when the fragment is constructed. Printing also needs
     * the system to support it.
     */
    final private boolean consultationOutput = ConsultationModeUnit.getInstance().isShareEnabled();
    final private boolean consultationInput = ConsultationModeUnit.getInstance().isQrCodeEnabled();
    final private boolean printSupported = ConsultationModeUnit.getInstance().isPrintEnabled() && PrintHelper.systemSupportsPrint();
    final private boolean allActionsEnabled = consultationOutput && consultationInput && printSupported;
    /**
     * True when any one of share, QR code or print is off. setupBottomButtons then uses the done
     * button with the remaining actions filled from the right, instead of the full three-button
     * row.
     */
    final private boolean someActionsHidden = !allActionsEnabled;


    /**
     * Dismisses the dialog and logs BACK. If the dialog came from the camera flow but the host is
     * not CameraActivity, it navigates with the IGNORE_ON_NEW_INTENT extra; otherwise it returns
     * home through the consultation unit.
     */
    private final View.OnClickListener doneClickListener = new View.OnClickListener() { public void onClick(View v) {
        dismiss();
        String templateKey;
        if (collageAdapter.getCount() > 0) {
            templateKey = collageAdapter.getItem(collageViewPager.getCurrentItem()).key;
        }
        else {
            templateKey = "";
        }
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.BACK, templateKey).log();
        if (fromCameraActivity) {
            if (!(getActivity() instanceof CameraActivity)) {
                ActivityNavigator.navigate(getActivity(), new Intent().putExtra("IGNORE_ON_NEW_INTENT", true));
            }
        }
        else {
            ConsultationModeUnit.returnToHome(getActivity());
        }
    }};

    /**
     * Logs a HOME event with the current template key, then returns to the home screen through the
     * consultation unit.
     */
    private final View.OnClickListener homeClickListener = new View.OnClickListener() { public void onClick(View v) {
        String templateKey;
        if (collageAdapter.getCount() > 0) {
            templateKey = collageAdapter.getItem(collageViewPager.getCurrentItem()).key;
        }
        else {
            templateKey = "";
        }
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.HOME, templateKey).log();
        ConsultationModeUnit.returnToHome(getActivity());
    }};

    /**
     * Disables the pressed button and shows the waiting cursor until the collage is saved. Then it
     * shares the saved photo either directly to a single configured target or through a
     * ShareDialogFragment.
     */
    private final View.OnClickListener shareClickListener = new View.OnClickListener() { public void onClick(final View v) {
        String templateKey;
        if (collageAdapter.getCount() > 0) {
            templateKey = collageAdapter.getItem(collageViewPager.getCurrentItem()).key;
        }
        else {
            templateKey = "";
        }
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SHARE, templateKey).log();
        v.setEnabled(false);
        pendingShareButton = v;
        showWaitingCursor();
        saveCollagePhoto(new PhotoSaveCallback() {
            public void onPhotoSaved(@NonNull Uri uri) {
                // The save may finish after the fragment or its activity is gone, so both are
                // checked before any UI is touched.
                final ActivityUtils.Condition identity = ActivityGuard.forFragment(SaveMyLookCollageShareDialog.this);

                if (!ActivityGuard.allOf(ActivityGuard.forActivity(getActivity()), identity).pass()) {
                    return;
                }

                hideWaitingCursor();
                // With the brand preference on and an email subject set, the subject and content
                // travel as query parameters on the photo Uri.
                if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
                    if (!TextUtils.isEmpty(ConsultationModeUnit.getInstance().getEmailSubject())) {
                        uri = uri.buildUpon()
                                .appendQueryParameter("EMAIL_SUBJECT", ConsultationModeUnit.getInstance().getEmailSubject())
                                .appendQueryParameter("EMAIL_CONTENT", ConsultationModeUnit.getInstance().getEmailContent())
                                .build();
                    }

                    // Exactly one configured share target skips the chooser dialog. The photo goes
                    // straight to that target and the button is enabled again at once.
                    if (ConsultationModeUnit.getInstance().getShareTargets().size() == 1) {
                        ShareActionProvider.ShareActionType singleTarget = ConsultationModeUnit.getInstance().getShareTargets().get(0);
                        ShareUtils.ShareParams shareParams = new ShareUtils.ShareParams.Builder()
                                .setSubject(ConsultationModeUnit.getInstance().getEmailSubject())
                                .setText(ConsultationModeUnit.getInstance().getEmailContent())
                                .setUri(uri)
                                .setTarget(ShareUtils.targetOf(singleTarget))
                                .build();

                        ShareUtils.share(getActivity(), shareParams);
                        v.setEnabled(true);
                        return;
                    }

                }

                Bundle args = new Bundle();
                args.putString("BUNDLE_KEY_TITLE", ShareDialogFragment.Titles.Share.DEFAULT);
                args.putParcelable("BUNDLE_KEY_URI", uri);

                ShareDialogFragment dialog = new ShareDialogFragment();
                dialog.setArguments(args);
                // On the chooser path the button is enabled again only when the share dialog is
                // dismissed.
                dialog.setDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        v.setEnabled(true);
                    }
                });
                FragmentManager fm = getFragmentManager();
                if (fm == null || fm.isDestroyed()) {
                    return;
                }
                FragmentTransaction trans = fm.beginTransaction();
                // Any earlier "ShareDialog" fragment is removed in the same transaction, so only
                // one chooser is on screen.
                Fragment prev = fm.findFragmentByTag("ShareDialog");
                if (prev != null) {
                    trans.remove(prev);
                }
                // A transaction committed after the state is saved would throw, so in that case
                // the dialog is not shown.
                if (!fm.isStateSaved()) {
                    trans.addToBackStack(null);
                    dialog.show(trans, "ShareDialog");
                }
            }
        });
    }};

    /**
     * Static, so the export callback can report an error; the toast is posted to the UI thread.
     */
    static void showMessage(final String message) {
        postToast(message);
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Resets the shown flag, which onPageSelected sets to true once the user changes page.
        YMKBeforeAfterEvent.setShown(false);
        return inflater.inflate(getLayoutId(), container);
    }

    /**
     * Contest mode uses the layout with the editable title (collageTitleEditText and
     * collagePencil), which setupContestTitle wires up.
     */
    private int getLayoutId() {
        if (mode == Mode.BC_CONTEST) {
            return R.layout.save_my_look_collage_share_dialog_with_edit;
        }
        else {
            return R.layout.save_my_look_collage_share_dialog;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be a BaseFragmentActivity, whose click guard wraps every button listener
        // in this dialog.
        final BaseFragmentActivity activity = ViewHelper.checkNotNull((BaseFragmentActivity) getActivity());
        YMKShareToEvent.setSource(YMKShareToEvent.Source.BEFORE_AFTER);
        if (getView() == null) {
            return;
        }

        collageViewPager = (ViewPager) getView().findViewById(R.id.collageViewPager);
        {
            final int pageMarginPx = ResourceUtils.getDimensionPixelSize(R.dimen.f20dp);
            collageViewPager.setPageMargin(pageMarginPx);
        }
        collageViewPager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        {


            leftButtonView = getView().findViewById(R.id.collageLeftButtonText);
            middleButtonView = getView().findViewById(R.id.collageMiddleButtonText);
            rightButtonView = getView().findViewById(R.id.collageRightButtonText);
        }

        final View collageBackBtn = getView().findViewById(R.id.collageBackBtn);
        final TextView collageDoneBtn = (TextView)getView().findViewById(R.id.collageDoneBtn);
        final View collageHomeButton = getView().findViewById(R.id.collageHomeButton);

        // In consultation mode the back button is INVISIBLE rather than GONE, so it still takes up
        // its place in the layout.
        collageBackBtn.setVisibility(ConsultationModeUnit.isConsultationMode()? View.INVISIBLE : View.VISIBLE);
        if (showSaveButton) {
            setupSaveButton(collageDoneBtn);
        }
        else {
            collageDoneBtn.setVisibility(View.GONE);
        }
        // The home button starts hidden; setupHomeButton shows it only when every consultation
        // action is enabled.
        collageHomeButton.setVisibility(View.GONE);
        // The close, title and contest setups each return early unless the mode matches, so their
        // order only matters for which one sets the right button last.
        setupCloseButton();
        setupBrandCampaignTitle();
        setupContestTitle();
        final IndicatorView indicator = (IndicatorView)getView().findViewById(R.id.saveMyLookCollageViewPagerIndicator);
        final LoadingCircleView busyIndicator = (LoadingCircleView) getView().findViewById(R.id.collageBusyIndicator);
        // The spinner keeps turning until the adapter's add listener sees at least one page.
        busyIndicator.startSpinning();
        indicator.setVisibility(View.INVISIBLE);

        // The adapter is created only when it is absent. releaseViews sets it to null, so a
        // recreated view gets a new one.
        if (collageAdapter == null) {
            createAdapter(indicator, busyIndicator);
        }
        if (collageViewPager.getAdapter() == null) {
            collageViewPager.setAdapter(collageAdapter);
        }
        // Before any template arrives the indicator gets one dot per pending template, at least
        // one. The add listener corrects the count later.
        IndicatorView.init(indicator, getIndicatorCount(), R.drawable.shape_indicator_dot_n, R.drawable.shape_indicator_dot_share_page_p);
        collageViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                YMKBeforeAfterEvent.setShown(true);
                final String key = collageAdapter.getItem(position).key;
                if (!currentTemplateKey.equals(key)) {
                    logTemplateEvent(key);
                    currentTemplateKey = key;
                }
                indicator.setIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Set up Back Button
        collageBackBtn.setOnClickListener(activity.getClickGuard().wrap(backClickListener));

        // Only normal mode puts Share on the right button here. The campaign title setups above
        // have already set their own right button.
        if (mode == Mode.NORMAL) {
        // Set up Right Button
            setRightButton(R.string.common_Share, shareClickListener);
        }

        if (Mode.isCampaignMode(mode)) {
            ViewAnimationUtils.startResAnimation(getView(), R.anim.slide_in_bottom);
        }

        // Runs last, so under the brand preference its buttons replace the right button set above.
        setupBottomButtons();
    }

    /**
     * Creates the pager adapter. Its add listener logs the first template shown, keeps the pager
     * on the same page when items are added at the front, and keeps the dots and the spinner in
     * step with the page count.
     */
    private void createAdapter(final IndicatorView indicator, final LoadingCircleView busyIndicator) {
        collageAdapter = new CollagePagerAdapter(getActivity());

        collageAdapter.setAddListener(new CollagePagerAdapter.AddListener() {
            public void onAdapterChanged(@NonNull final CollagePagerAdapter.AddDirection dir) {
                // The first time items arrive, the template under the current page is logged once
                // as the first one shown.
                if (SaveMyLookCollageShareDialog.this.firstPage) {
                    CollageTemplateSource.Template template = collageAdapter.getItem(collageViewPager.getCurrentItem());
                    if (template != null) {
                        String key = template.key;
                        SaveMyLookCollageShareDialog.this.logTemplateEvent(key);
                        SaveMyLookCollageShareDialog.this.firstPage = false;
                        SaveMyLookCollageShareDialog.this.currentTemplateKey = key;
                    }
                }
                // The listener may fire after the view is destroyed; the pager and indicators are
                // then stale, so nothing more is done.
                if (getView() == null) {
                    return;
                }
                int adapterCount = collageAdapter.getCount();
                int indicatorCount = indicator.getCount();
                boolean addFront = dir == CollagePagerAdapter.AddDirection.Front;
                // For a front insertion the pager and indicator move one page right, and the dot
                // count grows by one first. For example, on page 0 of 3 the pager moves to page 1
                // and the count becomes 4; if the adapter now holds another count, the check below
                // replaces it.
                if (addFront) {
                    final int newPosition = collageViewPager.getCurrentItem() + 1;
                    ++indicatorCount;
                    indicator.setCount(indicatorCount);
                    indicator.setIndex(newPosition);
                    collageViewPager.setCurrentItem(newPosition, false);
                }

                if (adapterCount != indicatorCount) {
                    indicator.setCount(adapterCount);
                }

                // Dots are shown only for two or more pages, and the spinner is hidden as soon as
                // any page exists.
                indicator.setVisibility((adapterCount > 1)? View.VISIBLE : View.INVISIBLE);
                busyIndicator.setVisibility((adapterCount > 0)? View.INVISIBLE : View.VISIBLE);
            }
        });
    }

    /**
     * Shows the full-dialog waiting cursor; it does nothing once the view is gone.
     */
    private void showWaitingCursor() {
        if (getView() != null) {
            getView().findViewById(R.id.dialogWaitingCursor).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Hides the waiting cursor; it does nothing once the view is gone.
     */
    private void hideWaitingCursor() {
        if (getView() != null) {
            getView().findViewById(R.id.dialogWaitingCursor).setVisibility(View.GONE);
        }
    }


    @Override
    public void onStart() {
        super.onStart();

        // Later starts return here, so the observer is not registered again and the pending
        // templates are not appended a second time.
        if (started) {
            return;
        }
        started = true;

        registerAdapterObserver();

        // A campaign with no network falls back to the normal templates. Passing
        // pendingTemplates.isEmpty() appends the fallback only if nothing was appended yet;
        // otherwise addFrontTemplatesBack would append the earlier pending items again.
        if (Mode.isCampaignMode(mode) && !YMKNetworkAPI.isNetworkAvailable()) {
            onTemplatesLoaded(Collections.<CollageTemplateSource.Template>emptyList(), pendingTemplates.isEmpty());
        }
    }

    /**
     * At least one dot, so the indicator is never built with a count of zero.
     */
    private int getIndicatorCount() {
        return pendingTemplates.isEmpty()? 1 : pendingTemplates.size();
    }

    /**
     * Logs a show event and a template event on each resume, using the key of the current page or
     * an empty key when there is no adapter or it is empty.
     */
    @Override
    public void onResume() {
        Log.debug(TAG, "onResume");
        super.onResume();
        String templateKey = "";
        if (collageAdapter != null) {
            Log.debug(TAG, "collageViewAdapter.getCount() : " + collageAdapter.getCount());
            final int position = collageViewPager.getCurrentItem();
            if (collageAdapter.getCount() > 0) {
                templateKey = collageAdapter.getItem(position).key;
            } else {
                templateKey = "";
            }
        }

        logShowEvent(templateKey);
        logTemplateEvent(templateKey);
        currentTemplateKey = templateKey;
    }

    /**
     * Campaign modes send a popup SHOW with the event id; other modes log a before/after SHOW with
     * the template key.
     */
    private void logShowEvent(@NonNull final String templateKey) {
        if (Mode.isCampaignMode(mode)) {
            new YMKResultPagePopupEvent.PopupEventBuilder(YMKResultPagePopupEvent.Operation.SHOW)
                    .setEventId(eventId)
                    .send();
        } else {
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SHOW, templateKey)
                    .log();
        }
    }

    /**
     * Template events are skipped for an empty key and in campaign modes.
     */
    private void logTemplateEvent(@NonNull final String templateKey) {
        if (!templateKey.isEmpty() && !Mode.isCampaignMode(mode)) {
            new YMKBeforeAfterEvent(templateKey)
                    .log();
        }
    }

    @Override
    public void onDestroyView() {
        Log.debug(TAG, "onDestroyView");
        // Views and the adapter are released before the base class tears the view down.
        releaseViews();
        super.onDestroyView();
    }

    /**
     * Looks up the image id stored for the given session id and then its image entity. It returns
     * a file Uri to that entity's path, or posts a "file not found" toast and returns null.
     */
    @Nullable
    public static Uri getPhotoUri(final long sessionId) {
        long imageId = MediaData.getSettingStore().getImageId(sessionId);
        final ImageEntity imageEntity = MediaData.getSessionStore().getImage(imageId);
        if (imageEntity == null) {
            final String message = AppContext.get().getString(R.string.Message_Dialog_File_Not_Found);
            postToast(message);
            return null;
        }
        return Uri.parse("file://" + imageEntity.getFilePath());
    }

    /**
     * Toasts may be requested from export callbacks off the main thread, so they are always posted
     * to the UI thread.
     */
    private static void postToast(final String msg) {
        Globals.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SaveMyLookCollageShareDialog.showToast(msg);
            }
        });
    }

    private static void showToast(String msg) {
        ToastUtils.show(msg);
    }

    /**
     * Makes the dialog non-cancelable until the adapter first reports a data change. Any earlier
     * observer is unregistered first, so only one stays registered. Then it appends the pending
     * templates.
     */
    private void registerAdapterObserver() {
        setCancelable(false);
        if (dataSetObserver != null) {
            collageAdapter.unregisterDataSetObserver(dataSetObserver);
        }
        collageAdapter.registerDataSetObserver(dataSetObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                setCancelable(true);
            }
        });
        addFrontTemplatesBack();
    }

    /**
     * Appends all of pendingTemplates at the back of the adapter; collageAdapter must already
     * exist.
     */
    private void addFrontTemplatesBack() {
        collageAdapter.addItems(CollagePagerAdapter.AddDirection.Back, pendingTemplates);
    }


    /**
     * The order matters: template collection reads mode, eventId and sharePreferenceSku, which the
     * two calls before it set. This must also run before onStart, which appends pendingTemplates.
     */
    public final void initialize() {
        readArguments();
        loadPreferences();
        loadCollageTemplates();
    }


    /**
     * With no arguments, the defaults stay: NORMAL mode, no event, not from the camera and no save
     * button.
     */
    private void readArguments() {
        if (getArguments() == null) {
            return;
        }

        mode = parseMode(getArguments());
        eventId = getArguments().getString("eventId", "");
        // True only when the COLLAGE_DONE_TARGET argument equals CameraActivity's class name.
        fromCameraActivity = CameraActivity.class.getName().equals(getArguments().getString("COLLAGE_DONE_TARGET"));
        showSaveButton = getArguments().getBoolean("SHOW_SAVE_BUTTON");
    }

    private void loadPreferences() {
        sharePreferenceSku = QuickLaunchPreferenceHelper.BrandPreference.getSku();
    }

    private void loadCollageTemplates() {
        final DataEditCenter storage;
        final SessionState snapshot = StatusManager.getInstance().getCurrentImageState().getSessionState();
        storage = (snapshot != null) ? snapshot.getDataEdit() : null;

        // collageId is set before getSelectedSkuCode, which matches color slots against it.
        if (storage != null) {
            final List<Long> skuIds = getSkuIds(storage, mode);
            collageId = findCommonSkuId(skuIds);
            selectedSkuKey = getSelectedSkuCode(storage);
        }

        // Without a collage buffer, pendingTemplates stays empty and no request is made, so the
        // indicator starts with one dot.
        if (!EventUnit.hasCollageBuffer()) {
            return;
        }

        final List<Long> idList = new ArrayList<>();
        idList.add(-10L);
        idList.add(-11L);
        // These ids stay set under the dialog session until releaseViews clears them.
        StatusManager.getInstance().setImageIds(idList, DIALOG_SESSION_ID);
        // A brand preference SKU replaces the look's SKU with -2. Later, -2 skips the magazine and
        // classic templates and counts as a template error in onTemplatesLoaded.
        collageId = !TextUtils.isEmpty(sharePreferenceSku) ? -2L : collageId;
        // collectTemplates also sets hasTemplates and hasLocalTemplates as a side effect, and the
        // callback choice below reads them, so this line must come first.
        this.pendingTemplates.addAll(ImmutableList.copyOf(collectTemplates(mode, collageId)));

        if (Mode.isCampaignMode(mode)) {
            hasTemplates = true;
        }

        // A callback is created only when the templates for collageId were not found locally;
        // otherwise the request is made with a null callback.
        final CollageTemplateRequest.Callback callback = !hasLocalTemplates? createTemplateCallback() : null;

        // The brand preference loads templates through the downloader chain. Otherwise a request
        // is made only when the network is available.
        if (QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            loadConsultationTemplates();
        }
        else if (YMKNetworkAPI.isNetworkAvailable()) {
            CollageTemplateRequest.request(collageId, eventId, sharePreferenceSku, callback, ConsultationModeUnit.RequestConfig.DEFAULT);
        }
    }

    /**
     * Builds the collage source chain on an io thread and delivers it on the main thread, adding
     * the templates at the front of the adapter. On error it hides the spinner and posts a generic
     * error toast.
     */
    private void loadConsultationTemplates() {
        CollageTemplateDownloader.CollageSourceChain collageSourceChain = new CollageTemplateDownloader.CollageSourceChain();
        addDisposable(
                collageSourceChain.buildCollageSource()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<CollageTemplateSource.Template>>() {
                    public void accept(List<CollageTemplateSource.Template> templates) throws Exception {
                        addFrontTemplates(templates);
                    }
                }, new Consumer<Throwable>() {
                    public void accept(Throwable throwable) throws Exception {
                        Log.error(TAG, "loadConsultationTemplates", throwable);
                        if (getView() != null) {
                            getView().findViewById(R.id.collageBusyIndicator).setVisibility(View.INVISIBLE);
                        }
                        postToast(AppContext.get().getString(R.string.more_error));
                    }
                })
        );
    }

    /**
     * The result may arrive after releaseViews has set the adapter to null; the templates are then
     * dropped.
     */
    private void addFrontTemplates(List<CollageTemplateSource.Template> templates) throws Exception {
        CollagePagerAdapter adapter = collageAdapter;
        if (adapter != null) {
            adapter.addItems(CollagePagerAdapter.AddDirection.Front, templates);
        }
    }

    /**
     * Builds a request callback. At creation it copies the two found-flags; it then collects
     * classic and event templates as results arrive and pushes them to the front of the adapter
     * once both kinds are present.
     */
    private CollageTemplateRequest.Callback createTemplateCallback() {
        return new CollageTemplateRequest.Callback() {
            private boolean hasClassic = SaveMyLookCollageShareDialog.this.hasTemplates;
            private boolean hasLocal = SaveMyLookCollageShareDialog.this.hasLocalTemplates;
            final private List<CollageTemplateSource.Template> templates = new ArrayList<>();

            // Example with collageId 42 and nothing found locally: the result for 42 puts the
            // event templates first and sets hasLocal; then noSkuId is requested with this same
            // callback. That result adds the classic templates after them, sets hasClassic, and so
            // pushes the whole list and stops.
            public void onResult(final long id, @NonNull final String idKey, @NonNull final CollageTemplateRequest.Response response) {
                this.addPendingTemplates(id);
                boolean shouldTryLocalEvent = true;

                // Once both kinds are present, the list is pushed and no further request reuses
                // this callback. onTemplatesLoaded returns at once for a non-empty list.
                if (hasClassic && hasLocal) {
                    shouldTryLocalEvent = false;
                    if (SaveMyLookCollageShareDialog.this.collageAdapter != null) {
                        SaveMyLookCollageShareDialog.this.collageAdapter.addItems(CollagePagerAdapter.AddDirection.Front, this.templates);
                    }
                    SaveMyLookCollageShareDialog.this.onTemplatesLoaded(this.templates, true);
                }
                // Results for a real SKU id trigger one follow-up request for the classic set. A
                // noSkuId or -2 result never chains again.
                if (id != SkuDefaults.Ids.noSkuId() && id != -2L) {
                    CollageTemplateRequest.request(SkuDefaults.Ids.noSkuId(), "", "", shouldTryLocalEvent? this : null, ConsultationModeUnit.RequestConfig.DEFAULT);
                }
            }

            // A noSkuId result adds the classic set at the end. When collageId is also noSkuId,
            // that set counts as the local one too. A result for collageId puts its event
            // templates at the front.
            private void addPendingTemplates(final long id) {
                if (!hasClassic && id == SkuDefaults.Ids.noSkuId()) {
                    List<CollageTemplateSource.Template> classicTemplates = getClassicTemplates();
                    if (!CollectionUtils.isEmpty(classicTemplates)) {
                        templates.addAll(classicTemplates);
                        hasClassic = true;
                        if (id == collageId) {
                            hasLocal = true;
                        }
                    }
                }
                else if (!hasLocal && id == collageId) {
                    templates.addAll(0, getEventTemplates());
                    hasLocal = true;

                    // For -2 no classic request follows, so the local set counts as classic as
                    // well, which lets onResult push it right away.
                    if (id == -2L) {
                        hasClassic = true;
                    }
                }
            }
        };
    }

    /**
     * The order is SKU/event templates, then classic, then magazine. Each getter may set
     * hasTemplates or hasLocalTemplates.
     */
    private Collection<CollageTemplateSource.Template> collectTemplates(Mode mode, long collageId) {
        Collection<CollageTemplateSource.Template> result = new ArrayList<>();
        result.addAll(getSkuTemplates());
        result.addAll(getDefaultTemplates(mode));
        result.addAll(getMagazineTemplates(mode, collageId));
        return result;
    }


    /**
     * Acts only when the list is empty and the dialog is in a campaign mode or collageId is -2. It
     * then resets the flags and collageId to noSkuId, gathers the normal-mode templates,
     * optionally appends them, and requests the classic set when it is still missing.
     */
    private void onTemplatesLoaded(final Collection<CollageTemplateSource.Template> templates, boolean isAddPendingTemplates) {
        final boolean campaignMode = Mode.isCampaignMode(mode);
        final boolean getTemplateError = collageId == -2L;
        if (!campaignMode && !getTemplateError || !templates.isEmpty()) {
            return;
        }
        hasTemplates = false;
        hasLocalTemplates = false;
        collageId = SkuDefaults.Ids.noSkuId();
        pendingTemplates.addAll(
                ImmutableList.copyOf(
                        collectTemplates(Mode.NORMAL, collageId)
                )
        );
        if (isAddPendingTemplates) {
            addFrontTemplatesBack();
        }
        // collectTemplates has just refilled the flags. With noSkuId the classic set counts for
        // both flags, so a request follows only when no classic templates were found locally.
        if (!hasTemplates || !hasLocalTemplates) {
            CollageTemplateRequest.request(collageId, "", "", createTemplateCallback(), ConsultationModeUnit.RequestConfig.DEFAULT);
        }
    }

    /**
     * Magazine templates come only in normal mode and when the collage is not -2; they are read
     * from entry 2 of the magazine map.
     */
    private static Collection<? extends CollageTemplateSource.Template> getMagazineTemplates(Mode mode, long collageId) {
        List<CollageTemplateSource.Template> magazineTemplates = Collections.emptyList();
        if (mode == Mode.NORMAL && collageId != -2L) {
            HashMap<Integer, List<CollageTemplateSource.Template>> templates = CollageTemplateSource.getInstance().templatesByType.get(CollageTemplateSource.ItemType.MAGAZINE);
            if (templates != null) {
                magazineTemplates = templates.get(2);
            }
        }
        return magazineTemplates;
    }

    /**
     * Classic templates are taken locally only in normal mode, when collageId is not -2 and when
     * no noSkuId request was made yet. With collageId equal to noSkuId they are also the local
     * set.
     */
    private Collection<? extends CollageTemplateSource.Template> getDefaultTemplates(Mode mode) {
        Collection<CollageTemplateSource.Template> templates = Collections.emptyList();
        boolean notSkuCollage = collageId != -2L;
        boolean mustGetClassicCollage = mode == Mode.NORMAL;
        if (mustGetClassicCollage && notSkuCollage && !CollageTemplateRequest.isRequested(SkuDefaults.Ids.noSkuId(), eventId, sharePreferenceSku)) {
            templates = getClassicTemplates();
            if (!CollectionUtils.isEmpty(templates)) {
                hasTemplates = true;
                if (collageId == SkuDefaults.Ids.noSkuId()) {
                    hasLocalTemplates = true;
                }
            }
        }
        return templates;
    }

    /**
     * Loads the classic source first and then reads entry 2 of its map. It gives an empty list
     * when the map has no classic entry.
     */
    private static List<CollageTemplateSource.Template> getClassicTemplates() {
        List<CollageTemplateSource.Template> classicTemplates = Collections.emptyList();
        CollageTemplateSource.getInstance().loadClassic();
        HashMap<Integer, List<CollageTemplateSource.Template>> templates = CollageTemplateSource.getInstance().classicTemplatesByType.get(CollageTemplateSource.ItemType.CLASSIC);
        if (templates != null) {
            classicTemplates = templates.get(2);
        }
        return classicTemplates;
    }

    /**
     * Only for a real SKU collage whose request was not made yet. Note that -2 also differs from
     * noSkuId and so counts here. A non-empty result sets both flags.
     */
    private Collection<? extends CollageTemplateSource.Template> getSkuTemplates() {
        Collection<CollageTemplateSource.Template> templates = Collections.emptyList();
        boolean isSkuCollage = collageId != SkuDefaults.Ids.noSkuId();

        if (isSkuCollage && !CollageTemplateRequest.isRequested(collageId, eventId, sharePreferenceSku)) {
            templates = getEventTemplates();
            if (!templates.isEmpty()) {
                hasLocalTemplates = true;
                hasTemplates = true;
            }
        }
        return templates;
    }

    /**
     * Campaign modes ignore the look and yield a single noSkuId, so findCommonSkuId returns
     * noSkuId. Normal mode maps every SKU guid in the edit to its SKU id through a lazy
     * transformed view, which is computed while it is iterated.
     */
    private static List<Long> getSkuIds(DataEditCenter storage, Mode mode) {
        switch (mode) {
            case BRAND_CAMPAIGN:
            case BC_CONTEST:
                return Collections.singletonList(SkuDefaults.Ids.noSkuId());
            case NORMAL:
            default:
                return com.google.common.collect.Lists.transform(storage.getSkuIds(), guid -> SkuManager3.getInstance().getSku(guid, false).getId());
        }
    }

    /**
     * Skips null and noSkuId entries and returns the one id all the rest share. For example,
     * [noSkuId, 5, 5] gives 5, [5, 7] gives noSkuId and an empty list gives noSkuId.
     */
    private static long findCommonSkuId(Iterable<Long> ids) {
        long id = SkuDefaults.Ids.noSkuId();
        for (Long i : ids) {
            if (i == null || i.equals(SkuDefaults.Ids.noSkuId())) {
                continue;
            }
            if (id == SkuDefaults.Ids.noSkuId()) {
                id = i;
            }
            else if (id != i) {
                id = SkuDefaults.Ids.noSkuId();
                break;
            }
        }
        return id;
    }

    /**
     * An event id selects that event's templates. Otherwise the templates come from collageId and
     * the brand SKU; when a selected SKU key exists, they are narrowed to the single template
     * whose key matches it, or to the first one.
     */
    private Collection<CollageTemplateSource.Template> getEventTemplates() {
        if (!TextUtils.isEmpty(eventId)) {
            return PanelDataCenter.getCollageTemplates(eventId);
        }
        else {
            List<CollageTemplateSource.Template> eventTemplates = CollageTemplateSource.getInstance().getTemplates(collageId, sharePreferenceSku);
            if (eventTemplates.isEmpty()) {
                return eventTemplates;
            }
            else if (!TextUtils.isEmpty(selectedSkuKey)) {
                return Collections.singletonList(findSelectedTemplate(eventTemplates));
            }
            else {
                return eventTemplates;
            }
        }
    }

    /**
     * Needs a non-empty list; it returns the first template whose key equals selectedSkuKey, or
     * the first template when none matches.
     */
    private CollageTemplateSource.Template findSelectedTemplate(List<CollageTemplateSource.Template> templates) {
        CollageTemplateSource.Template firstTemplate = templates.get(0);
        for (CollageTemplateSource.Template template : templates) {
            if (template.key.equals(selectedSkuKey)) {
                firstTemplate = template;
                break;
            }
        }
        return firstTemplate;
    }


    /**
     * Walks the SKU features and takes the first color slot whose SKU id equals collageId. It
     * returns that SKU's info field under the slot's info key, or an empty string when no slot
     * matches.
     */
    private String getSelectedSkuCode(final DataEditCenter storage) {
        final SkuManager3 skuManager2 = SkuManager3.getInstance();
        String skuCode = "";
        for (BeautyMode featureType: BeautyMode.getSkuFeatures()) {
            DataEditCenter.ColorSlotBase item = storage.getColorSlot(featureType);
            if (item != null && item.getSkuMetadata() != null) {
                final SkuMetadata sku = item.getSkuMetadata();
                if (sku.getId() == collageId) {
                    skuCode = skuManager2.getSkuInfoField(sku.getSkuGuid(), item.getInfoKey());
                    break;
                }
            }
        }
        return skuCode;
    }

    /**
     * Mode is read here, so initialize must have run before the dialog is created for the campaign
     * window animation to apply.
     */
    @NonNull @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (Mode.isCampaignMode(mode)) {
            ViewHelper.checkNotNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.SaveMyLookCollageDialogAnimation;
        }
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The QR code page's cache is cleared whenever this dialog closes.
        PhotoQRCodeActivity.clearCache();
    }

    /**
     * A page already exported reuses its image id: it marks the id saved again and either toasts
     * success when there is no callback or passes its Uri to the callback at once. Otherwise the
     * page bitmap is exported, and an invalid bitmap dismisses the dialog.
     */
    public void saveCollagePhoto(@Nullable final PhotoSaveCallback callback) {
        final int position = collageViewPager.getCurrentItem();
        if (savedPhotoIds != null && savedPhotoIds.get(position) != null) {
            Long photoId = savedPhotoIds.get(position);
            Globals.getInstance().onImageSaved(photoId);
            if (callback == null) {
                String message = AppContext.get().getString(R.string.common_saved_successfully);
                SaveMyLookCollageShareDialog.postToast(message);
            }
            else {
                callback.onPhotoSaved(SaveMyLookCollageShareDialog.getPhotoUri(photoId));
            }
            return;
        }
        Bitmap bitmap = collageAdapter.getBitmap(position);
        if (BitmapDrawableUtils.isValid(bitmap)) {
            exportBitmap(bitmap, callback);
        }
        else {
            dismiss();
        }
    }

    /**
     * The position is captured at the start, so the exported id is stored for the page that was
     * current when saving began, even if the user swipes meanwhile.
     */
    private void exportBitmap(final Bitmap bitmap, @Nullable final PhotoSaveCallback callback) {
        final int position = collageViewPager.getCurrentItem();
        final EngineImage engineImage = new EngineImage();
        engineImage.setBitmap(bitmap);
        Exporter.ExportFormat format = ViewEngine.getInstance().getExportFormat(EffectUtils.getImageId());
        // The engine image is released in both the success and the failure branch.
        FutureHelper.addCallback(Globals.getInstance().getExporter().export(UIImageOrientation.ImageRotate0, engineImage, false, format), new FutureCallback<Exporter.ExportResult>() {
            public void onSuccess(@NonNull final Exporter.ExportResult result) {
                releaseEngineImage();
                // releaseViews sets these fields to null, so a result arriving after the view is
                // gone is logged and dropped.
                if (savedPhotoIds == null || collageViewPager == null) {
                    Log.error(TAG, "", new Throwable("call release() before image exported!!!"));
                    return;
                }
                Globals.getInstance().onImageSaved(result.getImageId());
                savedPhotoIds.put(position, result.getImageId());
                // The caller's callback runs on the UI thread, because it touches views.
                Globals.runOnUiThread(new Runnable() { public void run() {
                    notifyPhotoSaved(callback, result);
                }});
            }

            private void notifyPhotoSaved(@Nullable PhotoSaveCallback callback, @NonNull Exporter.ExportResult result) {
                if (callback != null) {
                    callback.onPhotoSaved(SaveMyLookCollageShareDialog.getPhotoUri(result.getImageId()));
                }
            }

            // Shows the error text and, on the UI thread, hides the cursor and enables a pending
            // share button again.
            public void onFailure(@NonNull Throwable t) {
                releaseEngineImage();
                SaveMyLookCollageShareDialog.showMessage("error code: " + t.getMessage());
                Globals.runOnUiThread(new Runnable() { public void run() {
                    hideWaitingCursor();
                    if (pendingShareButton != null) {
                        pendingShareButton.setEnabled(true);
                        pendingShareButton = null;
                    }
                }});
            }

            private void releaseEngineImage() {
                engineImage.release();
            }
        });
    }

    /**
     * Detaches and releases the adapter, unregistering the observer before the release. It clears
     * the per-page export cache and the dialog session's image ids; late export results are then
     * ignored.
     */
    public void releaseViews() {
        if (collageViewPager != null) {
            collageViewPager.setAdapter(null);
            collageViewPager = null;
        }
        if (collageAdapter != null) {
            if (dataSetObserver != null) {
                collageAdapter.unregisterDataSetObserver(dataSetObserver);
                dataSetObserver = null;
            }
            collageAdapter.release();
            collageAdapter = null;
        }
        else {
            dataSetObserver = null;
        }
        if (savedPhotoIds != null) {
            savedPhotoIds.clear();
            savedPhotoIds = null;
        }
        StatusManager.getInstance().setImageIds(null, DIALOG_SESSION_ID);
    }

    /**
     * The look type is passed on to the contest share in shareContest.
     */
    public void setLookType(PanelDataCenter.LookType type) {
        this.lookType = type;
    }

    /**
     * Campaign modes only: hides back and done and shows the close button unless the brand
     * preference is on. The close button sends a CANCEL popup event.
     */
    private void setupCloseButton() {
        if (!Mode.isCampaignMode(mode) || !ActivityUtils.isAlive(getActivity()) || getView() == null) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        getView().findViewById(R.id.collageBackBtn).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.collageDoneBtn).setVisibility(View.GONE);
        final View closeButton = getView().findViewById(R.id.collageCloseButton);
        closeButton.setVisibility(!QuickLaunchPreferenceHelper.BrandPreference.isEnabled()? View.VISIBLE : View.GONE);
        closeButton.setOnClickListener(activity.getClickGuard().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancelClicked(v);
            }
        }));
    }

    /**
     * Sends a CANCEL popup event with the current template as the card used, then dismisses the
     * dialog.
     */
    private void onCancelClicked(View v) {
        new YMKResultPagePopupEvent.PopupEventBuilder(YMKResultPagePopupEvent.Operation.CANCEL)
                .setEventId(eventId)
                .setCardUsed(currentTemplateKey)
                .send();

        dismiss();
    }

    /**
     * Brand campaign only: shows the campaign title when one is set and hides the title view
     * otherwise. The right button shares through onShareClicked, and a campaign label replaces the
     * default Share text.
     */
    private void setupBrandCampaignTitle() {
        if (mode != Mode.BRAND_CAMPAIGN || getView() == null) {
            return;
        }
        if (!TextUtils.isEmpty(CampaignPreference.getInstance().getTitle())) {
            ((TextView) getView().findViewById(R.id.collageTitle)).setText(CampaignPreference.getInstance().getTitle());
            getView().findViewById(R.id.collageTitle).setVisibility(View.VISIBLE);
        }
        else {
            getView().findViewById(R.id.collageTitle).setVisibility(View.GONE);
        }

        setRightButton(R.string.common_Share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onShareClicked(v);
            }
        });
        if (!TextUtils.isEmpty(CampaignPreference.getInstance().getRightButtonText())) {
            ((TextView) getView().findViewById(R.id.collageRightButtonText)).setText(CampaignPreference.getInstance().getRightButtonText());
        }
    }

    /**
     * Saves the current collage and shares it to the target built from the campaign's share type
     * key and page id key, with the campaign email body as the text.
     */
    private void onShareClicked(View v) {
        SourceEvent.setInitialSource(String.valueOf(eventId));
        new YMKResultPagePopupEvent.PopupEventBuilder(YMKResultPagePopupEvent.Operation.SHARE)
                .setEventId(eventId)
                .setCardUsed(currentTemplateKey)
                .send();

        showWaitingCursor();
        SaveMyLookCollageShareDialog.this.saveCollagePhoto(new PhotoSaveCallback() {
            public void onPhotoSaved(@NonNull Uri uri) {
                hideWaitingCursor();
                EventUnit.ShareTo.Type type = EventUnit.ShareTo.Type.fromKeyAndPageIdType(
                        CampaignPreference.getInstance().getShareTypeKey(),
                        EventUnit.ShareTo.PageIdType.fromKey(CampaignPreference.getInstance().getPageIdKey())
                );
                ShareUtils.ShareParams params =
                        new ShareUtils.ShareParams.Builder()
                                .setText(CampaignPreference.getInstance().getEmailBody())
                                .setUri(uri)
                                .setTarget(type.getTarget())
                                .build();
                ShareUtils.share(getActivity(), params);
            }
        });
    }

    /**
     * Contest only, and only when the host intent carries an event. The slogan becomes the title.
     * The editable post title starts with the event's default, the pencil opens the keyboard and
     * the right button shares to the contest.
     */
    private void setupContestTitle() {
        if (mode != Mode.BC_CONTEST ||
                !ActivityUtils.isAlive(getActivity()) ||
                getView() == null) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final EventUnit.Event event = EventUnit.getEventInfo(activity.getIntent());
        if (event == EventUnit.Event.EMPTY) {
            return;
        }

        if (!TextUtils.isEmpty(event.getSlogan())) {
            ((TextView) getView().findViewById(R.id.collageTitle)).setText(event.getSlogan());
            getView().findViewById(R.id.collageTitle).setVisibility(View.VISIBLE);
        }
        else {
            getView().findViewById(R.id.collageTitle).setVisibility(View.GONE);
        }

        final EditText editText = (EditText) getView().findViewById(R.id.collageTitleEditText);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                clearTitleText(editText, v, hasFocus);
            }
        });
        editText.setText(event.getDefaultPostTitle());
        getView().findViewById(R.id.collagePencil).setOnClickListener(activity.getClickGuard().wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showKeyboard(editText, v);
            }
        }));

        setRightButton(R.string.common_Share, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareContest(editText, event, activity, v);
            }
        });
        if (!TextUtils.isEmpty(event.getShareButton())) {
            ((TextView) getView().findViewById(R.id.collageRightButtonText)).setText(event.getShareButton());
        }
    }

    /**
     * The text is cleared on every focus gain, so the prefilled default disappears when the user
     * taps in; shareContest restores it if it is left empty.
     */
    private static void clearTitleText(final EditText editText, View v, boolean hasFocus) {
        if (hasFocus) {
            editText.getText().clear();
        }
    }

    /**
     * Asks for the soft keyboard for the title field; the pencil button's own view is not used.
     */
    private static void showKeyboard(EditText editText, View v) {
        ViewHelper.checkNotNull( (InputMethodManager) Globals.getInstance().getSystemService(Activity.INPUT_METHOD_SERVICE))
                .showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Saves the collage, then replaces the activity's intent with a copy of its extras plus the
     * image Uri and the post title, before handing the look id and look type to the contest share.
     */
    private void shareContest(final EditText editText, final EventUnit.Event event, final BaseFragmentActivity activity, View v) {
        new YMKResultPagePopupEvent.PopupEventBuilder(YMKResultPagePopupEvent.Operation.SHARE)
                .setEventId(eventId)
                .setCardUsed(currentTemplateKey)
                .send();

        showWaitingCursor();
        if (TextUtils.isEmpty(editText.getText().toString())) {
            editText.setText(event.getDefaultPostTitle());
        }

        SaveMyLookCollageShareDialog.this.saveCollagePhoto(new PhotoSaveCallback() {
            public void onPhotoSaved(@NonNull Uri uri) {
                hideWaitingCursor();
                activity.setIntent(new Intent()
                        .putExtras(activity.getIntent())
                        .putExtra("ImageURI", uri.toString())
                        .putExtra("ContestTitle", editText.getText().toString())
                );

                ContestShareUnit.shareLookToContest(activity, EditorFacade.getEditData().getLookId(), lookType);
            }
        });
    }

    /**
     * The first flag set to true wins, in the order BRAND_CAMPAIGN then BC_CONTEST; with no flag
     * set the mode is NORMAL. The argument keys are the Mode key strings.
     */
    private static Mode parseMode(Bundle bundle) {
        Mode[] moods = new Mode[] {
                Mode.BRAND_CAMPAIGN,
                Mode.BC_CONTEST,
        };
        for (Mode mode : moods) {
            if (bundle.getBoolean(mode.getKey(), false)) {
                return mode;
            }
        }
        return Mode.NORMAL;
    }

    /**
     * Does nothing when the activity is not alive. The view was looked up by this same id, and
     * View.findViewById matches the view itself, so this sets its own text.
     */
    private void setLeftButton(int resId, View.OnClickListener listener) {
        if (!ActivityUtils.isAlive(getActivity())) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

        ((TextView)leftButtonView.findViewById(R.id.collageLeftButtonText)).setText(resId);
        leftButtonView.setOnClickListener(activity.getClickGuard().wrap(listener));

        leftButtonView.setVisibility(View.VISIBLE);
    }

    /**
     * Same pattern as setLeftButton, for the middle slot.
     */
    private void setMiddleButton(int resId, View.OnClickListener listener) {
        if (!ActivityUtils.isAlive(getActivity())) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

        ((TextView)middleButtonView.findViewById(R.id.collageMiddleButtonText)).setText(resId);
        middleButtonView.setOnClickListener(activity.getClickGuard().wrap(listener));

        middleButtonView.setVisibility(View.VISIBLE);
    }

    /**
     * Same pattern as setLeftButton, for the right slot. Later calls replace both the label and
     * the listener.
     */
    private void setRightButton(final int resId, final View.OnClickListener listener) {
        if (!ActivityUtils.isAlive(getActivity())) {
            return;
        }

        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

        ((TextView)rightButtonView.findViewById(R.id.collageRightButtonText)).setText(resId);
        rightButtonView.setOnClickListener(activity.getClickGuard().wrap(listener));

        rightButtonView.setVisibility(View.VISIBLE);
    }

    /**
     * The fragment identity is captured at setup, so a click after the fragment has been replaced
     * does nothing.
     */
    private void setupSaveButton(final TextView doneBtn) {
        if (!ActivityUtils.isAlive(getActivity())) {
            return;
        }

        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final ActivityUtils.Condition identity = ActivityGuard.forFragment(this);
        doneBtn.setOnClickListener(activity.getClickGuard().wrap(new View.OnClickListener() { public void onClick(View v) {
            onSaveClicked(identity, v);
        }}));
        doneBtn.setText(R.string.action_SAVE);
        doneBtn.setVisibility(View.VISIBLE);
    }

    /**
     * Logs SAVE with the current template key, then saves the collage and toasts success.
     */
    private void onSaveClicked(final ActivityUtils.Condition identity, View v) {
        if (identity.pass()) {
            String templateKey;
            if (collageAdapter.getCount() > 0) {
                templateKey = collageAdapter.getItem(collageViewPager.getCurrentItem()).key;
            }
            else {
                templateKey = "";
            }
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SAVE, templateKey).log();
            (SaveMyLookCollageShareDialog.this).saveCollagePhoto(new PhotoSaveCallback() {
                public void onPhotoSaved(@NonNull Uri photoUri) {
                    onSaveSuccess(photoUri);
                }
            });
        }
    }

    private static void onSaveSuccess(Uri photoUri) {
        final String message = AppContext.get().getString(R.string.common_saved_successfully);
        postToast(message);
    }

    /**
     * Shows the home button, wired to homeClickListener through the click guard.
     */
    private void setupHomeButton() {
        if (!ActivityUtils.isAlive(getActivity()) || getView() == null) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();

        final View homeButton = getView().findViewById(R.id.collageHomeButton);
        homeButton.setOnClickListener(activity.getClickGuard().wrap(homeClickListener));
        homeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only under the brand preference. With every action enabled it shows home plus Share,
     * Get photo and Print; otherwise the done button and only the enabled actions.
     */
    private void setupBottomButtons() {
        if (!QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            return;
        }
        if (someActionsHidden) {
            setupDoneButton();
        }
        else {
            setupHomeButton();
            setLeftButton(R.string.common_Share, shareClickListener);
            setMiddleButton(R.string.get_photo, getPhotoClickListener);
            setRightButton(R.string.common_Print, printClickListener);
        }
    }


    /**
     * The enabled actions are placed from the right. For example, share on, QR off and print on
     * gives Share in the middle and Print on the right. With none enabled, the right button is
     * hidden. The left button is never set here.
     */
    private void setupDoneButton() {
        if (!ActivityUtils.isAlive(getActivity()) || getView() == null) {
            return;
        }
        final BaseFragmentActivity activity = (BaseFragmentActivity) getActivity();
        final View doneButton = getView().findViewById(R.id.collageDoneBtn);

        doneButton.setOnClickListener(activity.getClickGuard().wrap(doneClickListener));
        doneButton.setVisibility(View.VISIBLE);

        // Place the enabled actions, filling from the right
        if (consultationOutput) {
            if (consultationInput) {
                setMiddleButton(R.string.common_Share, shareClickListener);
                setRightButton(R.string.get_photo, getPhotoClickListener);
            }
            else if (printSupported) {
                setMiddleButton(R.string.common_Share, shareClickListener);
                setRightButton(R.string.common_Print, printClickListener);
            }
            else {
                setRightButton(R.string.common_Share, shareClickListener);
            }
        }
        else if (consultationInput) {
            if (printSupported) {
                setMiddleButton(R.string.get_photo, getPhotoClickListener);
                setRightButton(R.string.common_Print, printClickListener);
            }
            else {
                setRightButton(R.string.get_photo, getPhotoClickListener);
            }
        }
        else if (printSupported) {
            setRightButton(R.string.common_Print, printClickListener);
        }
        else {
            rightButtonView.setVisibility(View.GONE);
        }
    }


    final private View.OnClickListener printClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onPrintClicked(v);
        }
    };

    final private View.OnClickListener getPhotoClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onQrCodeClicked(v);
        }
    };

    /**
     * Logs PRINT and prints the current page's bitmap in monochrome straight from the adapter,
     * without exporting it. An invalid bitmap gives an error toast.
     */
    private void onPrintClicked(View v) {
        String templateKey;
        if (collageAdapter.getCount() > 0) {
            templateKey = collageAdapter.getItem(collageViewPager.getCurrentItem()).key;
        }
        else {
            templateKey = "";
        }
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.PRINT, templateKey).log();

        PrintHelper printHelper = new PrintHelper(getActivity());
        printHelper.setColorMode(PrintHelper.COLOR_MODE_MONOCHROME);

        Bitmap bitmap = collageAdapter.getBitmap(collageViewPager.getCurrentItem());
        if (BitmapDrawableUtils.isValid(bitmap)) {
            printHelper.printBitmap("Makeup Camera  Collage", bitmap);
        }
        else {
            final String message = AppContext.get().getString(R.string.more_error);
            postToast(message);
        }

    }

    /**
     * Logs GET_QR_CODE, saves the collage and opens the QR code page with the saved Uri.
     */
    private void onQrCodeClicked(View v) {
        String templateKey;
        if (collageAdapter.getCount() > 0) {
            templateKey = collageAdapter.getItem(collageViewPager.getCurrentItem()).key;
        }
        else {
            templateKey = "";
        }
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.GET_QR_CODE, templateKey).log();

        saveCollagePhoto(new PhotoSaveCallback() {
            public void onPhotoSaved(@NonNull final Uri uri) {
                launchQrCodeActivity(uri);
            }
        });

    }

    /**
     * A host that implements Marker gets the landscape QR code activity. The source tag is written
     * into the intent before it starts.
     */
    private void launchQrCodeActivity(@NonNull final Uri photoUri) {
        if (!ActivityUtils.isAlive(getActivity())) {
            return;
        }

        Intent intent = new Intent(getActivity(),
                getActivity() instanceof Marker ? LandscapePhotoQRCodeActivity.class : PhotoQRCodeActivity.class
        ).putExtra("KEY_IMAGE_URI", photoUri);

        YMKPhoto_QrcodeEvent.Source.B_A_CARD.writeToIntent(intent);
        getActivity().startActivity(intent);
    }



    /**
     * Each key is also the boolean argument name that parseMode checks.
     */
    public enum Mode {
        NORMAL("Normal"),
        BRAND_CAMPAIGN("Brand_Campaign"),
        BC_CONTEST("BC_Contest"),
        ;

        final private String key;

        Mode(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /**
         * Both brand campaign and contest count as campaign modes.
         */
        public static boolean isCampaignMode(Mode mode) {
            return mode == Mode.BRAND_CAMPAIGN || mode == Mode.BC_CONTEST;
        }
    }


    /**
     * Called at once when the page was already exported, and on the UI thread after a fresh
     * export. A failed export never calls it.
     */
    interface PhotoSaveCallback {
        void onPhotoSaved(@NonNull final Uri photoUri);
    }

}
