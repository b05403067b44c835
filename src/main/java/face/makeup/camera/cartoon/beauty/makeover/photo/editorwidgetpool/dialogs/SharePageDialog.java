/*
 * Shows the result page after a photo has been saved. It displays the edited image, a before/after
 * collage, and cards for other apps, contests, cloud backup, a QR code and a native ad, plus
 * buttons to go home, open the camera or library, share, or continue editing. The host calls the
 * setters, such as setUseSessionImages, setWaiting, setFileId and setGuid, around showing the
 * page. onActivityCreated then binds views and wraps most listeners in the activity's click guard
 * and a lifecycle gate. onResume refreshes card state and sends impression events. The showPending
 * flag and the static ShareActionProvider.lookBuilder are shared between lifecycle callbacks and
 * child dialogs.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.controller.activity.MainActivity;
import com.cyberlink.beautycircle.controller.clflurry.BC_CreatePost_From_UsageEvent;
import com.cyberlink.beautycircle.controller.clflurry.TutorialTracker;
import com.cyberlink.beautycircle.model.Contest;
import com.cyberlink.beautycircle.service.CloudAlbumService;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.android.PackageUtils;
import com.pf.common.futures.FileDownloadCallback;
import com.pf.common.futures.FutureHelper;
import com.pf.common.helper.ViewHelper;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.BitmapDrawableUtils;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.utility.BitmapChecker;
import com.pf.makeupcam.utility.CameraSupport;
import com.perfectcorp.analytics.QuickAnalyzeManager;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseDialogFragment;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.MediaData;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.CrossType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKPhoto_QrcodeEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKRatingCardEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKResultPageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSavingPageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKShareToEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ImageEntity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.ShareActionProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.BeautifierEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.BeautifierEditState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.EditCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.ConfigRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.requests.RequestBuilderHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.ContestListResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.BrandCampaignPreference;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.setting.StoreProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ResultPageBCActionUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ViewHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.ContestShareUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.event.EventUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.CloudAlbumRecentPhotoHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ExternalLinkLauncher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ViewAnimationUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ad.AdHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.brandcampaign.ShareUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LibraryPickerActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LookSharingActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.PhotoQRCodeActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.GalleryHorizontalViewer;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import w.HorizontalScrollView;
import w.LoadingCircleView;
import w.ScrollView;
import w.dialogs.AlertDialog;

public class SharePageDialog extends BaseDialogFragment
{
    private static final String TAG = "SharePageDialog";

    /**
     * Generated once when the class loads and shared by every instance; openLibrary passes it to
     * StatusManager.setSessionImage together with a null image.
     */
    public static final UUID sessionId = UUID.randomUUID();

    private View rootView;
    private TextView savedToText;
    private View homeBtn;
    private View continueEditingBtn;

    private ImageView tipImage;
    private View detailsIcon;

    private View ycpCard;
    private View ycnCard;
    private View bcCard;

    private ImageView ycpIcon;
    private TextView ycpTitle;
    private TextView ycpDescription;
    private View ycpEditBtn;
    private TextView ycpFreeBtnText;
    private TextView ycpEditBtnText;
    private GalleryHorizontalViewer ycpGallery;
    private final GalleryCallback galleryCallback = new GalleryCallback();

    private ImageView ycnIcon;
    private TextView ycnTitle;
    private TextView ycnDescription;
    private HorizontalScrollView ycnHandsGallery;
    private View ycnEditBtn;
    private TextView ycnFreeBtnText;
    private TextView ycnEditBtnText;

    private View captureBtn;
    private View libraryBtn;

    private View cloudAlbumCard;
    private TextView enableBackupBtn;

    private View beforeAfterCard;
    private View beforeAfterBtn;

    private View contestCard;
    private ImageView contestImage;

    /**
     * Package-private; shown while the saved file is not yet known and hidden again by
     * showMessageAndEnable.
     */
    View waitingCursor;
    View messageContainer;

    /**
     * Zero means the saved file has not been reported yet. getSharedFileUri maps it to an image id
     * through the setting store, and the action buttons stay unclickable while it is zero.
     */
    private long fileId;

    /**
     * Set only at the end of onActivityCreated, so setFileId can tell whether the views it touches
     * exist yet.
     */
    private boolean viewReady;
    private boolean buttonsEnabled;
    /**
     * Set by setWaiting before the view exists; onActivityCreated reads it to show the spinner,
     * and showMessageAndEnable clears it.
     */
    private boolean waiting;
    /**
     * True: the camera button only dismisses this page and the detail dialog is not registered
     * with the host. False: the camera button starts CameraActivity and finishes the host, and the
     * host must be an EditViewActivity.
     */
    private boolean dismissOnCamera;
    /**
     * Read once by setupBeforeAfter inside onActivityCreated, so setUseSessionImages has to be
     * called before the fragment's activity is created to have any effect.
     */
    private boolean useSessionImages;
    /**
     * Filled from the IS_SHOW_SAHRE_BC_CARD argument in setupContestCard. It decides bcCard
     * visibility every time setContestCardVisible runs and whether onResume sends the SHARE_TO_BC
     * impression.
     */
    private boolean showBcCard;

    private AdController adController;

    /**
     * One-shot handler. onResume closes it 300 ms later and then drops the reference, so it runs
     * at most once per instance.
     */
    private ViewHandler closeCallback;

    /**
     * Passed as the second argument of the SHOW event. It is set before this page or a child
     * dialog appears and cleared right after the SHOW event is sent.
     */
    private boolean showPending;

    private ClickGuard clickGuard;
    /**
     * Passes only while both the host activity and this fragment pass their ActivityGuard checks;
     * most button listeners are wrapped with it.
     */
    private ActivityUtils.Checker lifecycleGate;

    /**
     * Starts empty until setGuid is called; passed to the detail dialog and to the look-sharing
     * intent.
     */
    private String guid = "";
    private String lookType = PanelDataCenter.LookType.NONE.getName();

    /**
     * Starts as an already-disposed handle, so the dispose call in onDestroyView does nothing
     * unless setupContestCard has replaced it with a live subscription.
     */
    private Disposable contestRequest = Disposables.disposed();

    /**
     * Releases the edit cache entry of whatever image StatusManager currently marks as current.
     * Callers run it before leaving the edit flow.
     */
    private static void discardEditTask()
    {
        EditCache.getInstance().release(StatusManager.getInstance().getCurrentImageId());
    }

    /**
     * Sends the LEAVE event. It is paired with the SHOW event that onResume or a child dialog's
     * dismiss listener sends when the page is visible again.
     */
    static void leaveAndTrack()
    {
        new YMKResultPageEvent(YMKResultPageEvent.Operation.LEAVE, false).send();
    }

    @Override
    public void dismiss()
    {
        // super.dismiss runs first; the static look builder that setGuid filled is then cleared so
        // it does not outlive this page.
        super.dismiss();
        ShareActionProvider.lookBuilder = null;
    }

    /**
     * Shows a child dialog only while both activity and fragment pass their guards. Any fragment
     * already under the same tag is removed in the same transaction, so repeated calls replace the
     * dialog instead of stacking copies. Nothing is committed if the fragment manager is destroyed
     * or has saved its state, because showing after onSaveInstanceState would throw.
     * addToBackStack lets the back key pop the child dialog.
     */
    private void showDialog(BaseDialogFragment dialog, String tag)
    {
        if (ActivityGuard
                .all(ActivityGuard.of(getActivity()), ActivityGuard.of(this))
                .pass()) {
            final FragmentManager fragmentManager = getFragmentManager();
            if (fragmentManager != null) {
                if (fragmentManager.isDestroyed()) {
                    return;
                }

                final FragmentTransaction transaction = fragmentManager.beginTransaction();

                final Fragment f = fragmentManager.findFragmentByTag(tag);
                if (f != null) {
                    transaction.remove(f);
                }

                // This check comes after beginTransaction and the remove, so on early return the
                // pending remove is dropped with the uncommitted transaction.
                if (fragmentManager.isStateSaved()) {
                    return;
                }

                transaction.addToBackStack(null);
                dialog.show(transaction, tag);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        // Only the window animation style is changed; everything else comes from the base dialog.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().getAttributes().windowAnimations = R.style.SharePageDialogAnimation;
        }
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated root is kept in rootView; every later findViewById in this class goes
        // through it.
        rootView = inflater.inflate(R.layout.share_page_dialog, container);
        return rootView;
    }

    /**
     * Returns the horizontal translation of the image matrix, which is how far the drawn bitmap
     * starts from the view's left edge. Example: a matrix translating by 37.8 px yields 37,
     * because the cast truncates.
     */
    private static int getImageOffsetX(ImageView imageView)
    {
        final float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        return (int) values[Matrix.MTRANS_X];
    }

    /**
     * Same as getImageOffsetX but reads the vertical translation (MTRANS_Y) of the image matrix.
     */
    private static int getImageOffsetY(ImageView imageView)
    {
        final float[] values = new float[9];
        imageView.getImageMatrix().getValues(values);
        return (int) values[Matrix.MTRANS_Y];
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Resets the result page's shown flag each time the view is built.
        YMKResultPageEvent.setShownFlag(false);
        // The cast requires the host to be a BaseFragmentActivity; any other host throws
        // ClassCastException here.
        final BaseFragmentActivity activity = ViewHelper.checkNotNull((BaseFragmentActivity) getActivity());
        clickGuard = activity.getClickGuard();

        {
            final ActivityUtils.Checker activityGate = ActivityGuard.of(getActivity());
            final ActivityUtils.Checker dialogGate = ActivityGuard.of(this);
            lifecycleGate = ActivityGuard.all(activityGate, dialogGate);
        }

        tipImage = (ImageView) rootView.findViewById(R.id.sharePageTipImage);
        detailsIcon = rootView.findViewById(R.id.iconDetails);

        // The image matrix is only final after layout, so the details icon is positioned in the
        // first pre-draw pass. The listener removes itself so this runs once. The right and bottom
        // margins become the bitmap's left and top insets plus 12 px, which puts the icon inside
        // the drawn image's corner when the bitmap is centred. Example: insets 40 and 0 give
        // margins 52 and 12.
        tipImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                tipImage.getViewTreeObserver().removeOnPreDrawListener(this);

                Log.d(TAG, "imageView.getImageMatrix(): "+tipImage.getImageMatrix());

                final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) detailsIcon.getLayoutParams();
                layoutParams.setMargins(layoutParams.leftMargin, layoutParams.topMargin,
                        getImageOffsetX(tipImage) + 12,
                        getImageOffsetY(tipImage) + 12);
                detailsIcon.setLayoutParams(layoutParams);
                detailsIcon.setVisibility(View.VISIBLE);
                // Returning true lets this frame draw normally; the icon simply becomes visible
                // with its new margins.
                return true;
            }
        });

        // R.id.continueEditing dismisses the page through continueEditingClick. That is a
        // different view from R.id.sharePageContinueEditing, which starts sharing further down.
        rootView.findViewById(R.id.continueEditing).setOnClickListener(ActivityGuard.wrap(ActivityGuard.of(activity),
            activity.getClickGuard().wrap(continueEditingClick)));

        // A stored account token opens the main page on the ME tab; without one, the sign-in
        // screen opens instead.
        rootView.findViewById(R.id.cloudAlbumBtn).setOnClickListener(ActivityGuard.wrap(ActivityGuard.of(activity),
            activity.getClickGuard().wrap(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    if (AccountManager.getAccountToken() != null) {
                        Intents.showMainPage(activity, MainActivity.TabPage.ME);
                    } else {
                        ActivityNavigator.openSignIn(activity);
                    }
                }
            })
        ));

        tipImage.setOnClickListener(activity.getClickGuard().wrap(detailPhotoClick));

        final long imageId = StatusManager.getInstance().getCurrentImageId();
        // The preview shows the live buffer of the image StatusManager marks as current, converted
        // to a Bitmap.
        final Bitmap liveBitmap = EventUnit.extractLiveBitmap(
                StatusManager.getInstance().getImageState(imageId).getBufferSet().getLiveBuffer());
        tipImage.setImageBitmap(liveBitmap);

        // Must run before any await of the view; it reads useSessionImages, so that setter has to
        // be called earlier.
        setupBeforeAfter();

        // INVISIBLE rather than GONE keeps the hidden button's space, so the visible one stays in
        // place. Camera or capture mode keeps the capture button; otherwise the library button
        // stays.
        if (!(StatusManager.getInstance().isCameraMode() || StatusManager.getInstance().isCaptureMode())) {
            rootView.findViewById(R.id.sharePageCaptureBtn).setVisibility(View.INVISIBLE);
        } else {
            rootView.findViewById(R.id.sharePageLibraryBtn).setVisibility(View.INVISIBLE);
        }

        // Consumes every touch on the root so it does not reach whatever lies behind the dialog
        // content.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        homeBtn = rootView.findViewById(R.id.sharePageHomeButton);
        savedToText = (TextView)rootView.findViewById(R.id.savedToTextView);
        homeBtn.setOnClickListener(clickGuard.wrap(ActivityGuard.wrap(lifecycleGate, (View.OnClickListener) (in) -> {
            goHome(activity, in);
        })));

        captureBtn = rootView.findViewById(R.id.sharePageCaptureBtn);
        libraryBtn = rootView.findViewById(R.id.sharePageLibraryBtn);

        ycpCard = rootView.findViewById(R.id.sharePageCardYCP);
        ycpIcon = (ImageView) rootView.findViewById(R.id.sharePageYCPIcon);
        ycpTitle = (TextView) rootView.findViewById(R.id.sharePageYCPTitle);
        ycpDescription = (TextView) rootView.findViewById(R.id.sharePageYCPDescription);
        ycpEditBtn = rootView.findViewById(R.id.sharePageYCPEditBtn);
        ycpFreeBtnText = (TextView) rootView.findViewById(R.id.sharePageYCPFreeBtnText);
        ycpEditBtnText = (TextView) rootView.findViewById(R.id.sharePageYCPEditBtnText);
        ycpGallery = (GalleryHorizontalViewer) rootView.findViewById(R.id.sharePageYCPGalleryViewer);

        ycnCard = rootView.findViewById(R.id.sharePageCardYCN);
        ycnTitle = (TextView) rootView.findViewById(R.id.sharePageYCNTitle);
        ycnDescription = (TextView) rootView.findViewById(R.id.sharePageYCNDescription);
        ycnEditBtn = rootView.findViewById(R.id.sharePageYCNEditBtn);
        ycnFreeBtnText = (TextView) rootView.findViewById(R.id.sharePageYCNFreeBtnText);
        ycnEditBtnText = (TextView) rootView.findViewById(R.id.sharePageYCNEditBtnText);
        ycnIcon = (ImageView) rootView.findViewById(R.id.sharePageYCNIcon);
        ycnHandsGallery = (HorizontalScrollView) rootView.findViewById(R.id.sharePageYCNHandsGallery);
        // getView() here returns the view from onCreateView. The QrCodeCard constructor already
        // starts loading when the card is enabled, so getSharedFileUri can run at this point.
        qrCodeCard = new QrCodeCard(getView());

        beforeAfterCard = rootView.findViewById(R.id.sharePageCardBeforeAfter);
        // Stays invisible until showBeforeAfter receives two valid bitmaps.
        beforeAfterCard.setVisibility(View.INVISIBLE);
        beforeAfterBtn = rootView.findViewById(R.id.sharePageBeforeAfterBtn);
        continueEditingBtn = rootView.findViewById(R.id.sharePageContinueEditing);

        adContainer = (RelativeLayout)rootView.findViewById(R.id.photo_result_page_native_ad_container);

        setupContestCard();
        setupCloudAlbumCard();

        // Makes the first SHOW event sent by onResume carry the pending flag.
        showPending = true;

        captureBtn.setOnClickListener(clickGuard.wrap(ActivityGuard.wrap(lifecycleGate, (View.OnClickListener) (in) -> {
            openCamera(activity, in);
        })));

        libraryBtn.setOnClickListener(clickGuard.wrap(ActivityGuard.wrap(lifecycleGate, (View.OnClickListener) (in) -> {
            openLibrary(activity, in);
        })));

        ycpCard.setOnClickListener(clickGuard.wrap(ActivityGuard.wrap(lifecycleGate, ycpClick)));
        ycpEditBtn.setOnClickListener(clickGuard.wrap(ActivityGuard.wrap(lifecycleGate, ycpClick)));
        ycnCard.setOnClickListener(clickGuard.wrap(ActivityGuard.wrap(lifecycleGate, ycnClick)));
        ycnEditBtn.setOnClickListener(clickGuard.wrap(ActivityGuard.wrap(lifecycleGate, ycnClick)));
        beforeAfterCard.setOnClickListener(clickGuard.wrap(ActivityGuard.wrap(lifecycleGate, beforeAfterClick)));
        beforeAfterBtn.setOnClickListener(clickGuard.wrap(ActivityGuard.wrap(lifecycleGate, beforeAfterClick)));
        continueEditingBtn.setOnClickListener(clickGuard.wrap(ActivityGuard.wrap(lifecycleGate, (View.OnClickListener) (in) -> {
            share(in);
        })));

        // The camera_navigator_saved_to string must contain a format placeholder; the album word
        // is appended after it.
        String title = String.format(getResources().getString(R.string.camera_navigator_saved_to), "Makeup Camera ");
        title += " " + getResources().getString(R.string.common_Album);
        savedToText.setText(title);

        waitingCursor = rootView.findViewById(R.id.sharePageWaitingCursor);
        messageContainer = rootView.findViewById(R.id.sharePageMessageContainer);
        messageContainer.setVisibility(View.INVISIBLE);

        // Restores the button state chosen before the views existed. With fileId still zero, all
        // four stay unclickable until setFileId runs.
        ycpEditBtn.setClickable(buttonsEnabled);
        ycnEditBtn.setClickable(buttonsEnabled);
        beforeAfterBtn.setClickable(buttonsEnabled);
        continueEditingBtn.setClickable(buttonsEnabled);

        if (waiting) {
            waitingCursor.setVisibility(View.VISIBLE);
        }
        if (!buttonsEnabled) {
            messageContainer.setVisibility(View.INVISIBLE);
        }

        // setFileId may have been called before the view existed. In that case the message and
        // buttons are enabled now; otherwise setFileId does it once viewReady is true.
        if (fileId != 0) {
            showMessageAndEnable();
        }

        viewReady = true;

        ViewAnimationUtils.startResAnimation(getView(), R.anim.slide_in_right_fast);
        setupNativeAd();
        hideYcpCardsIfNeeded();

        // The rating counter grows by one per page creation when StoreProvider.CURRENT.isChina()
        // is false, the build is not special, and rating is enabled. showRatingIfNeeded in the
        // following onResume compares it with the threshold. Example: threshold 3 and counter 2
        // become 3, and the dialog shows on this resume.
        if (!StoreProvider.CURRENT.isChina() && !PackageUtils.isSpecialBuild()) {
            if (PreferenceHelper.isRatingEnabled()) {
                PreferenceHelper.setRatingCounter(PreferenceHelper.getRatingCounter() + 1);
            }
        }
    }

    /**
     * Records HOME, releases the edit cache and ends any consultation session before navigating.
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing launcher instance instead of
     * stacking a new one. The transition override must follow startActivity to apply to it.
     */
    private static void goHome(BaseFragmentActivity in, View v) {
        new YMKResultPageEvent(YMKResultPageEvent.Operation.HOME, false).send();
        discardEditTask();
        ConsultationModeUnit.exitSession();
        in.startActivity(new Intent(in, LauncherActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        in.overridePendingTransition(R.anim.slide_in_top, R.anim.slide_out_bottom);
        Globals.onReturnHome();
    }

    private void openCamera(BaseFragmentActivity in, View v) {
        new YMKResultPageEvent(YMKResultPageEvent.Operation.CAMERA, false).send();
        YMKLiveCamEvent.setSource(YMKLiveCamEvent.Source.RESULT_PAGE_CAM);

        // The result page source depends on whether the host's intent is a hair-cam intent; it is
        // recorded before the edit cache is released.
        if (CameraCtrl.isHairCamIntent(in.getIntent())) {
            YMKResultPageEvent.setSource(YMKResultPageEvent.Source.HAIR_CAM);
        }else {
            YMKResultPageEvent.setSource(YMKResultPageEvent.Source.LIVE_CAM);
        }
        discardEditTask();
        // On an unsupported device only a toast is shown, but the edit cache has already been
        // released above.
        if (CameraSupport.isSupported()) {
            if (dismissOnCamera) {
                dismiss();
            } else {
                startActivity(
                        new Intent(getActivity().getApplicationContext(),
                                CameraActivity.class));
                getActivity().finish();
            }
        } else {
            ToastUtils.showRes(R.string.Message_Dialog_Unsupport_Device);
        }
    }

    /**
     * Records the CAMERA operation, resets the current image id to -1 and clears the session
     * image. It then opens the library picker in the editView state and finishes the host.
     */
    private static void openLibrary(BaseFragmentActivity in, View v) {
        YMKSavingPageEvent.setSource(YMKSavingPageEvent.Source.RESULT_PAGE_LIB);
        new YMKResultPageEvent(YMKResultPageEvent.Operation.CAMERA, false).send();

        StatusManager.getInstance().setCurrentImageId(-1L);
        StatusManager.getInstance().setSessionImage(null, sessionId);
        LibraryPickerActivity.State state = new LibraryPickerActivity.State("editView");

        ConsultationModeUnit.exitSession();
        in.startActivity(ActivityNavigator.createLibraryPickerIntent(in, null, state));
        in.finish();
    }

    private void share(View v) {
        // The button stays disabled until the share dialog is dismissed or one of the early
        // returns below re-enables it, which blocks duplicate share dialogs.
        v.setEnabled(false);
        showPending = true;
        leaveAndTrack();
        YMKShareToEvent.setSource(YMKShareToEvent.Source.RESULT_PAGE);
        new YMKResultPageEvent(YMKResultPageEvent.Operation.SHARE, false).send();
        Uri uri = getSharedFileUri();
        // getSharedFileUri has already shown a not-found toast; only the button is restored.
        if (uri == null) {
            v.setEnabled(true);
            return;
        }

        Globals.getInstance().setLastSharedFileId(fileId);
        // In brand quick-launch mode a non-empty email subject adds EMAIL_SUBJECT and
        // EMAIL_CONTENT query parameters to the file URI. With exactly one configured share type,
        // the file goes straight to that target and the share dialog is skipped. With zero or
        // several types, the dialog below is used.
        if(QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            if (!TextUtils.isEmpty(ConsultationModeUnit.getSetting().getEmailSubject())) {
                uri = uri.buildUpon()
                        .appendQueryParameter("EMAIL_SUBJECT", ConsultationModeUnit.getSetting().getEmailSubject())
                        .appendQueryParameter("EMAIL_CONTENT", ConsultationModeUnit.getSetting().getEmailContent())
                        .build();
            }
            if(ConsultationModeUnit.getSetting().getShareTypes().size()==1) {
                ShareActionProvider.ShareActionType shareActionType = ConsultationModeUnit.getSetting().getShareTypes().get(0);
                ShareUtils.ShareParams params = new ShareUtils.ShareParams.Builder()
                        .setSubject(ConsultationModeUnit.getSetting().getEmailSubject())
                        .setText(ConsultationModeUnit.getSetting().getEmailContent())
                        .setUri(uri)
                        .setTarget(ShareUtils.targetOf(shareActionType))
                        .build();
                ShareUtils.share(getActivity(),params);
                v.setEnabled(true);
                return;
            }
        }

        // When this fragment has arguments, that same Bundle receives the share keys and is handed
        // to the child dialog; otherwise a fresh Bundle is used.
        Bundle arg = getArguments();
        if (arg == null) {
            arg = new Bundle();
        }
        arg.putString("BUNDLE_KEY_TITLE",
                ShareDialogFragment.Title.Default.TEXT);

        arg.putString("BUNDLE_KEY_MESSAGE", null);
        arg.putParcelable("BUNDLE_KEY_URI", uri);

        final ShareDialogFragment shareDialog = new ShareDialogFragment();
        shareDialog.setArguments(arg);

        // Mirrors the return to this page: it sends SHOW with the flag set above, restarts the
        // page timer, clears the flag and re-enables the share button.
        shareDialog.setDismissListener((dialog) ->
        {
            new YMKResultPageEvent(YMKResultPageEvent.Operation.SHOW, showPending).send();
            YMKResultPageEvent.startTime = System.nanoTime();
            showPending = false;
            v.setEnabled(true);
        });
        showDialog(shareDialog, "ShareDialog");

        // The dialog is already showing while the config request runs. A true result refreshes the
        // dialog's targets; an error clears the cached config through PreferenceHelper.
        ConfigRequests.updateConfig().subscribe((shared) -> { if (shared) { shareDialog.refresh(); } }, (err)->{
            err.printStackTrace();
            PreferenceHelper.setConfigCache("");
                });
    }

    /**
     * Opens the detail dialog over the current edit data, marked temporary and tagged with guid.
     * Brand quick-launch mode swaps sharing for camera and home actions. The dialog is registered
     * with the host only when dismissOnCamera is false, and that branch requires the host to be an
     * EditViewActivity.
     */
    private final View.OnClickListener detailPhotoClick = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            if(!ActivityUtils.isAlive(getActivity())) {
                return;
            }
            new YMKResultPageEvent(YMKResultPageEvent.Operation.DETAIL_PHOTO, false).send();
            DataEditCenter iEditor = new DataEditCenter(EditorFacade.getEditData());
            iEditor.setGuid(guid);
            iEditor.setTemporary(true);
            final boolean isQuickLaunch = QuickLaunchPreferenceHelper.BrandPreference.isEnabled();
            final Dialog detailDialog = new DetailDialog.Builder(getActivity(), iEditor)
                    .setShareEnabled(!isQuickLaunch)
                    .setTutorialEnabled(true)
                    .setMakeupCamEnabled(isQuickLaunch)
                    .setHomeEnabled(isQuickLaunch)
                    .setProductInfoShown(false)
                    .build();
            detailDialog.show();

            if (!dismissOnCamera) {
                EditViewActivity activity = (EditViewActivity) getActivity();
                activity.setDetailDialog(detailDialog);
            }
        }
    };

    /**
     * Runs after all cards are bound. Both app cards are hidden only when brand quick-launch mode
     * and the QR code setting are both on. onResume updates those cards only while they are
     * visible.
     */
    private void hideYcpCardsIfNeeded() {
        if (!QuickLaunchPreferenceHelper.BrandPreference.isEnabled())
            return;

        if (ConsultationModeUnit.getSetting().isQrCodeEnabled()) {
            ycpCard.setVisibility(View.GONE);
            ycnCard.setVisibility(View.GONE);
        }
    }

    private final View.OnClickListener ycpClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            // An installed package sends the current file to the edit share action; otherwise the
            // store page opens with the ymk and result_page parameters. A null URI in the
            // installed branch ends the click after the not-found toast.
            final boolean installed = PackageUtils.isInstalled(Globals.getInstance(), "xxxxxxxxxxxxxx");
            if (installed) {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.YCP_USE, false).send();
                final Uri uri = getSharedFileUri();
                if (uri != null) {
                    final List<Uri> uris = new ArrayList<>();
                    uris.add(uri);

                    ShareActionProvider.ShareActionType.YOU_CAM_PERFECT_EDIT.share(
                            new ShareActionProvider.ExtendedImageShareActionProvider(getActivity()),
                            uris);
                }
            } else {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.YCP_INSTALL, false).send();
                ExternalLinkLauncher.openStore(getActivity(),
                        "xxxxxxxxxxxxxx",
                        "ymk",
                        "result_page");
            }
        }
    };
    /**
     * Method reference, so the listener is ready before onActivityCreated wraps it.
     */
    private final View.OnClickListener ycnClick = this::onYcnClick;
    /**
     * An installed package is opened through a deep link carrying CrossType.YMK_RESULT_PAGE's
     * name; otherwise the store page opens with the same parameters as the ycp card.
     */
    private void onYcnClick(View view) {
        final boolean installed = PackageUtils.isInstalled(Globals.getInstance(), "xxxxxxxxxxxxxx");
        if (installed) {
            new YMKResultPageEvent(YMKResultPageEvent.Operation.YCN_USE, false).send();
            Intents.openDeepLink(
                    getActivity(),
                    Uri.parse("ycn://launcher?CrossType="+CrossType.YMK_RESULT_PAGE.getName()));
        } else {
            new YMKResultPageEvent(YMKResultPageEvent.Operation.YCN_INSTALL, false).send();
            ExternalLinkLauncher.openStore(getActivity(),
                    "xxxxxxxxxxxxxx",
                    "ymk",
                    "result_page");
        }
    }

    private final View.OnClickListener beforeAfterClick = new View.OnClickListener()
    {
        @Override
        public void onClick(final View view)
        {
            // Same pattern as share: the view stays disabled and showPending stays set until the
            // collage dialog's dismiss listener runs.
            view.setEnabled(false);
            showPending =true;
            leaveAndTrack();
            new YMKResultPageEvent(YMKResultPageEvent.Operation.B_A_CARD, false).send();
            final SaveMyLookCollageShareDialog dialog = new SaveMyLookCollageShareDialog();
            final Bundle bundle = new Bundle();
            bundle.putBoolean("SHOW_SAVE_BUTTON", true);
            // The stored look type name is turned back into a LookType. initialize is called after
            // the arguments are set and before the dialog is shown.
            dialog.setLookType(PanelDataCenter.LookType.fromName(lookType));
            dialog.setArguments(bundle);
            dialog.initialize();
            dialog.setDismissListener(
                    (d) -> {
                        onShareDismiss(view, d);
                    });
            showDialog(dialog, "SaveMyLookCollageShareDialog");


        }

        // Sends SHOW with the pending flag, restarts the page timer, clears the flag and
        // re-enables the clicked view.
        private void onShareDismiss(View view, DialogInterface dialog) {
            new YMKResultPageEvent(YMKResultPageEvent.Operation.SHOW, showPending).send();
            YMKResultPageEvent.startTime = System.nanoTime();
            showPending = false;
            view.setEnabled(true);
        }
    };

    /**
     * Creates the ad controller only when ads are enabled and the fragment is attached.
     * AdController.create may return null, and then no ad calls happen in onResume, onPause or
     * onDestroyView.
     */
    private void setupNativeAd()
    {
        if (!AdController.isEnabled())
            return;

        final FragmentActivity activity = getActivity();
        if (activity != null) {
            adController = AdController.create(activity);
            if (adController != null) {
                adController.setContainer(adContainer,
                        R.id.native_ad_media_container);
                // The holder keeps only a weak reference to this dialog, so the ad controller does
                // not keep the fragment reachable.
                adController.setHolder(new AdListener2(this));
            }
        }
    }

    /**
     * Created on the first onResume outside brand quick-launch mode and refreshed on later ones.
     */
    ResultPageBCActionUnit bcActionUnit;

    private RelativeLayout adContainer;

    private void setupBcActionUnit() {
        final FragmentActivity activity = getActivity();
        // Binds the unit's cards inside this dialog's view and scroll view; the null first
        // argument is passed as it stands.
        bcActionUnit = new ResultPageBCActionUnit(null,this);
        bcActionUnit.initCards(
                activity,
                getView(),
                (ScrollView)rootView.findViewById(R.id.sharePageScrollView),
                true);
    }

    /**
     * In brand quick-launch mode, or when cloud backup is already on, the card keeps the
     * visibility from the layout and gets no listener. Otherwise recent cloud photos load, the
     * backup button is wired, and the card is shown. onResume sends its impression only when the
     * card is visible.
     */
    private void setupCloudAlbumCard() {
        cloudAlbumCard = rootView.findViewById(R.id.sharePageCardCloudAlbum);
        enableBackupBtn = (TextView) cloudAlbumCard.findViewById(R.id.enableBackupBtn);
        if(QuickLaunchPreferenceHelper.BrandPreference.isEnabled() || CloudAlbumService.isBackupEnabled()) {
            return;
        }

        loadCloudAlbumPhotos();
        View.OnClickListener onBackupActionListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.CLOUD_ALBUM, false).send();
                TutorialTracker.source = "resultpage_cloudalbum";
                // Asks for an account token with a backup prompt title. The activity is checked
                // again when the token arrives, because the request can outlast the page.
                AccountManager.requestAccountToken(getActivity(),
                        ResourceUtils.getString(R.string.bc_promote_register_title_auto_backup_to_cloud),
                        new AccountManager.AccountTokenListener()
                        {
                            @Override
                            public void onTokenReceived(String token)
                            {
                                if(!ActivityUtils.checker(getActivity()).pass()) {
                                    return;
                                }

                                QuickAnalyzeManager.logEvent("ymk_resultpage_backup", null);
                                Intents.launchMainPage(getActivity(), MainActivity.TabPage.ME);
                            }

                            @Override
                            public void onError()
                            {
                                ToastUtils.showText("Get AccountToken Fail");
                            }

                            @Override
                            public void onCancel()
                            {
                                ToastUtils.showText("Get AccountToken Cancel");
                            }
                        });
            }
        };
        enableBackupBtn.setOnClickListener(onBackupActionListener);
        cloudAlbumCard.setVisibility(View.VISIBLE);
    }

    private void loadCloudAlbumPhotos() {
        final LinearLayout photoListLayout = (LinearLayout) cloudAlbumCard.findViewById(R.id.photoList);
        final CloudAlbumRecentPhotoHelper cloudAlbumRecentPhotoHelper = new CloudAlbumRecentPhotoHelper();
        cloudAlbumRecentPhotoHelper.show(getActivity(), photoListLayout);
    }

    /**
     * One listener serves both the BC card and the contest card. contestId stays -1 unless a
     * running contest was found for this look, and that value chooses the post source tag and is
     * passed on to LookSharingActivity.
     */
    private void setupContestCard() {
        bcCard = rootView.findViewById(R.id.sharePageCardBC);
        contestCard = rootView.findViewById(R.id.shareContestCardBC);
        View.OnClickListener onShareActionListener = new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Without a network, only an alert is shown, and only if the activity is still
                // alive.
                if(!YMKNetworkAPI.isNetworkAvailable()) {
                    if(ActivityUtils.isAlive(getActivity())) {
                        new AlertDialog.Builder(getActivity())
                                .setDefaultStyle()
                                .setMessage(R.string.network_not_available)
                                .setPositiveButton(R.string.dialog_Ok, null)
                                .show();
                    }
                    return;
                }
                if(contestId != -1) {
                    BC_CreatePost_From_UsageEvent.source = "contest";
                } else {
                    BC_CreatePost_From_UsageEvent.source = "result_page";
                }
                new YMKResultPageEvent(YMKResultPageEvent.Operation.SHARE_TO_BC, false).send();
                if(!ActivityUtils.isAlive(getActivity())) {
                    return;
                }
                Intent intent = new Intent(getActivity(), LookSharingActivity.class);
                // The new intent copies all extras of the host's intent, then adds the look and
                // contest fields, which replace any copied extras with the same keys.
                intent.putExtras(getActivity().getIntent());
                intent.putExtra("Guid", guid);
                intent.putExtra("LOOK_TYPE", lookType);
                intent.putExtra("ContestID", (long)contestId);
                intent.putExtra("ContestTitle", contestTitle);
                intent.putExtra("ContestDescription", contestDescription);
                getActivity().startActivity(intent);
            }
        };
        bcCard.setOnClickListener(onShareActionListener);
        contestCard.setOnClickListener(onShareActionListener);
        contestImage = (ImageView)rootView.findViewById(R.id.shareContestCardBCImage);
        Bundle argument = getArguments();
        showBcCard = false;
        // Without arguments the BC card stays hidden.
        if(argument != null) {
            showBcCard = argument.getBoolean("IS_SHOW_SAHRE_BC_CARD");
        }

        // This local guid comes from the current edit data and shadows the guid field; the contest
        // lookup and the loop below use only this one.
        String guid = EditorFacade.getEditData().getLookGuid();

        // The request is tied to the activity checker through RxHangUpSingle, and results are
        // delivered on the main thread because the callbacks change views. The subscription is
        // kept in contestRequest so onDestroyView can dispose it.
        contestRequest = new NetworkCache.ContestListTask(Collections.singletonList(guid), RequestBuilderHelper.ContestType.LOOK).request()
                    .compose(RxHangUpSingle.create(ActivityUtils.checker(getActivity())))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(
                    (response) -> {
                        // only the first entry of this look counts, and only while it is still running
                        ContestListResponse.ContestEntry match = null;
                        // The loop stops at the first entry whose guid matches, even if that
                        // contest has ended. Example: [other, this look ended, this look running]
                        // stops at the second entry, match stays null, and the contest card is
                        // hidden.
                        for(ContestListResponse.ContestEntry entry : response.getContests()) {
                            if(!guid.equals(entry.guid)) {
                                continue;
                            }
                            // isPast is a strict comparison, so an end time equal to the current
                            // millisecond still counts as running.
                            if(!isPast(entry.endDate)) {
                                contestId = entry.contestId;
                                match = entry;
                            }
                            break;
                        }
                        if(match == null) {
                            setContestCardVisible(false);
                            return;
                        }
                        final ContestImageRequest request = new ContestImageRequest(match);
                        // Inside this lambda, this is the enclosing dialog, so both the fragment
                        // and its activity must still pass before Glide starts.
                        if(!ActivityGuard.of(this).pass() || !ActivityUtils.isAlive(getActivity())) {
                            return;
                        }
                        Glide.with(getActivity())
                                .load(request.getUri().toString())
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e,
                                                     Object model,
                                                     Target<Drawable> target,
                                                     boolean isFirstResource) {
                                        // Returning false leaves Glide's default failure handling
                                        // in place after hiding the card.
                                        setContestCardVisible(false);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(final Drawable resource,
                                                     final Object model,
                                                     final Target<Drawable> target,
                                                     final DataSource dataSource,
                                                     boolean isFirstResource) {
                                        // The card becomes visible only after the image has loaded
                                        // and the contest info call succeeds. A missing result
                                        // keeps the default empty title and description. Returning
                                        // false lets Glide still put the drawable into
                                        // contestImage.
                                        ContestShareUnit.fetchContestInfo(SharePageDialog.this, contestId, new FileDownloadCallback<Contest.ContestInfoResult>() {
                                            @Override
                                            public void onSuccess(Contest.ContestInfoResult result) {
                                                if (result != null && result.result != null) {
                                                    contestTitle = result.result.titleForPost;
                                                    contestDescription = result.result.descriptionForPost;
                                                }
                                                setContestCardVisible(true);
                                            }
                                        });
                                        return false;
                                    }
                                })
                                .into(contestImage);
                    },
                    (err)->{
                        // A failed contest list request hides the contest card; bcCard still
                        // follows showBcCard.
                        setContestCardVisible(false);
                    }
            );
    }

    /**
     * Compares a wall-clock time in milliseconds since the epoch with the current time; true only
     * once that moment has passed.
     */
    private static boolean isPast(long millis) {
        return System.currentTimeMillis() > millis;
    }

    /**
     * BC card visibility always follows showBcCard whatever is passed in. Until one of the contest
     * callbacks calls this, both cards keep their layout visibility.
     */
    private void setContestCardVisible(boolean enabled) {
        contestCard.setVisibility(enabled?View.VISIBLE:View.GONE);
        bcCard.setVisibility(showBcCard?View.VISIBLE:View.GONE);
    }

    /**
     * -1 means no running contest matched this look; it is widened to long when put into the
     * look-sharing intent.
     */
    private int contestId = -1;
    private String contestTitle = "";
    private String contestDescription = "";

    public void setCloseCallback(ViewHandler closeCallback)
    {
        this.closeCallback = closeCallback;
    }

    public Uri getSharedFileUri()
    {
        final long imageId = MediaData.getSettingStore().getImageId(fileId);
        final ImageEntity imageEntity = MediaData.getSettingStore().getImageEntity(imageId);
        if (imageEntity == null) {
            ToastUtils.show(getResources().getString(R.string.Message_Dialog_File_Not_Found));
            return null;
        }
        return Uri.parse("file://" + imageEntity.getFilePath());
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Sends LEAVE on every pause, which pairs with the SHOW sent in onResume.
        leaveAndTrack();

        if(adController != null) {
            adController.pause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // The rating check runs before SHOW is sent, so a rating dialog can appear on the same
        // resume that showed this page.
        showRatingIfNeeded();
        YMKResultPageEvent.startTime = System.nanoTime();
        // Carries showPending, which is then cleared so later resumes send SHOW without it unless
        // a child dialog sets it again.
        new YMKResultPageEvent(YMKResultPageEvent.Operation.SHOW, showPending).send();
        showPending = false;

        // BC card
        if(!QuickLaunchPreferenceHelper.BrandPreference.isEnabled()) {
            // The BC action unit is created lazily on the first resume because it needs getView();
            // later resumes only refresh it.
            if(bcActionUnit == null) {
                setupBcActionUnit();
            } else {
                bcActionUnit.refresh();
            }
        }

        // Cloud album card
        if(cloudAlbumCard.getVisibility() == View.VISIBLE) {
            new YMKResultPageEvent(YMKResultPageEvent.Operation.CLOUD_ALBUM).send();
        }

        // Share to BC card
        if(showBcCard) {
            new YMKResultPageEvent(YMKResultPageEvent.Operation.SHARE_TO_BC).send();
        }

        // Sends the QR code impression only when that card is enabled and visible.
        qrCodeCard.refresh();

        // YCP Card
        if(ycpCard.getVisibility() == View.VISIBLE) {
            // The card's content is rebuilt on every resume, because the package can be installed
            // or removed while the page is in the background.
            final boolean installed = PackageUtils.isInstalled(Globals.getInstance(), "xxxxxxxxxxxxxx");
            if (installed) {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.YCP_USE).send();
                ycpIcon.setVisibility(View.VISIBLE);
                ycpTitle.setText(R.string.share_ycp_title_installed);
                ycpTitle.setVisibility(View.VISIBLE);
                ycpGallery.setVisibility(View.GONE);
                ycpDescription.setText(R.string.share_ycp_description_installed);
                ycpFreeBtnText.setVisibility(View.GONE);
                ycpEditBtnText.setVisibility(View.VISIBLE);
            } else {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.YCP_INSTALL).send();
                ycpIcon.setVisibility(View.GONE);
                ycpGallery.setVisibility(View.VISIBLE);
                if(ycpGallery != null) {
                    ycpGallery.loadThumbnails();
                    // The gallery future completes only once, with the first count or the empty
                    // signal. On later resumes this callback is added to an already completed
                    // future and runs at once with that same result. The callback is skipped when
                    // the fragment no longer passes its guard.
                    FutureHelper.addCallback(
                            galleryCallback.getFuture(),
                            ActivityGuard.wrap(ActivityGuard.of(this), new FileDownloadCallback<Integer>() {
                                @Override
                                public void onSuccess(Integer result) {
                                    if(ycpCard != null)
                                    {
                                        ycpCard.setVisibility(View.VISIBLE);
                                        // The share_ycp_title string is formatted with the gallery
                                        // count and then parsed as HTML.
                                        ycpTitle.setText(
                                                Html.fromHtml(
                                                        String.format(
                                                                getString(R.string.share_ycp_title),
                                                                result
                                                        )
                                                )
                                        );
                                        ycpTitle.setVisibility(View.VISIBLE);
                                    }
                                }

                                @Override
                                public void onFailure(Throwable e) {
                                    // The empty signal from the gallery arrives here and hides the
                                    // whole card.
                                    if(ycpCard != null)
                                    {
                                        ycpCard.setVisibility(View.GONE);
                                    }
                                }
                            })
                    );

                    // Registered after the callback above; the future is completed through this
                    // listener when the gallery reports its count or reports that it is empty.
                    ycpGallery.setOnPrepareListener(galleryCallback);

                    ycpGallery.setOnImageClickListener(
                            clickGuard.wrap(ActivityGuard.wrap(lifecycleGate, ycpClick))
                    );
                }

                ycpDescription.setText(R.string.share_ycp_description);
                ycpFreeBtnText.setVisibility(View.VISIBLE);
                ycpEditBtnText.setVisibility(View.GONE);
            }
        }

        // YCN Card
        if(ycnCard.getVisibility() == View.VISIBLE) {
            // As with the ycp card, the installed check is repeated on every resume so the texts
            // and gallery match the current state.
            final boolean installed = PackageUtils.isInstalled(Globals.getInstance(), "xxxxxxxxxxxxxx");
            if (installed) {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.YCN_USE).send();
                ycnIcon.setVisibility(View.VISIBLE);
                ycnTitle.setText(R.string.share_ycn_title_installed);
                ycnDescription.setText(R.string.share_ycn_description_installed);
                ycnFreeBtnText.setVisibility(View.GONE);
                ycnEditBtnText.setVisibility(View.VISIBLE);
                ycnHandsGallery.setVisibility(View.GONE);
            } else {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.YCN_INSTALL).send();
                ycnIcon.setVisibility(View.GONE);
                ycnTitle.setText(Html.fromHtml(getString(R.string.share_ycn_title)));
                ycnDescription.setText(R.string.share_ycn_description);
                ycnFreeBtnText.setVisibility(View.VISIBLE);
                ycnEditBtnText.setVisibility(View.GONE);
                ycnHandsGallery.setVisibility(View.VISIBLE);
            }
        }
        // Sent on every resume, whether or not the before/after card has become visible.
        new YMKResultPageEvent(YMKResultPageEvent.Operation.B_A_CARD).send();

        if (closeCallback != null) {
            // The handler is copied to a local and the field cleared at once, so a second resume
            // cannot schedule another close. The close waits 300 ms and is skipped if the activity
            // no longer passes its guard.
            final ViewHandler handler = closeCallback;

            Globals.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(ActivityGuard.of(getActivity()).pass()) {
                        handler.close();
                    }
                }
            }, 300);
            closeCallback = null;
        }

        if (adController != null) {
            adController.resume();
            adController.show();
        }
    }

    @Override
    public void onDestroyView()
    {
        // The ad is released, the shared collage buffers are cleared, and the contest subscription
        // is disposed before the view goes away, so the contest callbacks stop touching views that
        // no longer exist.
        if(adController != null) {
            adController.destroy();
        }
        EventUnit.clearCollageBuffers();
        contestRequest.dispose();
        super.onDestroyView();
    }

    /**
     * Only sets the flag; the spinner is shown when onActivityCreated reads it, so this has to be
     * called before the view is created.
     */
    public void setWaiting()
    {
        waiting = true;
    }

    /**
     * Applies at once when the view exists; otherwise onActivityCreated applies the stored id.
     */
    public void setFileId(long fileId)
    {
        this.fileId = fileId;
        if(viewReady) {
            showMessageAndEnable();
        }
    }

    /**
     * Also publishes a static look builder for the current edit data with the EDIT_ROOM source;
     * dismiss clears it again.
     */
    public void setGuid(String guid)
    {
        this.guid = guid;
        ShareActionProvider.lookBuilder = new ShareActionProvider.ShareLookInfo.ShareLookBuilder(ShareActionProvider.ShareLookInfo.ShareSource.EDIT_ROOM)
                .setLook(EditorFacade.getEditData());
    }

    public void setLookType(String lookType)
    {
        this.lookType = lookType;
    }

    public void setDismissOnCamera(boolean dismissOnCamera)
    {
        this.dismissOnCamera = dismissOnCamera;
    }

    public void setUseSessionImages(boolean useSessionImages)
    {
        this.useSessionImages = useSessionImages;
    }

    /**
     * Requires the views from onActivityCreated. Passing fileId 0 still hides the spinner and
     * shows the message, but leaves all four buttons unclickable.
     */
    private void showMessageAndEnable()
    {
        waiting = false;
        waitingCursor.setVisibility(View.GONE);
        messageContainer.setVisibility(View.VISIBLE);
        buttonsEnabled = (fileId != 0);

        ycpEditBtn.setClickable(buttonsEnabled);
        ycnEditBtn.setClickable(buttonsEnabled);
        beforeAfterBtn.setClickable(buttonsEnabled);
        continueEditingBtn.setClickable(buttonsEnabled);
    }

    private final View.OnClickListener continueEditingClick = new View.OnClickListener()
    {
        @Override
        public void onClick(final View v)
        {
            BaseFragmentActivity baseActivity = (BaseFragmentActivity) getActivity();
            if (baseActivity != null) {
                // runOrQueue may defer the work; the three known sources switch to their re-edit
                // variants, and every other source is left as it is before the page dismisses
                // itself.
                baseActivity.runOrQueue(new Runnable() {
                    @Override
                    public void run() {
                        new YMKResultPageEvent(
                                YMKResultPageEvent.Operation.CONTINUE_EDITING_WORD, false).send();
                        switch (YMKResultPageEvent.getSource()) {
                            case EDIT_PHOTO:
                                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.RE_EDIT_PHOTO);
                                break;
                            case LIVE_CAM:
                                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.RE_LIVE_CAM);
                                break;
                            case DEEP_LINK:
                                YMKResultPageEvent.setSource(YMKResultPageEvent.Source.RE_DEEP_LINK);
                                break;
                        }
                        dismiss();
                    }
                });
            }
        }
    };

    /**
     * Adapts the gallery's prepare callbacks to a one-shot future: a count completes it with that
     * value, and an empty result completes it with an exception. A SettableFuture keeps only the
     * first outcome, so later callbacks do not change it.
     */
    private static final class GalleryCallback implements GalleryHorizontalViewer.OnPrepareListener
    {
        final private SettableFuture<Integer> resultFuture = SettableFuture.create();

        @Override
        public void onCountReady(int count)
        {
            resultFuture.set(count);
        }

        @Override
        public void onEmpty()
        {
            // This exception reaches onFailure in onResume, which hides the ycp card.
            resultFuture.setException(new Exception("Query result is less than 3 and don't show Gallery view"));
        }

        public final ListenableFuture<Integer> getFuture()
        {
            return resultFuture;
        }
    }

    /**
     * Chooses where the before/after pair comes from; the choice is fixed at view creation by
     * useSessionImages.
     */
    private void setupBeforeAfter()
    {
        if (useSessionImages) {
            setupBeforeAfterFromSession();
        } else {
            setupBeforeAfterFromEdit();
        }
    }

    /**
     * Both bitmaps are built on an io thread and shown on the main thread. The before image comes
     * from the collage buffer and the after image from the current state of the session's image.
     * Any error, including a list of the wrong size, goes to RxSchedulers.ERROR_HANDLER and the
     * card stays invisible.
     */
    private void setupBeforeAfterFromSession() {
        Single.fromCallable(new Callable<List<Bitmap>>()
        {
            @Override
            public List<Bitmap> call() throws Exception
            {
                final List<Bitmap> bitmaps = new ArrayList<>();
                bitmaps.add(EventUnit.getCollageBeforeBitmap());
                bitmaps.add(EventUnit.extractLiveBitmap(
                        EditorFacade.statusManager.getOrCreateImageState(EditorFacade.statusManager.getImageId()).getCurrentState().getImage()));
                return bitmaps;
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<List<Bitmap>>() {
            @Override
            public void accept(List<Bitmap> bitmaps) throws Exception {
                if (bitmaps.size() != 2) {
                    throw new IllegalArgumentException("setupBeforeAfterCollageBySession should have 2 bitmaps");
                }
                showBeforeAfter(bitmaps.get(0), bitmaps.get(1));
            }
        }, RxSchedulers.ERROR_HANDLER);
    }

    /**
     * Submits a render of the current beautifier edit state with image and live buffers. The first
     * finished task reported to the listener completes the future, and the listener removes itself
     * so it fires only once. The result callback is wrapped so it is skipped when the activity no
     * longer passes its guard.
     */
    private void setupBeforeAfterFromEdit()
    {
        final BeautifierEditState editState = BeautifierEditCenter.getInstance().getCurrentState();
        final SettableFuture<BeautifierTaskInfo> future = SettableFuture.create();
        final BeautifierTaskInfo taskInfo = BeautifierTaskInfo.builder().withImageBuffer().withLiveBuffer().build();

        BeautifierTaskManager.getInstance().submit(editState, taskInfo);
        BeautifierTaskManager.getInstance().addListener(new BeautifierTaskManager.TaskListener()
        {
            @Override
            public void onTaskFinished(BeautifierTaskInfo result)
            {
                BeautifierTaskManager.getInstance().removeListener(this);
                future.set(result);
            }
        });

        final FileDownloadCallback<BeautifierTaskInfo> cbRenderResult =
                new FileDownloadCallback<BeautifierTaskInfo>()
                {
                    @Override
                    public void onSuccess(BeautifierTaskInfo result)
                    {
                        Bitmap beforeOfCollageBitmap = null;
                        Bitmap afterOfCollageBitmap = null;
                        try {
                            beforeOfCollageBitmap = EventUnit.getCollageBeforeBitmap();
                            afterOfCollageBitmap =
                                    EventUnit.extractLiveBitmap(result.getResultBuffer());
                        } catch (OutOfMemoryError oom) {
                            Log.e(TAG, "setupBeforeAfterCollage", oom);
                            BitmapDrawableUtils.recycle(beforeOfCollageBitmap);
                            beforeAfterCard.setVisibility(View.GONE);
                            return;
                        }
                        showBeforeAfter(beforeOfCollageBitmap, afterOfCollageBitmap);
                    }
                };

        FutureHelper.addCallback(
                future,
                ActivityGuard.wrap(ActivityGuard.of(getActivity()),  cbRenderResult)
        );
    }

    /**
     * If either bitmap fails BitmapChecker, the card stays invisible and no brand campaign dialog
     * appears. The brand campaign step is reached only after a valid pair is shown.
     */
    private void showBeforeAfter(Bitmap before, Bitmap after) {
        if(!BitmapChecker.isValid(before) || !BitmapChecker.isValid(after))
            return;

        final ImageView beforeImageView = (ImageView) rootView.findViewById(R.id.sharePageBeforeImage);
        final ImageView afterImageView = (ImageView) rootView.findViewById(R.id.sharePageAfterImage);
        beforeImageView.setImageBitmap(before);
        afterImageView.setImageBitmap(after);
        beforeAfterCard.setVisibility(View.VISIBLE);
        showBrandCampaign();
    }

    /**
     * Only while a brand campaign is active, a save-my-look dialog opens in BRAND_CAMPAIGN mode
     * for the current look type. Its dismissal restarts the page timer.
     */
    private void showBrandCampaign() {
        if(!BrandCampaignPreference.getInstance().isCampaignActive()) {
            return;
        }

        EventUnit.showSaveMyLookDialog(getActivity(),
                PanelDataCenter.LookType.fromName(lookType),
                SaveMyLookCollageShareDialog.Mode.BRAND_CAMPAIGN,
                new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                YMKResultPageEvent.startTime = System.nanoTime();
            }
        });
    }

    /**
     * Wraps a contest entry as a download item keyed by its contest id under Contest_Image.
     * URI.create throws IllegalArgumentException for a malformed imageUrl.
     */
    private static final class ContestImageRequest extends YMKNetworkAPI.DownloadItem {
        ContestImageRequest(ContestListResponse.ContestEntry entry) {
            super(entry.contestId,
                    "Contest_Image",
                    URI.create(entry.imageUrl));
        }
    }

    /**
     * The base constructor calls the abstract isCardEnabled before subclass field initializers
     * run. An override must therefore not depend on the subclass's own fields, and QrCodeCard's
     * uses only static settings.
     */
    abstract class Card {
        protected View cardView;

        Card(View parentView, int resId) {
            cardView = parentView.findViewById(resId);
            cardView.setVisibility(isCardEnabled()?View.VISIBLE:View.GONE);
        }

        abstract boolean isCardEnabled();
        abstract void refresh();
    }

    QrCodeCard qrCodeCard;

    /**
     * Loading runs in a chain: startLoading, then loadQrUri, then generateQr, which ends in showQr
     * or showError. The view fields below are initialized after the base constructor has set
     * cardView, so their lookups succeed.
     */
    class QrCodeCard extends Card {
        View errorLayout = cardView.findViewById(R.id.share_page_qr_code_card_error_layout);
        View contentLayout = cardView.findViewById(R.id.share_page_qr_code_card_content_layout);
        LoadingCircleView loadingView = (LoadingCircleView)
                cardView.findViewById(R.id.share_page_qr_code_card_loading_layout);
        ImageView qrImage = (ImageView)
                cardView.findViewById(R.id.share_page_qr_code_card_content_image);

        QrCodeCard(View parentView) {
            super(parentView, R.id.share_page_qr_code_card);
            startLoading();
        }

        /**
         * Does nothing when the card is disabled. Otherwise it clears the previous state and shows
         * the spinner inside the content area while the URI and QR code load.
         */
        void startLoading() {
            if (isCardEnabled()) {
                hideAll();
                contentLayout.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.VISIBLE);
                loadingView.start();
                loadQrUri();
            }
        }

        /**
         * Holds the resolved image URI after the first success, so a retry after a QR failure goes
         * straight to generateQr.
         */
        Uri cachedUri;
        void loadQrUri() {
            if (cachedUri != null) {
                generateQr(cachedUri);
                return;
            }

            // A missing file goes straight to the error state; getSharedFileUri has already shown
            // its toast.
            Uri uri = getSharedFileUri();
            if (uri == null) {
                showError();
                return;
            }

            FutureHelper.addCallback(ConsultationModeUnit.resolveImageUri(uri.getPath()), new FileDownloadCallback<Uri>() {
                @Override
                public void onSuccess(Uri result) {
                    cachedUri = result;
                    generateQr(cachedUri);
                }

                @Override
                public void onFailure(Throwable e) {
                    showError();
                }
            });
        }

        /**
         * The current time is passed to every QR request, including retries.
         */
        void generateQr(Uri uri) {
            FutureHelper.addCallback(
                    ConsultationModeUnit.generateQrCode(System.currentTimeMillis(), uri),
                    new FileDownloadCallback<Uri>() {
                        @Override
                        public void onSuccess(Uri result) {
                            showQr(result);
                        }

                        @Override
                        public void onFailure(Throwable e) {
                            showError();
                        }
            });
        }

        void showError() {
            // The error layout appears one second later. A tap removes its own listener before
            // loading starts again, so each tap starts exactly one retry.
            Globals.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideAll();
                    errorLayout.setVisibility(View.VISIBLE);
                    errorLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorLayout.setOnClickListener(null);
                            startLoading();
                        }});
                }
            }, TimeUnit.SECONDS.toMillis(1));
        }

        void showQr(Uri result) {
            // The result can arrive after the activity has gone, and then nothing is touched.
            if(!ActivityUtils.isAlive(getActivity())) {
                return;
            }
            hideAll();
            contentLayout.setVisibility(View.VISIBLE);
            ImageView qrImage = (ImageView)
                    contentLayout.findViewById(R.id.share_page_qr_code_card_content_image);
            qrImage.setImageURI(result);
            new YMKPhoto_QrcodeEvent.QrcodeEventBuilder(
                    YMKPhoto_QrcodeEvent.Operation.SHOW,
                    YMKPhoto_QrcodeEvent.Source.RESULT_PAGE_QR_CODE).send();
            // The click opens PhotoQRCodeActivity with both the image URI and the generated QR
            // URI. It re-reads the file URI at click time and casts the host to
            // BaseFragmentActivity for its click guard.
            cardView.setOnClickListener(
                    ((BaseFragmentActivity) getActivity()).getClickGuard().wrap(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new YMKResultPageEvent(YMKResultPageEvent.Operation.QR_CODE, false).send();
                            Intent navIntent = (new Intent(getActivity(), PhotoQRCodeActivity.class))
                                    .putExtra("KEY_IMAGE_URI", getSharedFileUri())
                                    .putExtra("KEY_QR_CODE_URI", result);
                            YMKPhoto_QrcodeEvent.Source.RESULT_PAGE_CLICK.writeToIntent(navIntent);
                            getActivity().startActivity(navIntent);
                        }
                    }));
        }

        /**
         * Also removes the card's click listener, so the card cannot be tapped while loading or in
         * the error state.
         */
        void hideAll() {
            errorLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
            loadingView.setVisibility(View.GONE);
            cardView.setOnClickListener(null);
        }

        @Override
        boolean isCardEnabled() {
            // True only in brand quick-launch mode with the QR code setting on; this is the same
            // pair of conditions that hideYcpCardsIfNeeded uses.
            return QuickLaunchPreferenceHelper.BrandPreference.isEnabled()
                    && ConsultationModeUnit.getSetting().isQrCodeEnabled();
        }

        @Override
        void refresh() {
            // Impression only: the QR code event is sent on each resume while the card is enabled
            // and visible.
            if(isCardEnabled() && cardView.getVisibility() == View.VISIBLE) {
                new YMKResultPageEvent(YMKResultPageEvent.Operation.QR_CODE).send();
            }
        }
    }

    private static final class AdListener2 implements AdHolder
    {
        private final WeakReference<SharePageDialog> activityRef;

        private AdListener2(SharePageDialog activity)
        {
            // checkNotNull rejects a null dialog; only a weak reference is stored.
            activityRef = new WeakReference<>(ViewHelper.checkNotNull(activity));
        }
    }

    /**
     * Fires once the counter reaches the threshold and the activity is alive. It shows the rate
     * dialog, marks and records it as shown, resets the counter to 0 and sends the Show event.
     * Example: counter 5 and threshold 5 show the dialog, and the next page creation starts
     * counting again from 1.
     */
    private void showRatingIfNeeded() {
    	if(PreferenceHelper.getRatingCounter() >= PreferenceHelper.getRatingThreshold()
                && ActivityUtils.isAlive(getActivity()))
        {
        	new RateUsDialog(getActivity(), true).show();
            PreferenceHelper.markRatingDialogShown();
            PreferenceHelper.setRatingCounter(0);
            PreferenceHelper.recordRatingDialogShown();
            new YMKRatingCardEvent(YMKRatingCardEvent.Operation.Show).send();
        }
    }
}
