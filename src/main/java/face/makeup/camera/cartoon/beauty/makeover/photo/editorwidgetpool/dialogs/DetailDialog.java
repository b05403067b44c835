/*
 * Shows a modal dialog for one makeup state with a before/after image pair, a list of per-feature
 * items, and optional tutorial, share, purchase-all, camera and home buttons. A Builder collects
 * the state and flags, onCreate binds the views and listeners, and setupViews fills the title,
 * list and buttons. Once the dialog is shown, the before and after images are rendered on a thread
 * pool and handed to two linked zoomable views. The worker thread and the UI thread share the two
 * bitmap fields and the stopped flag, guarded by the dialog's monitor, so that onStop and a late
 * render never both keep a bitmap. Tapping a list item either reopens the camera or applies the
 * look in the edit activity, and then dismisses the dialog.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.view.ViewHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ClickGuard;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.ActivityNavigatorHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKDetailPageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.LocaleConfigResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionStateHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.viewengine.EngineImage;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.editview.savemylook.DetailAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.GenericItemAction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.ItemAction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.MakeupImageUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SoftInputUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LookSharingActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.WebViewerExActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.lookspanel.LooksImageAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.touchview.TouchImageView;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import w.dialogs.AlertDialog;
import w.dialogs.BaseDialog;

public final class DetailDialog extends BaseDialog {
    private final OnModeSelectedListener modeListener;
    private final DataEditCenter makeupState;
    /**
     * Set inside the asynchronous tutorial-map callback, so it stays false until that lookup
     * succeeds.
     */
    private boolean tutorialVisible;
    /**
     * Computed in setupBottomButtons before the look-type subscription, because
     * updateBottomButtons reads it to decide whether the bottom bar is visible.
     */
    private boolean purchaseAllVisible;
    private final boolean tutorialEnabled;
    private final boolean shareEnabled;
    private final boolean makeupCamEnabled;
    private final boolean homeEnabled;
    private final boolean showProductInfo;
    private final boolean keepCurrentSetting;
    private final boolean loadImages;
    private final boolean showItemPrices;
    /**
     * Written by the render worker under the dialog's lock and recycled and cleared by onStop
     * under the same lock; the dialog owns whichever bitmap ends up stored here.
     */
    private Bitmap beforeBitmap;
    private Bitmap afterBitmap;
    /**
     * Volatile so that the success callback, which reads it without the lock, sees the value
     * onStop wrote under the lock.
     */
    private volatile boolean stopped;
    private View contentView;
    private DetailAdapter adapter;
    private View backButton;
    private TouchImageView beforeImage;
    private TouchImageView afterImage;

    /**
     * Registered for every supported item view type; it always returns true, so the tap is
     * reported as handled even when it is ignored.
     */
    private final RecyclerAdapter.TriggerListener itemSelectListener = new RecyclerAdapter.TriggerListener() {
        @Override
        public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {

            // After the first accepted selection the back button is made non-clickable, so this
            // check turns any further taps during dismissal into no-ops; face-art rows are ignored
            // only when keepCurrentSetting is set.
            if (!isBackEnabled() || isFaceArtSelection(event)) {
                return true;
            }

            DetailAdapter.DetailData data = adapter.getItem2(event.getPosition()).data;
            if (modeListener != null) {
                // The mode listener is told about the selection before the dialog is dismissed or
                // anything is launched.
                modeListener.onModeSelected(data.getBeautyMode());
            }

            // dismiss also logs the BACK event through the override below; back is then disabled
            // so the guard at the top rejects repeated taps.
            dismiss();
            setBackEnabled(false);
            // With keepCurrentSetting the camera is opened with the item's SKU type and GUID;
            // otherwise the look is applied only when the host is an EditViewActivity, and any
            // other host gets just the dismissal.
            if (keepCurrentSetting) {
                Intent intent = new Intent(getActivity(), CameraActivity.class);
                intent.putExtra("SkuType", data.getSkuMetadata().getType());
                intent.putExtra("SkuGuid", data.getSkuMetadata().getGuid());
                intent.putExtra("KEEP_CURRENT_SETTING", true);
                getActivity().startActivity(intent);
            } else if (getActivity() instanceof EditViewActivity) {
                EditViewActivity activity = (EditViewActivity) getActivity();
                // The click guard is locked for one second and the activity made non-interactive
                // before applyLook starts, so taps in the editor cannot race the look being
                // applied.
                activity.getClickGuard().lockFor(1, TimeUnit.SECONDS, null);
                activity.setInteractive(false);
                activity.applyLook(data.getBeautyMode().getMakeupMode(), data.getBeautyMode(), data.getSkuItem().getId());
            }

            return true;
        }

        // Reads the same row as the caller; true only for a FACE_ART row while keepCurrentSetting
        // is on.
        private boolean isFaceArtSelection(RecyclerAdapter.TriggerEvent event) {
            DetailAdapter.DetailData data = adapter.getItem2(event.getPosition()).data;
            return keepCurrentSetting && data.getBeautyMode() == BeautyMode.FACE_ART;
        }
    };

    /**
     * Returns false for null, otherwise checks each of the nineteen ids with
     * DataEditCenter.isRestrictedItem and returns true at the first one that is restricted; the
     * order only decides where the scan stops.
     */
    public static boolean isRestricted(DataEditCenter dataEditCenter) {
        if(dataEditCenter == null) return false;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getEyeId()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getFaceId()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getNoseId()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getHairId()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getBodyId()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getSkinId()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getNailId()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getCostumeId()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getLipId()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getAccessoryId()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getBrowId()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getSlotG()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getSlotA()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getSlotB()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getSlotC()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getSlotD()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getSlotE()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getSlotF()))return true;
        if(DataEditCenter.isRestrictedItem(dataEditCenter.getMakeupId()))return true;
        return false;
    }
    /**
     * Passes the editor facade's current edit data to isRestricted.
     */
    public static boolean isRestrictedForCurrentSession() {
        return isRestricted(EditorFacade.getEditData());
    }
    /**
     * Uses the same EditorFacade.getEditData source as isRestrictedForCurrentSession, so both
     * return the same result.
     */
    public static boolean isRestrictedForCurrentSettings() {
        return isRestricted(EditorFacade.getEditData());
    }

    private final View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The share event is logged before the network check, so it is recorded even when
            // sharing then fails with the offline alert.
            new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.SHARE_LOOK).log();
            if (!YMKNetworkAPI.isNetworkAvailable()) {
                new AlertDialog.Builder(getActivity())
                        .hideTitle()
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.dialog_Ok, null)
                        .show();
            } else {
                Intent intent = new Intent(getActivity(), LookSharingActivity.class);
                // The host activity's extras are copied first and Guid is put afterwards, so this
                // dialog's GUID replaces any Guid extra the host intent already carried.
                intent.putExtras(getActivity().getIntent());
                intent.putExtra("Guid", makeupState.getGuid());
                getActivity().startActivity(intent);
            }
        }
    };

    private final View.OnClickListener purchaseAllClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.PURCHASE_ALL).log();
            Intent intent = new Intent(getActivity(), WebViewerExActivity.class);
            // The web viewer receives the shopping link that MakeupStoreShoppingHelper builds from
            // the look GUID; the button is shown only when hasLink is true for that GUID.
            intent.putExtra("RedirectUrl", MakeupStoreShoppingHelper.getLink(makeupState.getGuid()));
            getActivity().startActivity(intent);
        }
    };

    private final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // After dismissing in LOOKS mode, an EditViewActivity host is asked to apply a null
            // image state; in other modes or hosts back only dismisses.
            dismiss();
            if (StatusManager.getInstance().getMakeupMode() == MakeupMode.LOOKS) {
                if (getActivity() instanceof EditViewActivity) {
                    ((EditViewActivity) getActivity()).applyImageState(null);
                }
            }
        }
    };

    private final View.OnClickListener makeupCamClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Navigates home through the navigator holder, then finishes the host so it does not
            // remain under the new screen.
            ActivityNavigatorHolder.goHome((Context) getActivity());
            getActivity().finish();
        }
    };

    private final View.OnClickListener homeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity activity = getActivity();
            // FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing LauncherActivity in
            // the task before the host finishes itself.
            activity.startActivity(new Intent(activity, LauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
        }
    };

    private final DialogInterface.OnKeyListener keyListener = new DialogInterface.OnKeyListener() {
        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

            // While the back button is disabled every key is consumed, Back included, so the
            // dialog cannot be left mid-selection.
            if (!backButton.isEnabled()) {
                return true;
            }

            // Only the up event of Back is acted on, giving one click per press; consuming it
            // keeps the dialog's own back handling from also running, so hardware Back takes the
            // same path as the on-screen button.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                backButton.performClick();
                return true;
            }
            return false;
        }
    };

    /**
     * Registered for the PRODUCT rows; returning false when neither action view is visible leaves
     * the event unhandled.
     */
    private final RecyclerAdapter.TriggerListener productActionListener = new RecyclerAdapter.TriggerListener() {
        @Override
        public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {

            YMKDetailPageEvent.Builder logger;
            // The logged operation depends on which action view is visible in the row, not on
            // which view was touched; when both are visible, purchase wins.
            if (isViewVisible(event, R.id.details_purchase)) {
                logger = new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.PURCHASE);
            } else if (isViewVisible(event, R.id.details_more_info)) {
                logger = new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.MORE_INFO);
            } else {
                return false;
            }

            SkuUnit2.SkuItem data = adapter.getItem2(event.getPosition()).data.getSkuItem();
            // The event is logged with the item id before any action is chosen, so it is recorded
            // even when no action below applies.
            logger.withGuid(data.getId()).log();

            ItemAction itemAction = new GenericItemAction();
            // Actions are tried in a fixed priority: product page, shopping cart, more info, free
            // sample; only the first one the item supports runs, and if none does the tap is still
            // consumed.
            if (data.hasProductPage()) {
                itemAction.openInBeautyCircle(getActivity(), data);
            } else if (data.isShoppingEnabled()) {
                itemAction.openShoppingCart(getActivity(), data);
            } else if (data.isMoreInfoEnabled()) {
                itemAction.openMoreInfo(getActivity(), data);
            } else if (data.isFreeSampleEnabled()) {
                itemAction.openFreeSample(getActivity(), data);
            }

            return true;
        }

        // True only if the row contains a view with this id and that view is VISIBLE; a missing
        // view counts as not visible.
        boolean isViewVisible(RecyclerAdapter.TriggerEvent event, int resId) {
            View view = event.itemView.findViewById(resId);
            return view != null && view.getVisibility() == View.VISIBLE;
        }
    };

    /**
     * The dismiss listener is installed here, so it is in place before onCreate can dismiss on a
     * null state.
     */
    private DetailDialog(Builder builder) {
        super(builder.activity, R.layout.detail_dialog);

        setOnDismissListener(builder.dismissListener);

        modeListener = builder.modeListener;
        makeupState = builder.makeupState;
        tutorialEnabled = builder.tutorialEnabled;
        shareEnabled = builder.shareEnabled;
        makeupCamEnabled = builder.makeupCamEnabled;
        homeEnabled = builder.homeEnabled;
        showProductInfo = builder.showProductInfo;
        keepCurrentSetting = builder.keepCurrentSetting;
        loadImages = builder.loadImages;
        showItemPrices = builder.showItemPrices;
    }

    /**
     * The activity and makeup state are fixed at construction; loadImages defaults to true and
     * every other flag to false until its setter is called.
     */
    public static final class Builder {
        private final Activity activity;
        private OnModeSelectedListener modeListener;
        private DialogInterface.OnDismissListener dismissListener;
        private boolean tutorialEnabled;
        private boolean shareEnabled;
        private boolean makeupCamEnabled;
        private boolean homeEnabled;
        private boolean showProductInfo;
        private boolean keepCurrentSetting;
        private boolean loadImages = true;
        private boolean showItemPrices;
        private final DataEditCenter makeupState;

        public Builder(Activity activity, DataEditCenter makeupState) {
            this.activity = activity;
            this.makeupState = makeupState;
        }

        public Builder setOnDismissListener(DialogInterface.OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public Builder setModeListener(OnModeSelectedListener modeListener) {
            this.modeListener = modeListener;
            return this;
        }

        public Builder setTutorialEnabled(boolean enabled) {
            tutorialEnabled = enabled;
            return this;
        }

        public Builder setShareEnabled(boolean enabled) {
            shareEnabled = enabled;
            return this;
        }

        public Builder setMakeupCamEnabled(boolean enabled) {
            makeupCamEnabled = enabled;
            return this;
        }

        public Builder setHomeEnabled(boolean enabled) {
            homeEnabled = enabled;
            return this;
        }

        public Builder setProductInfoShown(boolean showProductInfo) {
            this.showProductInfo = showProductInfo;
            return this;
        }

        public Builder setLoadImages(boolean loadImages) {
            this.loadImages = loadImages;
            return this;
        }

        public Builder setItemPricesShown(boolean showItemPrices) {
            this.showItemPrices = showItemPrices;
            return this;
        }

        public Builder setKeepCurrentSetting(boolean keepCurrentSetting) {
            this.keepCurrentSetting = keepCurrentSetting;
            return this;
        }

        public DetailDialog build() {
            return new DetailDialog(this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);

        // With a null state the failure is logged and the dialog dismissed before any view lookup,
        // so the view fields stay null; this is why onStop null-checks the image views.
        if (makeupState == null) {
            Log.logFailure("DetailDialog", new NullPointerException("mMakeupState == null"));
            dismiss();
            return;
        }

        contentView = getContentView();
        backButton = contentView.findViewById(R.id.details_back_button);
        beforeImage = (TouchImageView) contentView.findViewById(R.id.details_before_image);
        afterImage = (TouchImageView) contentView.findViewById(R.id.details_after_image);

        backButton.setOnClickListener(backClickListener);
        this.setOnKeyListener(keyListener);
        // SOFT_INPUT_ADJUST_NOTHING keeps the dialog window from being resized or panned when the
        // keyboard opens for the title editor.
        ViewHelper.ensureWindow(this.getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        setupViews();

        logShow();
    }

    private static void logShow() {
        new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.SHOW).log();
    }

    /**
     * Every dismissal logs a BACK event, including those from item selection, image-load failure
     * and the null-state path.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.BACK).log();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on each start so that a render finishing after a restart is kept rather than
        // recycled.
        stopped = false;
    }

    @Override
    protected void onStop() {
        // Bitmaps are detached from the views before they are recycled below, so the views never
        // draw a recycled bitmap.
        if (beforeImage != null) beforeImage.setImageBitmap(null);
        if (afterImage != null) afterImage.setImageBitmap(null);

        // Taking the same lock as the render worker makes storing and recycling mutually
        // exclusive: a render that finishes afterwards sees stopped and recycles its own bitmaps.
        synchronized (this) {
            stopped = true;
            if (beforeBitmap != null) {
                beforeBitmap.recycle();
                beforeBitmap = null;
            }

            if (afterBitmap != null) {
                afterBitmap.recycle();
                afterBitmap = null;
            }
        }
        super.onStop();
    }

    private void setupViews() {
        setupHowToButton();
        setupTitle();
        setupRecyclerView();
        setupBottomButtons();

        // Image loading waits for the show listener, so rendering starts only once the dialog is
        // actually on screen.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                if (loadImages) {
                    loadImages();
                } else {
                    // With loading turned off, the image area and the touch barrier are hidden so
                    // the list stays usable.
                    hideLoadingViews();
                }
            }
        });
    }

    private void setupTitle() {
        // If PanelDataCenter does not know the look, the title keeps its layout default and no
        // edit controls are bound.
        if(!PanelDataCenter.hasLook(makeupState.getGuid())) return;
        final View titleContainer = contentView.findViewById(R.id.details_title_container);
        final TextView titleView = (TextView) contentView.findViewById(R.id.details_title);
        final View editPen = contentView.findViewById(R.id.details_title_edit_pen);
        final View editBaseline = contentView.findViewById(R.id.details_title_edit_baseline);

        // The look is fetched asynchronously and observed on the main thread; the title is set
        // only for editable states, and the look-type subscription then decides whether editing is
        // offered.
        PanelDataCenter.getLookAsync(makeupState.getGuid())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(kind -> {
                // if editable, display edit button / view on click
                if (makeupState.isEditable()) {
                    titleView.setText(PanelDataCenter.getLookName(kind));
                    PanelDataCenter.subscribeLookType(makeupState.getGuid(), type -> {
                        bindEditButton(editPen, editBaseline, kind, titleView, titleContainer, type);
                    });
                }
            });
    }

    /**
     * Does nothing unless the look is user-made; for user-made looks it reveals the pen and
     * baseline and makes the title container open a text editor.
     */
    private void bindEditButton(View editPen, View editBaseline, YMKPrimitiveData.PrimitiveKind kind, TextView titleView, View titleContainer, PanelDataCenter.LookType type) throws Exception {
        if (isUserMadeLook(type)) {
            editPen.setVisibility(View.VISIBLE);
            editBaseline.setVisibility(View.VISIBLE);

            SoftInputUtils.Callback editor = new LooksImageAdapter.LookEditor(kind) {
                @Override
                public void onValueChanged(Object value) {
                    // Values from the editor are cast to String and routed through onTextChanged,
                    // so both paths update the title the same way.
                    onTextChanged((String)value);
                }

                @Override
                public void onTextChanged(String s) {
                    super.onTextChanged(s);
                    titleView.setText(s);

                    // An EditViewActivity host is told the look name changed so it can refresh its
                    // own display of the GUID's name.
                    if (getActivity() instanceof EditViewActivity) {
                        ((EditViewActivity) getActivity()).updateLookName(makeupState.getGuid());
                    }
                }
            };
            // The cast requires the host activity to implement ClickGuard.Host; a host that does
            // not would throw ClassCastException here.
            titleContainer.setOnClickListener(((ClickGuard.Host) getActivity()).getClickGuard().guard(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current name is read when the title is clicked, so the editor opens with
                    // any earlier rename.
                    SoftInputUtils.showEditor(getActivity(), PanelDataCenter.getLookName(kind), editor);
                }
            }));
        }
    }

    /**
     * Renders the before / after images of the current session state in the background
     * and shows them once both are ready.
     */
    private void loadImages() {
        ListenableFutureTask<Void> initImageTask = ListenableFutureTask.create(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // This runs on a worker thread and writes both bitmap fields unless the dialog has
                // stopped. The success callback reads them later.
                SessionStateHolder sessionState = StatusManager.getInstance().getOrCreateImageState(StatusManager.getInstance().getImageId());

                // The image state for the current image id is fetched or created; its primary
                // image becomes the before bitmap and its secondary image the after bitmap.
                Bitmap before = renderImage(sessionState.getPrimaryImage().getImage());
                Bitmap after = renderImage(sessionState.getSecondaryImage().getImage());
                // Locks the dialog itself, the same monitor onStop uses, so stopped and the bitmap
                // fields are read and written together.
                synchronized (DetailDialog.this) {
                    if (!stopped) {
                        beforeBitmap = before;
                        afterBitmap = after;
                        return null;
                    }
                }
                // Reached only when the dialog stopped during rendering; no one will display these
                // bitmaps, so they are recycled here.
                if (before != null) before.recycle();
                if (after != null) after.recycle();
                return null;
            }

            Bitmap renderImage(EngineImage engineImage) {
                // The engine image's size is cast to int, dropping any fractional part, and a full
                // ARGB_8888 canvas of that size is allocated.
                Bitmap bitmap = Bitmaps.createBitmap((int) engineImage.getWidth(), (int) engineImage.getHeight(), Bitmap.Config.ARGB_8888);
                engineImage.setBitmap(bitmap);
                // The stylized result is returned and the intermediate canvas is recycled, so each
                // call leaves one bitmap for the caller to own.
                Bitmap ret = Stylist.stylize(bitmap, true);
                bitmap.recycle();
                return ret;
            }
        });

        // Requires a BaseFragmentActivity host; the busy session opened here is closed in
        // onFinish.
        final BusySession busySession = ((BaseFragmentActivity) getActivity()).showBusyIndicator();
        FileDownloadCallback<Void> callback =
                new FileDownloadCallback<Void>() {
                    @Override
                    public void onSuccess(Void result) {
                        // Both bitmaps must be present to show the images; if either is missing
                        // while the dialog is still running, it dismisses, and if it has stopped
                        // nothing more happens.
                        if (beforeBitmap != null && afterBitmap != null) {
                            setupTouchImages();
                        } else if (!stopped) {
                            dismiss();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e("DetailDialog", "initImage()", t);
                        // A render exception is logged and the dialog dismissed rather than
                        // showing a half-filled before/after view.
                        dismiss();
                    }

                    @Override
                    public void onFinish() {
                        busySession.close();
                    }
                };

        // The callback is attached through an activity guard for the host activity before the task
        // starts, so the result is routed according to that guard.
        FutureHelper.addCallback(initImageTask, ActivityGuard.wrap(ActivityGuard.forActivity(getActivity()), callback));
        // The task runs on AsyncTask's shared thread pool; all view work stays in the callback.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(initImageTask);
    }

    private void hideLoadingViews() {
        contentView.findViewById(R.id.before_after_image).setVisibility(View.GONE);
        contentView.findViewById(R.id.event_barrier).setVisibility(View.GONE);
    }

    private void setupHowToButton() {
        // Without a GUID no tutorial lookup is made and the how-to button keeps its layout
        // visibility.
        if (TextUtils.isEmpty(makeupState.getGuid())) {
            return;
        }

        final View howToButton = contentView.findViewById(R.id.details_how_to_btn);
        FutureHelper.addCallback(MakeupImageUtils.fetchMakeupMap(), new FileDownloadCallback<Map<String, LocaleConfigResponse.Item>>() {
            @Override
            public void onSuccess(final Map<String, LocaleConfigResponse.Item> result) {
                // Keys are matched in lower case, so a GUID "ABC-1" is looked up as "abc-1"; the
                // button shows only when the builder enabled tutorials and the map has that key.
                tutorialVisible = tutorialEnabled && result.containsKey(makeupState.getGuid().toLowerCase());
                howToButton.setVisibility(tutorialVisible ? View.VISIBLE : View.GONE);
                howToButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new YMKDetailPageEvent.Builder(YMKDetailPageEvent.Operation.TUTORIAL).log();
                        // The entry is looked up again at click time, and a missing entry makes
                        // the click only log the event.
                        LocaleConfigResponse.Item entry = result.get(makeupState.getGuid().toLowerCase());
                        if (entry != null) {
                            ActivityNavigatorHolder.openUrl(getActivity(), entry.url);
                        }
                    }
                });
            }
        });
    }

    private void setupRecyclerView() {
        RecyclerView recyclerView = (RecyclerView) contentView.findViewById(R.id.look_details);
        adapter = new DetailAdapter(getActivity(), makeupState, showItemPrices);
        adapter.setShowProductInfo(showProductInfo);
        recyclerView.setAdapter(adapter);
        // PRODUCT rows get the product action listener, then each supported view type is given the
        // selection listener.
        adapter.setTriggerListener(DetailAdapter.ViewType.PRODUCT.ordinal(), productActionListener);
        for(DetailAdapter.ViewType type : DetailAdapter.SUPPORTED_VIEW_TYPES) {
            adapter.setTriggerListener(type.ordinal(), itemSelectListener);
        }
    }

    private void setupBottomButtons() {
        View bottomButton = contentView.findViewById(R.id.details_bottom_button);
        View shareButton = contentView.findViewById(R.id.details_share_btn);
        View purchaseBtn = contentView.findViewById(R.id.details_purchase_all_btn);
        View makeupCamBtn = contentView.findViewById(R.id.details_makeup_cam_btn);
        View homeBtn = contentView.findViewById(R.id.details_home_btn);
        // Purchase-all appears only when neither the camera nor the home button is enabled, the
        // state is editable, and a shopping link exists for the GUID; it must be computed before
        // the subscription on the next line reads it.
        purchaseAllVisible = !makeupCamEnabled && !homeEnabled && makeupState.isEditable() && MakeupStoreShoppingHelper.hasLink(makeupState.getGuid());
        PanelDataCenter.subscribeLookType(makeupState.getGuid(), type -> updateBottomButtons(bottomButton, shareButton, type));
        purchaseBtn.setVisibility(purchaseAllVisible ? View.VISIBLE : View.GONE);
        purchaseBtn.setOnClickListener(purchaseAllClickListener);

        makeupCamBtn.setVisibility(makeupCamEnabled ? View.VISIBLE : View.GONE);
        makeupCamBtn.setOnClickListener(makeupCamClickListener);

        homeBtn.setVisibility(homeEnabled ? View.VISIBLE : View.GONE);
        homeBtn.setOnClickListener(homeClickListener);
    }

    private void updateBottomButtons(View bottomButton, View shareButton, PanelDataCenter.LookType type) throws Exception {
        final boolean shownSharedButton = shareEnabled && isUserMadeLook(type);
        // The bottom bar shows if any of its buttons can show; for example, with only home enabled
        // it is visible even though share and purchase-all are hidden.
        bottomButton.setVisibility(purchaseAllVisible || shownSharedButton || makeupCamEnabled || homeEnabled ? View.VISIBLE : View.GONE);
        shareButton.setVisibility(shownSharedButton ? View.VISIBLE : View.GONE);
        shareButton.setOnClickListener(shareClickListener);
    }

    private boolean isUserMadeLook(PanelDataCenter.LookType type) {
        return type == PanelDataCenter.LookType.USERMADE;
    }

    /**
     * Back state is stored as the button's clickable flag, which isBackEnabled reads back for the
     * selection listener.
     */
    private void setBackEnabled(boolean enabled) {
        backButton.setClickable(enabled);
    }

    private boolean isBackEnabled() {
        return backButton.isClickable();
    }

    /**
     * Called only from the success callback once both bitmaps exist; each view forwards its
     * touches to the other only while zoomed, so pan and zoom stay in step.
     */
    private void setupTouchImages() {
        beforeImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (beforeImage.isZoomed()) {
                    afterImage.dispatchTouch(event, false);
                }
                // Both listeners return true, so every touch on either image is consumed by the
                // listener.
                return true;
            }
        });

        afterImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (afterImage.isZoomed()) {
                    beforeImage.dispatchTouch(event, false);
                }
                return true;
            }
        });

        // The event barrier is removed only now, after the listeners are in place and just before
        // the bitmaps are attached.
        contentView.findViewById(R.id.event_barrier).setVisibility(View.GONE);
        beforeImage.setImageBitmap(beforeBitmap);
        afterImage.setImageBitmap(afterBitmap);
    }

    /**
     * Implemented by callers that want the selected row's beauty mode before the dialog dismisses
     * itself and applies the choice.
     */
    @FunctionalInterface
    public interface OnModeSelectedListener {

        /**
         * A mode is selected.
         *
         * @param mode the selected mode
         */
        void onModeSelected(BeautyMode mode);
    }
}
