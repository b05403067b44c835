/*
 * Base for the live makeup panel fragments. It wires a panel to the camera controller, tracks the
 * selected panel index, and owns the consultation button unit through ButtonController.
 * Subscriptions join a CompositeDisposable that exists between onCreate and onDestroy.
 * onActivityCreated reads the launching intent flags, builds the product info unit, arms a
 * one-shot layout listener that animates the panel in, binds the button without a listener, and
 * pushes the SKU and brand flags to the camera. Static helpers fill in missing color indices from
 * the SKU that matches the mode's color type.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.AnyThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pf.common.debug.NotAnError;
import com.pf.common.ui.ViewHelper;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DisposableHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKTryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ExclusiveModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ProductItemInfoUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ViewHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.doserver.msg.MessageChannel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.model.MeetingInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.BaseCameraController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraEventListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.LiveCategoryListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.PanelWidget;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;

import io.reactivex.Completable;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import w.dialogs.BackPressListener;

import java.util.List;
import java.util.Random;

/*
 * ライブメイクの各パネルのベースとなるフラグメント。
 */
public abstract class LiveBaseFragment extends Fragment implements DisposableHost, PanelWidget
{

    // ------------------------------

    /** パネルにカメラコントローラを登録して、パネルの各種操作でカメラのコントロールをできるようにする。 */
    public @Nullable
    BaseCameraController camera;

    /**
     * setCamera points this at the same object as camera, seen through its LiveCategoryListener
     * side.
     */
    protected LiveCategoryListener cameraSettings;

    /**
     * Set in onActivityCreated: the activity's own Support when it is a BaseFragmentActivity,
     * otherwise a new Support wrapping the activity. getUnitSet and openExitDialog read it, so
     * they rely on onActivityCreated having run.
     */
    protected @Nullable BaseFragmentActivity.Support support;
    protected ApplyEffectCtrl                       applyEffectCtrl;         /** エフェクトを適用するコントローラ. **/

    /**
     * Built in onActivityCreated from the beauty mode and the view that selectProductInfoView
     * picks.
     */
    protected @Nullable
    ProductItemInfoUnit productInfoUnit;

    /** 現在選択されているIndex. */
    private int currentIndex = ConsultationModeUnit.getInstance().getDefaultIndex();

    /** 起動時のIntentから設定されるフラグ */
    protected boolean hasMeetingInfo, isHairCategory;

    /** リモートオペレーション*/
    protected MessageChannel consultationMsg    = MessageChannel.NOP;


    // ------------------------------

    protected boolean           isCameraIntent, isVideoIntent;

    /**
     *  パネルの各種ボタンを集約して操作するクラス.
     *  VideoConsultationPanelButtonUnitに対するbinder的な役割も兼ねている。
     */
    public class ButtonController
    {
        /**
         * Starts as the NO_OP unit. The first bindClickListener replaces it with a real unit, and
         * onDestroy releases it and puts NO_OP back.
         */
        VideoConsultationPanelButtonUnit unit = VideoConsultationPanelButtonUnit.NO_OP;

        /**
         * ボタンを初期化し、クリックリスナを設定する。
         *
         * @param l ボタンを押した際の動作を指定
         */
        @UiThread
        public void bindClickListener(@Nullable View.OnClickListener l)
        {
            // Only the first bind creates the unit, using the button type, the meeting flag, this
            // fragment and the consultation channel as they are at that moment. Later binds keep
            // that unit and only set the button and listener again.
            if (unit == VideoConsultationPanelButtonUnit.NO_OP)
            {
                unit = VideoConsultationPanelButtonUnit.create(
                        getButtonType(),
                        hasMeetingInfo,
                        LiveBaseFragment.this,
                        consultationMsg
                );
            }
            unit.setButton(getButtonType(), l);
        }

        /**
         * ボタンが表示できる状態か.
         * @see VideoConsultationPanelButtonUnit#isVisible()
         */
        public boolean isButtonVisible()
        {
            return unit.isVisible();
        }

        /**
         * @see VideoConsultationPanelButtonUnit#isActive()
         */
        public boolean isMeetingActive() {
            // A null consultation channel makes this false whatever the unit reports.
            return consultationMsg != null && unit.isTeachingActive();
        }

        /**
         * ボタンが有効な状態か.
         * @see VideoConsultationPanelButtonUnit#isEnabled()
         */
        public boolean isUnitEnabled()
        {
            return unit.isEnabled();
        }

        /**
         * ボタンを非表示にする
         * @see VideoConsultationPanelButtonUnit#hide()
         */
        @UiThread
        void dismissUnit()
        {
            unit.hide();
        }

        /**
         * @see VideoConsultationPanelButtonUnit#show()
         */
        @UiThread
        public void showUnit() { unit.show(); }

        /**
         * @see VideoConsultationPanelButtonUnit#close()
         */
        public void closeUnit()
        {
            unit.release();
        }

        /**
         * @param text 表示するテキスト
         * @see VideoConsultationPanelButtonUnit#setBadge(String)
         */
        public void setBadgeText(String text)
        {
            unit.setBadge(text);
        }

        /**
         *  @see VideoConsultationPanelButtonUnit#setDescription(String)
         */
        @UiThread
        public void setDescription(String text){ unit.setDescription(text); }

        @UiThread
        public void setTag(String tag) { unit.setTag(tag); }

        /**
         * @see VideoConsultationPanelButtonUnit#isCloseable()
         */
        public boolean isCloseable()
        {
            return unit.isCloseable();
        }

        /**
         * Opening needs a visible button whose unit is not closeable; a hidden button gives false
         * whatever its closeable state.
         */
        public boolean canOpenUnit()
        {
            if (isButtonVisible())
            {
                return !isCloseable();
            }
            else
            {
                return false;
            }
        }

        /**
         *  現在のボタンの持つmeetingInfoを取得する
         */
        public MeetingInfo getMeetingInfo() {
            return unit.getMeetingInfo();
        }

        /**
         * @see VideoConsultationPanelButtonUnit#isConsultation()
         */
        public boolean isInConsultation() {
            return unit.isConsultation();
        }

        /**
         * True unless the other side of the call is driving this panel in teaching mode.
         */
        public boolean hasControl() {
            // A null channel also counts as having control.
            return consultationMsg == null || !consultationMsg.isInTeachMode();
        }

        /**
         * Taps must not change the selection while a consultation runs and this side lacks
         * control.
         */
        public boolean isSelectionLocked() {
            return isInConsultation() && !hasControl();
        }

        /** The guid of the item the panel last applied; "" when none. */
        private String selectedGuid = "";

        public void setSelectedGuid(String guid) {
            // Null is stored as the empty string, so getSelectedGuid never returns null.
            selectedGuid = guid == null ? "" : guid;
        }

        public String getSelectedGuid() {
            return selectedGuid;
        }
    }

    /** ButtonControllerインスタンス. */
    public final ButtonController buttonController = new ButtonController();

    /**
     * Indexが変更されたことを通知するリスナ.
     */
    public interface IndexListener
    {
        /** @param index 選択されたインデックス値. */
        void onIndexSelected(int index);
    }


    /**
     * Outside the onCreate to onDestroy span the set is null. The disposable is then logged with a
     * stack trace and is neither kept nor disposed, so the fragment will never dispose it.
     */
    @Override
    public void addDisposable(final @NonNull Disposable d)
    {
        if (disposables == null)
        {
            Log.error("LiveBaseFragment", "call addDisposable before fragment create!", new Throwable());
            return;
        }
        disposables.add(d);
    }


    /**
     * Same guard as addDisposable; CompositeDisposable.remove also disposes the removed item.
     */
    @Override
    public void removeDisposable(final @NonNull Disposable d)
    {
        if (disposables == null)
        {
            Log.error("LiveBaseFragment", "call removeDisposable before fragment create!", new Throwable());
            return;
        }
        disposables.remove(d);
    }


    /**
     * Completes at once by default, so the panel slides in as soon as it is first laid out. A
     * subclass that assigns a longer Completable before that layout delays the slide-in until it
     * completes.
     */
    protected Completable loadCompletable = Completable.complete();

    /**
     * Stored by setPendingBundle and taken, which clears it, by takePendingBundle; onResume takes
     * it on each resume.
     */
    private Bundle pendingBundle;

    @Nullable
    private CompositeDisposable disposables;    //  Fragment破棄時に全てのDisposableを解除します。


    // ------------------------------
    // immutable values

    protected static final BusySession.SessionHolder unitRegistry = new BusySession.SessionHolder();

    /**
     * The mode feeds the product info unit, the SKU check in updateCameraFlags, and the deep link
     * type used by getSource and the consultation lists.
     */
    public abstract @NonNull
    BeautyMode getBeautyMode();

    /**
     * The makeup type the panel edits, as named in consultation messages (the deep link type).
     */
    public String getSource()
    {
        return getBeautyMode().getDeepLinkType();
    }


    /**
     * The disposable set exists only from here to onDestroy; add and remove calls outside that
     * span are logged and dropped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        disposables = new CompositeDisposable();
    }


    @Override
    public void onDestroy()
    {

        // Releasing the unit and resetting it to NO_OP means a later bindClickListener builds a
        // new unit instead of reusing the released one.
        buttonController.unit.release();
        buttonController.unit = VideoConsultationPanelButtonUnit.NO_OP;

        // Disposing cancels every subscription still held, including a slide-in still waiting on
        // loadCompletable. With the set nulled, later adds become logged no-ops.
        disposables.dispose();
        disposables = null;
        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The resolved activity supplies both the Support and the intent that every flag below is
        // read from.
        Activity activity = ViewHelper.resolveActivity(getActivity());
        if (activity instanceof BaseFragmentActivity)
        {
            support = ((BaseFragmentActivity) activity).getSupport();
        }
        else
        {
            support = new BaseFragmentActivity.Support(activity);
        }

        isCameraIntent = CameraCtrl.isCameraIntent(activity.getIntent());
        isVideoIntent = CameraCtrl.isVideoIntent(activity.getIntent());
        // This records only that the MEETING_INFO extra exists; whether that meeting is active is
        // checked in onResume.
        hasMeetingInfo = activity.getIntent().hasExtra("MEETING_INFO");
        isHairCategory = CameraCtrl.isHairCategory(activity.getIntent());
        Log.info("LiveBaseFragment", "isHairCategory assign to " + isHairCategory);

        // selectProductInfoView also switches which info view is visible, and it reads the
        // fragment view, which exists by this callback.
        productInfoUnit = new ProductItemInfoUnit(getBeautyMode(), selectProductInfoView());

        // A panel without a panel view gets no slide-in; otherwise the handler fires once, at the
        // next layout pass.
        View panelView = getPanelView();
        if (panelView != null)
        {
            panelView.addOnLayoutChangeListener(new LayoutChangeHandler(this));
        }

        // Binding here creates the button unit from getButtonType, the hasMeetingInfo flag set
        // above and the current consultationMsg. setCamera must run earlier for the unit to see
        // the camera's channel.
        resetButtonListener();
        updateCameraFlags();
    }

    /**
     * @return Panelのレイアウト
     */
    public abstract View getPanelView();

    /**
     * Picks the view that shows product info. With no fragment view, an inactive activity or
     * either info view missing, it returns the fragment root (null when there is none) and changes
     * no visibility. Otherwise a shop product intent shows the shop view and hides the generic
     * one, any other intent does the reverse, and the shown view is returned.
     */
    protected @Nullable View selectProductInfoView()
    {

        View        fragmentRoot = getView();
        if (null == fragmentRoot || !ActivityUtils.isActive(getActivity()))
        {
            return fragmentRoot;
        }

        View        genericInfo = fragmentRoot.findViewById(R.id.generic_product_info);
        View        shopInfo    = fragmentRoot.findViewById(R.id.shop_product_info);

        if (null == genericInfo || null == shopInfo)
        {
            return fragmentRoot;
        }

        if (CameraCtrl.isShopProductIntent(getActivity().getIntent()))
        {
            shopInfo.setVisibility(View.VISIBLE);
            genericInfo.setVisibility(View.GONE);
            return shopInfo;
        }

        shopInfo.setVisibility(View.GONE);
        genericInfo.setVisibility(View.VISIBLE);
        return genericInfo;
    }

    /**
     * クリックリスナなしでボタンをバインドする。
     */
    protected void resetButtonListener()
    {
        buttonController.bindClickListener((View.OnClickListener) null);
    }

    /**
     * ボタンタイプごとの分岐処理に使用
     */
    protected VideoConsultationPanelButtonUnit.Type getButtonType()
    {
        // NONE unless overridden; bindClickListener reads it both to create the unit and on every
        // later bind.
        return VideoConsultationPanelButtonUnit.Type.NONE;
    }

    /**
     *  ボタンを隠す
     *  @see VideoConsultationPanelButtonUnit#hide()
     */
    protected void hideButtonUnit()
    {
        buttonController.dismissUnit();
    }

    /**
     * Only a CameraCtrl camera takes these flags; with no camera set yet, nothing happens. Both
     * flags are off while the brand quick-launch preference or exclusive mode is on. SKU then
     * needs the camera's beauty feature or a mode that DataEditCenter supports. Brand selection
     * needs the freshly built DataEditCenter and MakeupSpecManager both enabled.
     */
    protected void updateCameraFlags()
    {

        if (null == camera || !(camera instanceof CameraCtrl))
        {
            return;
        }

        final boolean       skuEnabled;
        skuEnabled = (!QuickLaunchPreferenceHelper.BrandPreference.isEnabled() && !ExclusiveModeUnit.isActive() && (((CameraCtrl) camera).isBeautyFeatureEnabled() || DataEditCenter.isSupportedMode(getBeautyMode())));

        final DataEditCenter dataEditCenter = DataEditCenterProvider.buildEditData();

        final boolean       brandSelectEnabled;
        brandSelectEnabled = (!QuickLaunchPreferenceHelper.BrandPreference.isEnabled() && !ExclusiveModeUnit.isActive() && dataEditCenter.isEnabled() && MakeupSpecManager.getInstance()
                                                                                                                                                                     .isEnabled());

        ((CameraCtrl) camera).setSkuEnabled(skuEnabled);
        ((CameraCtrl) camera).setBrandEnabled(brandSelectEnabled);

    }

    /**
     * Keeps one controller in three roles: camera, category listener and, when it implements
     * MessageChannel, consultation channel, which is reset to NOP otherwise. It also caches the
     * camera's ApplyEffectCtrl. Calling it before onActivityCreated lets updateCameraFlags and the
     * first button bind see this camera.
     */
    public final void setCamera(@NonNull BaseCameraController camera)
    {
        this.camera = camera;
        this.cameraSettings = camera;
        applyEffectCtrl = camera.getEffects()
                                .getApplyEffectCtrl();
        this.consultationMsg = (camera instanceof MessageChannel)? (MessageChannel)camera : MessageChannel.NOP;
    }

    /**
     * The camera's controller under the name the category control uses; see setCamera.
     */
    public void setCameraController(@NonNull BaseCameraController camera)
    {
        setCamera(camera);
    }

    /**
     * Runs when the camera was started again with a new intent (see the pending bundle); nothing
     * by default.
     */
    public void onNewIntent()
    {
    }

    /**
     * The video consultation state of the camera that the panels read.
     */
    public interface CameraSettings
    {
        boolean isRemoteControl();

        boolean isTeachingMode();
    }

    public SkuPanel.SkuEventListener getSkuPanelMode()
    {
        return SkuPanel.SkuEventListener.DEFAULT;
    }

    public @Nullable
    BaseCameraController getCamera()
    {
        return camera;
    }

    /**
     *  保留中のBundleにonNewIntentの呼び出し指示があれば処理し、
     *  ミーティングが有効でなければクローズボタンを隠す
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Taking the bundle clears the field, and the key is removed as well, so a pending
        // onNewIntent request runs once even if the same bundle is stored again.
        Bundle pendingBundle = takePendingBundle();
        if (pendingBundle != null)
        {
            boolean callOnNewIntent = pendingBundle.getBoolean("BUNDLE_KEY_CALL_ON_NEW_INTENT", false);
            if (callOnNewIntent)
            {
                pendingBundle.remove("BUNDLE_KEY_CALL_ON_NEW_INTENT");
                onNewIntent();
            }
        }

        // The close button is hidden only when the panel button is visible, the activity is
        // active, and the intent carries MEETING_INFO whose meeting is not active; without the
        // extra nothing changes.
        if (buttonController.isButtonVisible())
        {
            if (ActivityUtils.isActive(getActivity())) {
                MeetingInfo meetingInfo = getActivity().getIntent().getParcelableExtra("MEETING_INFO");
                if (meetingInfo != null) {
                    if (!meetingInfo.isActive) {
                        hideCloseButton();
                    }
                }
            }
        }
    }

    /**
     * Looks the container up in the whole activity layout, not the fragment view, and does nothing
     * if the activity is inactive or has no such view.
     */
    private void hideCloseButton() {
        if (ActivityUtils.isActive(getActivity())) {
            View closeBtnContainer = getActivity().findViewById(R.id.livePanelCloseBtnContainer);
            if (closeBtnContainer != null) {
                closeBtnContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns a copy of the current item's first color, or null when the item has none. The saved
     * color for the mode is copied instead only when it equals that first color. An index of -1 on
     * the copy is replaced by the index of the SKU found for the mode's color type: a first color
     * with index -1 and a found SKU with index 7 yields a copy with index 7.
     */
    @AnyThread
    public static @Nullable
    YMKPrimitiveData.ColorEntry resolveFirstItem(final SkuUnit2 unit2, BeautyMode mode, final ColorItemAdapter<?, ?> adapter)
    {
        if (CollectionUtils.isEmpty(adapter.getCurrentItem()
                                           .getColorEntries()))
        {
            return null;
        }

        final YMKPrimitiveData.ColorEntry assignedColor = adapter.getCurrentItem()
                                                                 .getColorEntries()
                                                                 .get(0);    //  最初のカラーをベースに用意する
        final YMKPrimitiveData.ColorEntry savedColor    = MakeupSpecManager.getInstance()
                                                                           .getSavedColor(mode);    //  同じカラーが保存されていれば保存されている方を使う
        final YMKPrimitiveData.ColorEntry onFire        = (null != savedColor && savedColor.equals(assignedColor))? savedColor : assignedColor;

        final YMKPrimitiveData.ColorEntry toApply       = new YMKPrimitiveData.ColorEntry(onFire);    //  一度コピーにして創る。
        if (onFire.getIndex() == -1)
        {    //  インデックスが設定されていないカラーを受け取った時上書きする。

            final int       colorType;
            colorType = MakeupSpecManager.getType(mode);    //  このmodeに対応するカラータイプ

            final SkuUnit2.Sku lipStickSku;    //  Typeで絞り込んだ商品

            lipStickSku = unit2.findSku(
                                                  new SkuUnit2.Filter.Builder().setType(colorType)
                                    .build());

            toApply.setIndex(lipStickSku.getIndex());
        }

        return        toApply;
    }

    /**
     * Sets missing indices directly on the entries of the list it returns, without the copy that
     * resolveFirstItem makes. The saved colors replace the item's list only when they are
     * non-empty, equal it, and were saved for this item's SKU id. The SKU for the mode's color
     * type is looked up even when no entry has index -1. With entries of indices 2, -1 and 5 and a
     * SKU index of 7, the result holds 2, 7 and 5.
     */
    public static List<YMKPrimitiveData.ColorEntry> resolveItemList(final SkuUnit2 unit2, BeautyMode mode, final ColorItemAdapter<?, ?> adapter) {
        List<YMKPrimitiveData.ColorEntry> entries = adapter.getCurrentItem().getColorEntries();

        final List<YMKPrimitiveData.ColorEntry> dataEditCenterColors = MakeupSpecManager.getInstance().getSavedColors(mode);
        if ( !CollectionUtils.isEmpty( dataEditCenterColors ) && dataEditCenterColors.equals( entries ) &&
                adapter.getCurrentItem().getSkuItem().getSkuId().equals( MakeupSpecManager.getInstance().getSavedId(mode) ) )
        {
            entries = dataEditCenterColors;
        }

        final int       colorType;
        colorType = MakeupSpecManager.getType(mode); //  このmodeに対応するカラータイプ

        final SkuUnit2.Sku lipStickSku;    //  Typeで絞り込んだ商品

        lipStickSku = unit2.findSku(
                                              new SkuUnit2.Filter.Builder().setType(colorType)
                                                                           .build());

        for (YMKPrimitiveData.ColorEntry item : entries) {
            if ( item.getIndex() == -1 )
            {
                //  インデックスが設定されていないカラーを受け取った時上書きする。
                item.setIndex(lipStickSku.getIndex());
            }
        }

        return entries;
    }

    /**
     * Same index fill as resolveItemList, but always on the adapter's current item list, with no
     * comparison against saved colors.
     */
    public static List<YMKPrimitiveData.ColorEntry> resolveItems(final SkuUnit2 unit2, BeautyMode mode, final ColorItemAdapter<?, ?> adapter) {
        List<YMKPrimitiveData.ColorEntry> entries = adapter.getCurrentItem().getColorEntries();

        final int       colorType;
        colorType = MakeupSpecManager.getType(mode);    //  このmodeに対応するカラータイプ

        final SkuUnit2.Sku lipStickSku;    //  Typeで絞り込んだ商品

        lipStickSku = unit2.findSku(
                                              new SkuUnit2.Filter.Builder().setType(colorType)
                                                                           .build());

        for (YMKPrimitiveData.ColorEntry item : entries) {
            if ( item.getIndex() == -1 )
            {
                //  インデックスが設定されていないカラーを受け取った時上書きする。
                item.setIndex(lipStickSku.getIndex());
            }
        }

        return entries;
    }

    /**
     * Start and end differ only in the second flag given to setUserSelectedOptions: false here,
     * true in logTryoutEnd.
     */
    public static void logTryoutStart()
    {
        YMKTryoutEvent.setUserSelectedOptions(true, false);
    }

    public static void logTryoutEnd()
    {
        YMKTryoutEvent.setUserSelectedOptions(true, true);
    }

    @UiThread
    /** 現在選択されているIndexを取得します. */
    public final int getPanelIndex()
    {
        return currentIndex;
    }


    @UiThread
    /** Indexを変更します. */
    public final void setPanelIndex(int newIndex)
    {

        // Setting the current index again is ignored, so onPanelIndexChanged fires only on a real
        // change; the index starts at ConsultationModeUnit's default.
        if (newIndex != getPanelIndex())
        {
            currentIndex = newIndex;
            onPanelIndexChanged(newIndex);
        }
    }

    /**
     * Indexが変更された時に呼び出される.
     *
     * @param newIndex 現在選択されているIndex
     */
    protected void onPanelIndexChanged(int newIndex)
    {
    }

    /**
     * Returns support's no-op session; support is set in onActivityCreated, so this needs that
     * callback to have run.
     */
    public BusySession getUnitSet()
    {
        return support.noOpSession();
    }

    /** Opens a busy session on the panel's activity (a BaseFragmentActivity); the caller closes it. */
    protected BusySession createBusySession()
    {
        return ((BaseFragmentActivity) getActivity()).createSession(0L, 0);
    }

    /**
     * Keeps at most one exit dialog session in the registry shared by all panels, closing an open
     * one first. The no-op session from support is used as a ViewHandler: it overlays the camera
     * back button, is enabled, and its dialog's close callback runs onExitDialogClosed with it.
     */
    public void openExitDialog()
    {
        // The NotAnError throwable only records the call stack in the log.
        Log.info("LiveBaseFragment", "", new NotAnError());

        if (unitRegistry.hasSession())
        {
            unitRegistry.close();
        }

        final ViewHandler vhu;
        vhu = (ViewHandler) support.noOpSession();
        unitRegistry.setSession(vhu);

        vhu.addOverlay(ViewGroupHelper.findViewById(getActivity(), R.id.cameraBackButton));
        vhu.setEnabled(true);
        vhu.showDialog(() -> onExitDialogClosed(vhu));
    }

    /**
     * Closes the dialog's session, then passes a back press to the activity if it is still active;
     * the false result goes back to the dialog's callback.
     */
    private boolean onExitDialogClosed(ViewHandler unit)
    {
        unit.close();

        Activity act = getActivity();
        if (ActivityUtils.isActive(act))
        {
            act.onBackPressed();
        }

        return false;
    }


    /**
     * bound below 2, or bound 2 with exclusive 1 (no value left), returns 0. For example, with
     * bound=5 and exclusive=3, nextInt(4)+1 yields 1..4, a 3 is redrawn, and the result is one of
     * 1, 2 or 4.
     */
    public int randomExcluding(int bound, int exclusive)
    {
        if (bound < 2 || (bound == 2 && exclusive == 1))
        {
            return 0;
        }
        //  1以上bound未満で、exclusive以外の値をランダムに返す。
        Random rand = new Random();
        int nowFlag = rand.nextInt(bound - 1) + 1;
        if (nowFlag == exclusive)
        {
            return randomExcluding(bound, exclusive);
        }
        return nowFlag;
    }


    public void onPanelEnter()
    {
    }

    /**
     * Loads the panel's content again, as when the camera is asked to open the same panel with a
     * new item.
     */
    public void reload()
    {
        refreshPanel();
    }

    /** Rebuilds the panel's content; panels without content of their own do nothing. */
    protected void refreshPanel()
    {
    }

    /**
     * Gives the same value as getSource; isInWhiteList2 and isInSecondList match it against
     * ConsultationModeUnit's lists.
     */
    protected String getDeepLinkType2()
    {
        return getBeautyMode().getDeepLinkType();
    }
    
    /**
     * An empty list puts no panel in it.
     */
    protected boolean isInWhiteList2()
    {
        List<String> list = ConsultationModeUnit.getInstance().getWhiteList();
        if (CollectionUtils.isEmpty(list))
        {
            return false;
        }
        return list.contains(getDeepLinkType2());
    }

    protected boolean isInSecondList()
    {
        List<String> list = ConsultationModeUnit.getInstance().getSecondList();
        if (CollectionUtils.isEmpty(list))
        {
            return false;
        }
        return list.contains(getDeepLinkType2());
    }

    /**
     * Only a CameraEventListener camera is touched. It is marked busy only when value is true and
     * this panel's type is in the second list; any other call clears busy.
     */
    protected void setCameraDeepLinkFlag(boolean value)
    {
        if (camera instanceof CameraEventListener)
        {
            ((CameraEventListener) camera).setBusy(isInSecondList() && value);
        }
    }


    public void onPanelShown()
    {
    }

    /**
     * The camera's screen rotation (Surface rotation constant) changed; panels that lay out by
     * rotation override this.
     */
    public void onScreenRotation(int rotation)
    {
    }

    /**
     * True when back on this panel leaves the camera rather than the panel; false by default.
     */
    public boolean shouldFinishOnBack()
    {
        return false;
    }

    public abstract @NonNull
    String getLogTag();

    /**
     * Hands the bundle over once: the field is cleared, so the next call returns null until
     * setPendingBundle stores another.
     */
    public @Nullable
    Bundle takePendingBundle()
    {
        Bundle tmp = pendingBundle;
        pendingBundle = null;
        return tmp;
    }

    public void setPendingBundle(Bundle p)
    {
        pendingBundle = p;
    }
}
