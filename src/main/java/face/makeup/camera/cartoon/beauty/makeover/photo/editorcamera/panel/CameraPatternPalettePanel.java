/*
 * Runs a camera makeup panel built from two linked lists: a palette (colour) grid and a pattern
 * sub-menu, each a RecyclerView whose adapter is created in setupRecyclerViews. Both adapters
 * share one touch listener, which swallows touches during a consultation in which this side lacks
 * control. Picking a palette sets it on the SKU unit, reloads patterns on the database scheduler,
 * and only then applies the effect and refreshes product info. Picking a pattern does the same
 * work synchronously. For SKUs that are not builtin, a purchase bar shows price and add-to-cart
 * state, taken from a per-SKU product cache or from a network query. A query reply that arrives
 * after the selection has changed is dropped.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.content.DialogInterface;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryProductBySkuResponse;
import com.pf.common.AppContext;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.debug.NotAnError;
import com.pf.common.rx.RxConsumers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl.EffectJob;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.YMKFeatures;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMK1To1TryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKHairCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace.TraceSection;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.BaseCameraController;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

import w.dialogs.AlertDialog;

/**
 * The class is abstract and leaves the palette adapter to createPaletteAdapter. It offers
 * resetPanel2 and alwaysReloadPatterns as hooks, which default to doing nothing and to false.
 */
@SuppressWarnings("unchecked")
public abstract class CameraPatternPalettePanel extends CameraBasePanel {
    private static final String LOG_TAG = "CameraPatternPalettePanel";
    /**
     * Assigned from getColorGridView in setupRecyclerViews, and assigned again each time that
     * method runs.
     */
    public RecyclerView paletteRecyclerView;
    /**
     * Holds the pattern list. Whether it is VISIBLE decides between the expanded and collapsed
     * heights in getPanelHeight.
     */
    private RecyclerView subMenuRecyclerView;
    protected CameraPatternAdapter patternAdapter;

    private View purchaseBottomBar;
    private View skuCloseButtonContainer;
    private View closeBtnContainer;
    protected CameraPaletteAdapter paletteAdapter;
    private View addToCartButton;

    private TextView addToCartText;
    private TextView sellingPriceText;
    private TextView originalPriceText;
    private View soldOutView;

    /**
     * Keyed by SKU guid. It is read by performAction and updatePurchaseBar, and written only by
     * the query callback in updatePurchaseBar, and only when the reply still matches the selected
     * item.
     */
    private final Map<String, QueryProductBySkuResponse> productCache = new ConcurrentHashMap<>();
    /**
     * Installed on both the palette and the pattern adapter. During a consultation without
     * control, every touch is fed to the gesture detector and reported as consumed, so item taps
     * never reach the adapters. A confirmed single tap then shows the advisor hint instead.
     * Otherwise it returns false and the item handles the touch as usual.
     */
    private final View.OnTouchListener touchListener = new View.OnTouchListener() {
        GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Shows the beauty advisor hint on a single tap
                if (applyEffectCtrl.getConsultationMessenger() != null) {
                    applyEffectCtrl.getConsultationMessenger().showHint(R.string.ask_your_beauty_advisor_for_help);
                }
                return true;
            }

            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }
        });

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // Both conditions must hold. The side that has control, or any session outside a
            // consultation, falls through to normal handling.
            if (buttonController.isInConsultation() && !buttonController.hasControl()) {
                gestureDetector.onTouchEvent(motionEvent);
                return true;
            }
            return false;
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.info(LOG_TAG, "onActivityCreated");
        // Panel backgrounds and close-button styling are set up as soon as the activity exists,
        // through the same path that onLocalSkuComplete provides.
        onLocalSkuComplete();
    }

    /**
     * Picks background colours for the container views and the two close-button containers.
     * Example for the plain camera (no intents, no meeting info, not hair, not sponsored) with the
     * camera not ready: backgroundColor is white, so all four containers turn white.
     * closeContainerColor starts half-transparent but is replaced with the opaque close colour.
     */
    void onLocalSkuComplete() {
        Log.info(LOG_TAG, "setupPanelTransparent. isHairCategory " + isHairCategory);
        // Stops when the fragment guard does not pass, before any view lookup or resource read
        // below.
        if (!ActivityGuard.ofFragment(this).pass()) {
            return;
        }

        int translucent;
        // Half-transparent is used only for the plain, non-hair camera. Any camera intent, meeting
        // info, video intent or hair category uses the fully transparent colour instead.
        if (!isCameraIntent && !hasMeetingInfo && !isVideoIntent && !isHairCategory) {
            translucent = ResourceUtils.getColor(R.color.camera_panel_background_half_transparent);
        } else {
            translucent = ResourceUtils.getColor(R.color.camera_panel_background_full_transparent);
        }
        int transparent = ResourceUtils.getColor(R.color.camera_panel_background_transparent_video);
        int white = ResourceUtils.getColor(R.color.camera_panel_background);

        int backgroundColor;
        // Sponsored pages and every intent or meeting case use translucent, otherwise white. The
        // hair category plays no part in this choice.
        if (cameraPageView.isSponsored()
                || isCameraIntent
                || hasMeetingInfo
                || isVideoIntent) {
            backgroundColor = translucent;
        } else {
            backgroundColor = white;
        }

        // In the hair category (unless the colour-picker downloader is active), the three upper
        // containers are always translucent. The SKU series container alone depends on camera
        // readiness.
        if (isHairCategory && !SkuDownloader.ColorPickerSkuDownloader.isActive()) {
            List<View> views = Arrays.asList(findChildView(R.id.liveColorContainerView),
                    findChildView(R.id.liveColorContainerViewTopSpace),
                    findChildView(R.id.camera_pattern_menu_container));

            for (View view : views) {
                view.setBackgroundColor(translucent);
            }

            List<View> views2 = Arrays.asList(findChildView(R.id.skuSeriesContainer));
            for (View view : views2) {
                if (cameraPageView.isCameraReady()) {
                    view.setBackgroundColor(transparent);
                } else {
                    view.setBackgroundColor(white);
                }
            }
        } else {
            List<View> views = Arrays.asList(findChildView(R.id.liveColorContainerView),
                    findChildView(R.id.liveColorContainerViewTopSpace),
                    findChildView(R.id.camera_pattern_menu_container),
                    findChildView(R.id.skuSeriesContainer));
            // Outside the hair branch, all four containers share one colour: transparent when the
            // camera is ready, else backgroundColor.
            int fullOrTransparentIfCameraReady = cameraPageView.isCameraReady() ? transparent : backgroundColor;
            for (View view : views) {
                view.setBackgroundColor(fullOrTransparentIfCameraReady);
            }
        }

        int closeContainerColor;
        if (cameraPageView.isCameraReady()) {
            // Transparent Background in Video Call Feature
            closeContainerColor = ResourceUtils.getColor(R.color.camera_panel_background_transparent_video);
        } else {
            closeContainerColor = ResourceUtils.getColor(R.color.camera_panel_close_button_haf_transparent);
        }
        int opaqueCloseColor = ResourceUtils.getColor(R.color.camera_panel_close_button);
        // This overrides the readiness choice above. Only sponsored pages or the hair category
        // keep a non-opaque close container.
        if (!cameraPageView.isSponsored() && !isHairCategory) {
            closeContainerColor = opaqueCloseColor;
        }
        this.closeBtnContainer.setBackgroundColor(closeContainerColor);
        skuCloseButtonContainer.setBackgroundColor(closeContainerColor);

        // The close icons are swapped only when the camera is ready. Otherwise the layout's own
        // icons stay.
        if (cameraPageView.isCameraReady()) {
            ((ImageView) this.closeBtnContainer.findViewById(R.id.live_cam_close_button_icon_image))
                    .setImageResource(R.drawable.image_selector_video_feature_icon);
            ((ImageView) this.skuCloseButtonContainer.findViewById(R.id.sku_close_button_icon_image))
                    .setImageResource(R.drawable.image_selector_video_feature_icon);
        }

        // Runs last so that, when meeting info exists, its colour and icon replace whatever was
        // set above.
        isHangUpPassing();
    }

    @Override
    public String getDeepLinkType() {
        return getBeautyMode().getDeepLinkType();
    }

    /**
     * Applies the video consultation style to the close buttons.
     */
    private void isHangUpPassing() {
        // Without meeting info, the close buttons keep the styling from onLocalSkuComplete.
        if (!hasMeetingInfo) {
            return;
        }

        int closeContainerColor = ResourceUtils.getColor(R.color.camera_panel_close_button_haf_transparent_video_consultation);
        this.closeBtnContainer.setBackgroundColor(closeContainerColor);
        ((ImageView) this.closeBtnContainer.findViewById(R.id.live_cam_close_button_icon_image))
                .setImageResource(R.drawable.image_selector_video_consultation_close_button);

        this.skuCloseButtonContainer.setBackgroundColor(closeContainerColor);
        ((ImageView) this.skuCloseButtonContainer.findViewById(R.id.sku_close_button_icon_image))
                .setImageResource(R.drawable.image_selector_video_consultation_close_button);
    }

    @Override
    protected float getPanelHeight() {
        // The collapsed height is used when the pattern list has not been looked up yet or is not
        // VISIBLE. initLocalSku2 sets it GONE when there are no patterns.
        if (subMenuRecyclerView == null || subMenuRecyclerView.getVisibility() != View.VISIBLE) {
            return getCollapsedPanelHeight();
        } else {
            return getExpandedPanelHeight();
        }
    }

    /**
     * The two heights share the first two dimensions and the trailing 1.0. They differ only in the
     * last term, t45dp for expanded against t13dp for collapsed.
     */
    static float getExpandedPanelHeight() {
        return ResourceUtils.sumDimensions(new int[]{R.dimen.t32dp, R.dimen.t77dp, R.dimen.t45dp}) + 1.0F;
    }

    static float getCollapsedPanelHeight() {
        return ResourceUtils.sumDimensions(new int[]{R.dimen.t32dp, R.dimen.t77dp, R.dimen.t13dp}) + 1.0F;
    }

    @Override
    protected int getLayoutId() {
        final int resId;
        // The same readiness flag is passed to both adapter factories in setupRecyclerViews, so
        // the layout and the adapters agree on the video variant.
        if (cameraPageView.isCameraReady()){
            resId = R.layout.panel_unit_live_2gridview_video;
        }
        else {
            resId = R.layout.panel_unit_live_2gridview_camera;
        }
        return resId;
    }

    @Override
    protected void initViews() {
        // Both close containers must be found here, because onLocalSkuComplete and isHangUpPassing
        // dereference them without null checks.
        super.initViews();
        skuCloseButtonContainer = findChildView(R.id.skuCloseBtnContainer);
        closeBtnContainer = findChildView(R.id.livePanelCloseBtnContainer);
        setupPriceViews();
        setupRecyclerViews();
    }

    /**
     * The two layouts expose different view ids. In the video intent the purchase bar, sold-out
     * view and add-to-cart text are never looked up and stay null, so every later use of them is
     * null-checked. Only the video path sets the strike-through flag on the original price here.
     */
    void setupPriceViews() {
        if (isVideoIntent) {
            sellingPriceText = (TextView) findChildView(R.id.product_selling_price);
            originalPriceText = (TextView) findChildView(R.id.product_original_price);
            if(originalPriceText != null) {
                originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            addToCartButton = findChildView(R.id.add_to_cart_button);
        } else {
            purchaseBottomBar = findChildView(R.id.camera_purchase_bottom_bar);
            soldOutView = findChildView(R.id.shopping_sold_out);
            addToCartButton = findChildView(R.id.shopping_add_to_cart);
            addToCartText = (TextView) findChildView(R.id.shopping_add_to_cart_text);
            sellingPriceText = (TextView) findChildView(R.id.shopping_price);
            originalPriceText = (TextView) findChildView(R.id.shopping_price_strikethrough);
        }
    }

    /**
     * Adapters are rebuilt and the palette is filled synchronously. The returned Completable loads
     * patterns only when subscribed.
     */
    io.reactivex.Completable initPaletteRx() {
        setupRecyclerViews();
        enterPanel();
        return initPatternRx();
    }

    @Override
    void enterPanel() {
        // Palette items and their listeners must exist before initPalettePosition picks a position
        // in them.
        setupPaletteSkuItems();
        initPalettePosition();
    }

    /**
     * The steps run in order: bind consultation products and the SKU unit to the adapter, clear
     * and refill the palette items from the SKU unit, attach the adapter to its RecyclerView, then
     * install trigger listeners and the colour grid.
     */
    void setupPaletteSkuItems() {
        TraceSection trace = DebugTrace.begin(LOG_TAG, "initPaletteRecyclerView");

        setupPaletteSkuItemsInternal();
        paletteAdapter.replaceItems(new java.util.ArrayList<>());

        TraceSection getPalettesTrace = DebugTrace.begin(LOG_TAG, "getPalettes");
        List<SkuUnit2.Palette> palettes = skuUnit.getPalettes();
        getPalettesTrace.close();
        TraceSection setPalettesTrace = DebugTrace.begin(LOG_TAG, "setPalettes");
        paletteAdapter.setItems(palettes);
        setPalettesTrace.close();

        paletteRecyclerView.setAdapter(paletteAdapter);

        initPaletteRecyclerCallbacks();
        initColorGrid();
        trace.close();
    }

    final void setupPaletteSkuItemsInternal() {
        // Consultation product data is pushed into the adapter only when this side has control
        // during a consultation. This step runs even when the early return below is taken.
        if (buttonController.hasControl() && buttonController.isInConsultation()) {
            Map<String, QueryProductBySkuResponse> map = VideoConsultationUtility.getInstance().getProductMap();
            paletteAdapter.setProducts(map, applyEffectCtrl);
        }

        // When the consultation utility is not ready, no SkuUnit is bound to the palette adapter
        // at all.
        if (!VideoConsultationUtility.getInstance().isReady()) {
            return;
        }

        // A fresh SkuUnit wraps the current SKU panel and effect view. Its guard passes while the
        // camera is not front-facing.
        SkuUnit unit = new SkuUnit(skuUnit.getSkuPanel(), applyEffectCtrl.getEffectView());
        unit.setGuard(this::canSkipSku);

        // Intent launches get a listener with an add-to-cart action. Other launches only bind
        // items of this panel's sub type.
        if (fromIntent) {
            unit.bindItemWithListener(
                    paletteAdapter,
                    new SkuUnit.ItemTriggerListener(getActivity(), paletteAdapter, getItemSubType()) {

                        @Override
                        protected void performActionWithFeature(
                                SkuUnit2.SkuItem<?> item, YMKFeatures.EventFeature eventFeature) {
                            new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ADD_TO_CART_ON_BALL, cameraPageView.getMode(), cameraPageView.getTabCategory2())
                                    .setProduct(getBeautyMode().getEventFeature(), item.getSkuId(), item.getItem().getGuid())
                                    .send();
                        }

                        @Override
                        protected void performAction(SkuUnit2.SkuItem<?> item) {
                            // Pattern SKUs use the picked pattern's guid, others the palette's
                            // guid. The product id comes only from productCache, so an item whose
                            // product was never shown through updatePurchaseBar gets the
                            // not-available toast instead of a network lookup.
                            ShoppingCartWidget shoppingCartWidget = cameraPageView.getShoppingCartWidget();
                            Long sessionId = shoppingCartWidget.getSessionId();
                            String productId = null;
                            String skuGuid = SkuTemplateUtils.isPatternSku(getBeautyMode())?
                                    skuUnit.getPattern().getSkuId() : skuUnit.getPalette().getSkuId();
                            QueryProductBySkuResponse response = productCache.get(skuGuid);
                            if (response != null) {
                                productId = response.productId;
                            }
                            if (TextUtils.isEmpty(productId)) {
                                AppContext.runOnMainThread(this::showItemNotAvailable);
                            } else {
                                addToCart(productId, sessionId);
                            }
                        }

                        private void showItemNotAvailable() {
                            ToastUtils.show(R.string.item_not_available);
                        }
                    });
        } else {
            unit.bindItemOfType(paletteAdapter, getItemSubType());
        }
    }

    private boolean canSkipSku() {
        return !cameraPageView.isFrontFacing();
    }

    io.reactivex.Completable initPatternRx() {
        TraceSection trace = DebugTrace.begin(LOG_TAG, "initPatternRecyclerView");
        // The subclass hook runs, then the pattern list is emptied, before the asynchronous load
        // starts on subscription.
        resetPanel2();

        patternAdapter.replaceItems(new java.util.ArrayList<>());

        // Patterns load on the database query scheduler; the adapter takes them on the main
        // thread (the eye colour adapter shows its default entry at once), then onPatternsSet
        // runs. The trace stays open until onPatternsSet closes it, so it spans the async load.
        return
                io.reactivex.Single.fromCallable(this::loadPatternsList)
                .subscribeOn(DatabaseAccessor.queryScheduler)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .flatMap((io.reactivex.functions.Function) (io.reactivex.functions.Function<List, io.reactivex.SingleSource>) this::setPatternHoldersTraced)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .ignoreElement()
                .andThen(io.reactivex.Completable.fromCallable(() -> onPatternsSet(trace)));
    }

    /**
     * Runs on DatabaseAccessor.queryScheduler, because it calls createLocalSkuCompletable, which
     * reads palette selection and SKU unit state.
     */
    private List loadPatternsList() throws Exception {
        TraceSection trace = DebugTrace.begin(LOG_TAG, "getPatterns");
        List<SkuUnit2.Pattern2> patterns = createLocalSkuCompletable();
        trace.close();
        return patterns;
    }

    /**
     * The trace covers only building the adapter's load Single, not its completion. The outer
     * trace from initPatternRx covers the whole load.
     */
    private io.reactivex.SingleSource setPatternHoldersTraced(List patterns) throws Exception {
        TraceSection trace = DebugTrace.begin(LOG_TAG, "setHolders(List<SkuUnit.PatternHolder>)");
        io.reactivex.Single<List<BasePatternAdapter.PatternItem>> d = patternAdapter.loadPatterns(patterns);
        trace.close();
        return d;
    }

    /**
     * This runs on the main thread after loading. Visibility depends on the loaded item count, and
     * the adapter is attached to the RecyclerView only now. The returned Completable object is
     * only the callable's value.
     */
    private Object onPatternsSet(TraceSection trace) throws Exception {
        updatePatternVisibility();

        subMenuRecyclerView.setAdapter(patternAdapter);

        initColorPicker();
        initPatternPosition();

        trace.close();

        return io.reactivex.Completable.complete();
    }

    /**
     * Without a picked palette (the eye colour panel lists its lenses as patterns), the SKU unit's
     * pattern is picked and applied as a tap would; else it is only shown picked.
     */
    @Override
    protected void initPatternPosition() {
        // Example: with no palette picked, indexOfPattern() of 2 and nothing selected in the
        // pattern adapter, selectPattern(2) runs as a tap would. With index -1, or 2 already
        // selected, the base behaviour runs.
        final int index = indexOfPattern();
        if (paletteAdapter.hasSelection() || index < 0 || index == patternAdapter.getSelectedPosition()) {
            super.initPatternPosition();
        } else {
            selectPattern(index);
        }
    }

    void updatePatternVisibility() {
        // Example: zero loaded patterns makes isExclusive false. The pattern list goes GONE and
        // the top spacer VISIBLE, so getPanelHeight returns the collapsed height.
        boolean isExclusive = patternAdapter.getItemCount() != 0;
        initLocalSku2(isExclusive);
    }

    /**
     * With a palette picked, or a builtin SKU, the SKU unit's own patterns are listed. Otherwise
     * the palette adapter derives the list from its selection. This runs off the main thread in
     * initPatternRx and refreshForPaletteIndex.
     */
    protected List<SkuUnit2.Pattern2> createLocalSkuCompletable() {
        if (paletteAdapter.hasSelection() || skuUnit.isBuiltin()) {
            return skuUnit.getPatterns();
        } else {
            return paletteAdapter.listSelectedFiles(skuUnit);
        }
    }

    /**
     * Each call creates new adapters. Trigger listeners set on earlier instances are lost, so
     * setupPaletteSkuItems and initColorPicker must run again afterwards, as enterPanel and
     * initPatternRx do.
     */
    void setupRecyclerViews() {
        TraceSection trace = DebugTrace.begin(LOG_TAG, "setupRecyclerView");

        logWithBeautyMode("setupRecyclerView");
        this.paletteRecyclerView = getColorGridView();
        paletteAdapter = createPaletteAdapter(cameraPageView.isCameraReady());
        paletteAdapter.setOnItemTouchListener(touchListener);

        subMenuRecyclerView = (RecyclerView) findChildView(R.id.livePanelSubMenuRecyclerView);
        patternAdapter = createPatternAdapter(subMenuRecyclerView, cameraPageView.isCameraReady());
        patternAdapter.setOnItemTouchListener(touchListener);

        trace.close();
    }

    protected void initColorPicker() {
        // A tap on the already selected pattern, or while selection is locked, is reported as
        // handled without any change. Any other tap logs a tryout start and selects the pattern.
        patternAdapter.setTriggerListener(CameraPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                if (event.getPosition() == patternAdapter.getSelectedPosition()) {
                    return true;
                }
                if (buttonController.isSelectionLocked()) {
                    return true;
                }
                LiveBaseFragment.logTryoutStart();

                int position = event.getPosition();
                selectPattern(position);
                return true;
            }
        });
    }

    /**
     * The pattern is set on the SKU unit first. A palette is made sure to exist and is set too,
     * before buttons, the effect and product info are refreshed. The effect therefore always uses
     * both choices.
     */
    public void selectPattern(final int position) {
        patternAdapter.selectPosition(position);
        RecyclerViewUtils.scrollToItemWithRetry(subMenuRecyclerView, position);

        // getSelectedItem is read right after selectPosition, so the position must name a real
        // pattern item.
        skuUnit.setPattern(patternAdapter.getSelectedItem().getPattern());

        // When no palette is picked, the default one is picked, so the palette branch below has an
        // item to set on the SKU unit.
        resetButtonState();

        if (paletteAdapter.hasSelection()) {
            SkuUnit2.Palette palette = ((ColorItemAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette();
            fetchSkuMetadata(palette.getSkuId());
            skuUnit.setPalette(palette);
        }
        initActionButtons();
        applyEffectFromSku();
        updateProductInfo();
        if (fromIntent || isVideoIntent) {
            updatePurchaseBar();
        }
    }

    /**
     * This is true only when a palette is picked and the pattern adapter reports its trigger flag.
     * initPicked uses it to choose between applying the SKU effect and resetting to no effect.
     */
    boolean hasBackTargetPalette() {
        return paletteAdapter.hasSelection() && patternAdapter.getTrigger();
    }

    void resetButtonState() {
        if (!paletteAdapter.hasSelection()) {
            paletteAdapter.selectPosition(paletteAdapter.getDefaultPosition());
        }
    }

    /**
     * Two item view types get listeners. COLOR items go through selectPalette. The NONE item
     * clears the patterns, applies the current effect and logs a panel event with three empty
     * strings. A repeat tap or a locked selection changes nothing.
     */
    void initPaletteRecyclerCallbacks() {
        paletteAdapter.setTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                int position = event.getPosition();
                if (position == paletteAdapter.getSelectedPosition()) {
                    return true;
                }
                if (buttonController.isSelectionLocked()) {
                    return true;
                }
                LiveBaseFragment.logTryoutStart();
                selectPalette(position);
                return true;
            }
        });

        paletteAdapter.setTriggerListener(CameraPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                int position = event.getPosition();
                if (position == paletteAdapter.getSelectedPosition()) {
                    return true;
                }
                if (buttonController.isSelectionLocked()) {
                    return true;
                }
                LiveBaseFragment.logTryoutStart();

                refreshForPaletteIndex(position);
                applyCurrentEffect();
                logPanelEvent("", "", "");
                return true;
            }
        });
    }

    /**
     * Non-builtin SKUs, or subclasses that force it, reload the pattern list and then pick a
     * pattern on the main thread. Builtin SKUs keep their list, pick at once and complete
     * immediately.
     */
    io.reactivex.Completable reloadPatternsIfNeeded() {
        if (!skuUnit.isBuiltin() || alwaysReloadPatterns()) {
            return initPatternRx().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doOnComplete(() -> {
                selectPatternIfNeeded();
            });
        } else {
            selectPatternIfNeeded();
            return io.reactivex.Completable.complete();
        }
    }

    private void selectPatternIfNeeded() {
        // The default pattern is chosen only when none is picked, so a surviving selection is
        // kept.
        if (!patternAdapter.hasSelection()) {
            patternAdapter.selectPosition(getDefaultPatternIndex());
        }

        CameraPatternAdapter adapter = patternAdapter;
        if (adapter.hasSelection()) {
            RecyclerViewUtils.scrollToItemOrPost(subMenuRecyclerView, adapter.getSelectedPosition(), true);
        }
    }

    /**
     * The palette is set synchronously. Applying the effect and updating product info wait until
     * the pattern reload completes, so the effect uses the reloaded pattern list.
     */
    public void selectPalette(final int position) {
        selectPaletteItem(position);
        notifyPreviewChanged();
        initActionButtons();

        reloadPatternsIfNeeded().subscribe(
                RxConsumers.fromAction(this::afterSelectionUpdate));
    }

    private void afterSelectionUpdate() throws Exception {
        applyEffectFromSku();
        updateProductInfo();
        if (fromIntent || isVideoIntent) {
            updatePurchaseBar();
        }
    }

    /**
     * Hook for a sku series change: shows the product info of the unit's current items (none
     * while no palette is picked, as when the panel has just opened).
     */
    protected void refreshProductInfo(SkuUnit2 unit) {
        if (paletteAdapter.hasSelection()) {
            updateProductInfo();
        }
    }

    protected boolean updateProductInfo() {
        // Without control it returns false and logs nothing.
        if (!buttonController.hasControl()) return false;

        // The material id is empty when no palette is picked. The third argument always reads the
        // selected palette item.
        String materialId = paletteAdapter.hasSelection()
                ? ((ColorItemAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getGuid() : "";
        return logPanelEvent(
                patternAdapter.hasSelection()
                        ? patternAdapter.getSelectedItem().getGuid() : "",
                materialId,
                ((ColorItemAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette().getColorNumber());
    }

    /**
     * The palette is selected and scrolled into view, set on the SKU unit, and its SKU metadata is
     * fetched.
     */
    void selectPaletteItem(final int position) {
        paletteAdapter.selectPosition(position);
        RecyclerViewUtils.scrollToItemWithRetry(paletteRecyclerView, position);
        SkuUnit2.Palette palette = ((ColorItemAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette();
        skuUnit.setPalette(palette);
        fetchSkuMetadata(palette.getSkuId());
    }

    /**
     * This follows every palette change, both in selectPalette and in updatePaletteSelection,
     * before patterns are reloaded.
     */
    void notifyPreviewChanged() {
        skuUnit.getPatternByCurrentPalette(true);
    }

    /** A palette was picked: the pattern follows it (as in selectPalette). */
    @Override
    protected void updatePaletteSelection() {
        notifyPreviewChanged();
    }

    /** The patterns are listed again for the picked palette, and one is picked (as in selectPalette). */
    @Override
    protected io.reactivex.Completable initPatternSelectionRx() {
        return reloadPatternsIfNeeded();
    }

    /**
     * The pattern list and the top spacer are shown alternately, never both.
     */
    void initLocalSku2(boolean isExclusive) {
        getPatternRecycler().setVisibility(isExclusive ? View.VISIBLE : View.GONE);
        findChildView(R.id.liveColorContainerViewTopSpace).setVisibility(isExclusive ? View.GONE : View.VISIBLE);
    }

    /**
     * Used by the NONE palette item and by resetPanel with index 0. It empties the pattern list
     * and resets the SKU unit's items. For intent launches it puts the purchase bar into its
     * "please select a product" state. With consultation enabled, it refills the pattern adapter
     * from the query scheduler without switching back to the main thread.
     */
    void refreshForPaletteIndex(int position) {
        paletteAdapter.selectPosition(position);
        patternAdapter.replaceItems(new java.util.ArrayList<>());

        initActionButtons();

        releaseBusyIndicator();
        skuUnit.resetItems();

        if (fromIntent) {
            loadLocalSkuAsync(true);
        }

        initPalettePosition();

        if (VideoConsultationUtility.isEnabled()) {
            io.reactivex.Single.fromCallable(this::createLocalSkuCompletable)
                    .subscribeOn(DatabaseAccessor.queryScheduler)
                    .flatMap((io.reactivex.functions.Function) (io.reactivex.functions.Function<List, io.reactivex.SingleSource>) this::setPatternHolders)
                    .subscribe(RxSchedulers.defaultHandler());
        }
    }

    private io.reactivex.SingleSource setPatternHolders(List patterns) throws Exception {
        return patternAdapter.loadPatterns(patterns);
    }

    /**
     * All four are first set in setupRecyclerViews, so resetPanel does nothing before views are
     * initialised.
     */
    private boolean canRefresh() {
        return paletteAdapter != null &&
                patternAdapter != null &&
                paletteRecyclerView != null &&
                subMenuRecyclerView != null;
    }

    @Override
    public void resetPanel() {
        if (!ActivityGuard.ofFragment(this).pass()) {
            return;
        }

        if (!canRefresh() || skuUnit == null) {
            return;
        }

        refreshForPaletteIndex(0);
        RecyclerViewUtils.scrollToItem(paletteRecyclerView, 0);
        releasePanels();
        skuUnit.resetItems();
    }

    /**
     * With a SKU unit and a template name for this beauty mode, the panel is rebuilt from the live
     * makeup settings and any error goes to onSkuFailed. Otherwise only the palette matching the
     * stored palette guid is picked, consultation products are set or cleared, and the busy
     * indicator is released.
     */
    @Override
    public final void applyEffectSettings() {
        if (skuUnit != null && !TextUtils.isEmpty(BaseCameraController.getTemplateName(getBeautyMode()))) {
            initPanelAsync(false, MakeupSetting.fromLive(MakeupSpecManager.getInstance(), getBeautyMode(), getItemSubType()))
                    .subscribe(io.reactivex.internal.functions.Functions.EMPTY_ACTION, CameraPatternPalettePanel::onSkuFailed);
        } else {
            if (paletteAdapter != null) {
                paletteAdapter.selectPosition(paletteAdapter.indexOf(MakeupSpecManager.getInstance().getPaletteGuid(getBeautyMode())));

                if (buttonController.hasControl() && buttonController.isInConsultation()) {
                    Map<String, QueryProductBySkuResponse> map = VideoConsultationUtility.getInstance().getProductMap();
                    paletteAdapter.setProducts(map, applyEffectCtrl);
                } else {
                    paletteAdapter.clearProducts();
                }
            }
            releaseBusyIndicator();
        }
    }

    private static void onSkuFailed(Throwable e) throws Exception {
        Log.e(LOG_TAG, "onEffectSettingChanged", e);
    }

    @Override
    public void onFling(final FlingGestureListener.Direction direction) {
        switch (direction) {
            case LEFT:
            case RIGHT:
                break;
            default:
                return;
        }
        ColorItemAdapter adapter = getPaletteAdapter();
        // Flings are ignored while the palette is empty or makeup is still being applied.
        if (adapter == null || adapter.getEntryCount() == 0 || LiveMakeupCtrl.isApplying()) {
            return;
        }

        // With no selection the search starts from position 0. currentIndex is fixed at 1, so
        // getNextFlingIndex never returns 0 here.
        int position = getNextFlingIndex(direction , 1, adapter.getEntryCount(), adapter.hasSelections() ? adapter.getSelectedPositions() : Collections.singleton(0));
        if (position != -1) {
            RecyclerViewUtils.scrollToItem(getColorGridView(), position);
            selectPalette(position);
        }
    }

    /**
     * Example with maxIndex 5 and currentIndex 1: a selection of {3} gives 4 for LEFT and 2 for
     * RIGHT. {1} with RIGHT gives 0, which is below 1, so it wraps to 4. {4} with LEFT gives 5,
     * which is not below 5, so it wraps to 1. Empty candidates make Collections.max throw, and the
     * catch returns currentIndex. -1 comes only when currentIndex is not below maxIndex.
     */
    public static int getNextFlingIndex(FlingGestureListener.Direction direction, int currentIndex, int maxIndex, Collection<Integer> candidates) {
        try {
            int newIndex, dif;
            dif = 1;
            int maxValue = Collections.max(candidates);
            int minValue = Collections.min(candidates);

            // When the selected positions are more than one apart, the step always starts from the
            // highest one, whatever the direction.
            if (maxValue - minValue > 1 || direction == FlingGestureListener.Direction.LEFT) {
                newIndex = maxValue;
            } else {
                newIndex = minValue;
            }
            if (direction != FlingGestureListener.Direction.LEFT) {
                dif = -1;
            }

            // Adjusted index position to the other side
            newIndex += dif;
            // Stepping below currentIndex wraps to the last entry.
            if (newIndex < currentIndex) {
                newIndex = maxIndex - 1;
            }
            // Stepping past the end wraps to currentIndex, or returns -1 when currentIndex itself
            // is out of range.
            if (newIndex >= maxIndex) {
                newIndex = currentIndex < maxIndex ? currentIndex : -1;
            }
            return newIndex;
        } catch (Throwable e) {
            return currentIndex;
        }
    }

    @Override
    protected CameraPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    @Override
    protected final RecyclerView getPatternRecycler() {
        return subMenuRecyclerView;
    }

    @Override
    protected CameraPaletteAdapter getPaletteAdapter() {
        return paletteAdapter;
    }

    @Override
    protected void setExclusiveState(final boolean needToApply) {
        // The log carries a NotAnError throwable, so a stack trace is recorded with this message.
        Log.info(LOG_TAG, "updateMenu needToApply: " + needToApply, new NotAnError());

        TraceSection trace = DebugTrace.begin(LOG_TAG, "updateMenu");
        TraceSection initTrace = DebugTrace.begin(LOG_TAG, "initRecyclerView");

        // Palette and patterns are rebuilt asynchronously. onMenuUpdated runs on the main thread
        // only after the pattern load completes.
        initPaletteRx()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(RxConsumers.fromAction(() -> onMenuUpdated(initTrace, needToApply, trace)));
    }

    private void onMenuUpdated(TraceSection trace, boolean needToApply, TraceSection initTrace) throws Exception {
        trace.close();

        initPicked(needToApply);
        Log.info(LOG_TAG, "end of updateMenu");

        initTrace.close();
    }

    /**
     * When hasBackTargetPalette is true, needToApply applies the SKU effect. Otherwise a pending
     * deep link is applied once and reset to initialDeepLink, then the product name is shown.
     * Without a back target, panels are released. If needToApply, the current effect is applied,
     * and during a consultation its future is registered as a pending effect. The purchase bar and
     * exit animation follow in both cases.
     */
    protected void initPicked(boolean needToApply) {
        TraceSection trace = DebugTrace.begin(LOG_TAG, "updateExclusiveActionBtn");

        initActionButtons();
        trace.close();

        trace = DebugTrace.begin(LOG_TAG, "areItemsReady");
        boolean backTargetAvailable = hasBackTargetPalette();
        trace.close();

        if (backTargetAvailable) {
            if (needToApply) {
                trace = DebugTrace.begin(LOG_TAG, "updatePreview");
                applyEffectFromSku();
                trace.close();
            } else {
                if (deepLink.isPending()) {
                    applyEffectFromSku();
                    deepLink = initialDeepLink;
                }
                trace = DebugTrace.begin(LOG_TAG, "showProductNameAndColorNumber");
                onSkuUnitChanged(skuUnit);
                onPanelEnter();
                trace.close();
            }
        } else {
            trace = DebugTrace.begin(LOG_TAG, "resetUiForNoEffect");
            releasePanels();
            trace.close();
            if (needToApply) {
                trace = DebugTrace.begin(LOG_TAG, "needToApply");
                if (buttonController.isInConsultation()) {
                    ListenableFuture<EffectJob> future = applyCurrentEffect();
                    applyEffectCtrl.addPendingEffect(future);
                } else {
                    applyCurrentEffect();
                }
                trace.close();
            }
        }

        if (fromIntent || isVideoIntent) {
            trace = DebugTrace.begin(LOG_TAG, "updatePurchaseBottomBar");
            updatePurchaseBar();
            trace.close();
        }

        trace = DebugTrace.begin(LOG_TAG, "triggerLayoutHeightChanged");
        triggerExitAnimation();
        trace.close();
    }

    @Override
    protected CameraPatternAdapter createPatternAdapter(RecyclerView recyclerView, boolean isVideoCall) {
        // The recyclerView argument is not read. The field is used instead, and setupRecyclerViews
        // assigns it just before calling this.
        return new CameraPatternAdapter.LivePatternAdapter(this, subMenuRecyclerView, isVideoCall);
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return skuPanelCallback;
    }

    /**
     * getSkuPanelMode returns this SkuPanelListener instance.
     */
    SkuPanel.SkuEventListener skuPanelCallback = new SkuPanelListener();

    void logWithBeautyMode(String message) {
        // A NotAnError throwable is attached so the log line includes the beauty mode and a stack
        // trace.
        Log.info(LOG_TAG, message, new NotAnError("logFabricFor121223, beautyMode: " + getBeautyMode()));
    }

    @Override
    public void refreshUi() {
    }

    @Override
    public void onDestroyView() {
        logWithBeautyMode("onDestroyView");
        super.onDestroyView();
    }

    public int validateSku(String skuTitle) {
        // The result is the palette adapter's index for the given title.
        return paletteAdapter.indexOf(skuTitle);
    }

    public int getPatternIndex(String subSkuTitle) {
        // The result is the pattern adapter's index for the given title.
        return patternAdapter.indexOf(subSkuTitle);
    }

    protected void updatePurchaseBar() {
        // Builtin SKUs have no product, so the purchase bar is hidden.
        if (skuUnit.isBuiltin()) {
            if (purchaseBottomBar != null) {
                purchaseBottomBar.setVisibility(View.GONE);
            }
        } else {
            // The prices are cleared and the button is disabled first, so stale info never shows
            // while a lookup is pending. An empty guid then leaves the bar in that state and shows
            // a toast.
            loadLocalSkuAsync(false);
            String skuGuid = SkuTemplateUtils.isPatternSku(getBeautyMode())?
                    skuUnit.getPattern().getSkuId() : skuUnit.getPalette().getSkuId();
            if (!TextUtils.isEmpty(skuGuid)) {
                // A cached reply is shown at once, with no network call.
                if (productCache.containsKey(skuGuid)) {
                    showProductInfo(productCache.get(skuGuid));
                } else {
                    final List<String> skuList = Collections.singletonList(skuGuid);
                    // The requested guid is captured so the reply can be compared with the
                    // selection at arrival time.
                    final String skuId = skuGuid;
                    FutureHelper.addCallback(NetworkStore.INSTANCE.queryProductBySku(skuList),
                            new FutureCallback<List<QueryProductBySkuResponse>>() {
                                @Override
                                public void onSuccess(List<QueryProductBySkuResponse> result) {
                                    handleResponse(result);
                                }

                                public void handleResponse(List<QueryProductBySkuResponse> responses) {
                                    // An empty reply is routed to onFailure, which leaves the bar
                                    // in its disabled state.
                                    if (CollectionUtils.isEmpty(responses)) {
                                        onFailure(new Throwable("QueryProductBySku returns null"));
                                        return;
                                    }
                                    QueryProductBySkuResponse response = responses.get(0);

                                    if (SkuTemplateUtils.isPatternSku(getBeautyMode())) {
                                        if (patternAdapter == null
                                                || patternAdapter.getSelectedItem() == null) {
                                            onFailure(new IllegalStateException(
                                                    "Pattern adapter: " + patternAdapter +
                                                            (patternAdapter == null ? "" : " , active pattern: " + patternAdapter.getSelectedItem())
                                            ));
                                            return;
                                        }
                                        // A default pattern has no product, so the bar switches to
                                        // the "please select a product" state instead of showing
                                        // the reply.
                                        if (patternAdapter.isDefaultItem(patternAdapter.getSelectedItem())) {
                                            loadLocalSkuAsync(true);
                                        } else {
                                            String materialGuid = patternAdapter.getSelectedItem().getPattern().getSkuId();
                                            // The response is shown and cached only if the
                                            // selected item's sku guid still equals the requested
                                            // guid. A reply that arrives after the user has moved
                                            // on is dropped, and it is not cached either.
                                            if (skuId.equals(materialGuid)) {
                                                showProductInfo(response);
                                                productCache.put(skuId, response);
                                            }
                                        }
                                    } else {
                                        if (paletteAdapter == null
                                                || paletteAdapter.getSelectedItem() == null) {
                                            onFailure(new IllegalStateException(
                                                    "Palette adapter: " + paletteAdapter +
                                                            (paletteAdapter == null ? "" : " , active palette: " + paletteAdapter.getSelectedItem())
                                            ));
                                            return;
                                        }
                                        // Same rule as the pattern branch: a default palette item
                                        // gets the "please select a product" state, and only a
                                        // matching guid is shown and cached.
                                        if (paletteAdapter.isDefaultItem(paletteAdapter.getSelectedItem())) {
                                            loadLocalSkuAsync(true);
                                        } else {
                                            String materialGuid = ((ColorItemAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette().getSkuId();
                                            if (skuId.equals(materialGuid)) {
                                                showProductInfo(response);
                                                productCache.put(skuId, response);
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Throwable propagatedFromTop) {
                                    // The failure is only logged. The button stays disabled with
                                    // prices hidden.
                                    Log.d(LOG_TAG, "", propagatedFromTop);
                                    loadLocalSkuAsync(false);
                                }
                            });
                }
            } else {
                ToastUtils.show(R.string.item_not_available);
            }
        }
    }

    /**
     * Nothing changes once the activity is no longer alive. A sold-out product shows the sold-out
     * view and hides and disables the button, with its listener removed. Otherwise a click adds
     * the product to the cart and sends a hair-cam or live-cam event, depending on the activity's
     * intent.
     */
    private void showProductInfo(final QueryProductBySkuResponse response) {
        if (ActivityUtils.isAlive(getActivity())) {
            updatePriceTexts(response);

            if (soldOutView != null) {
                soldOutView.setVisibility((response.isSoldOut) ? View.VISIBLE : View.GONE);
            }

            if (addToCartButton != null) {
                addToCartButton.setVisibility((!response.isSoldOut) ? View.VISIBLE : View.GONE);
                addToCartButton.setEnabled(!response.isSoldOut);
                addToCartButton.setOnClickListener(response.isSoldOut ? null : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (cameraPageView != null && cameraPageView.getShoppingCartWidget() != null) {
                            ShoppingCartWidget shoppingCartWidget = cameraPageView.getShoppingCartWidget();
                            Long sessionId = shoppingCartWidget.getSessionId();
                            addToCart(response.productId, sessionId);
                        }
                        if (getActivity() != null) {
                            if(CameraCtrl.isHairCamIntent(getActivity().getIntent())) {
                                new YMKHairCamEvent(YMKHairCamEvent.Operation.ADD_TO_CART)
                                        .setProduct(getBeautyMode().getEventFeature(), response.skuGuid, response.skuItemGuid)
                                        .send();
                            } else
                                new YMKLiveCamEvent(YMKLiveCamEvent.Operation.ADD_TO_CART, cameraPageView.getMode(), cameraPageView.getTabCategory2())
                                        .setProduct(getBeautyMode().getEventFeature(), response.skuGuid, response.skuItemGuid)
                                        .send();
                        }
                    }
                });

                if (addToCartText != null) {
                    // A repeat limit of -1 makes the marquee scroll indefinitely. The view must be
                    // selected for the marquee to run.
                    addToCartText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                    addToCartText.setSingleLine(true);
                    addToCartText.setMarqueeRepeatLimit(-1);
                    addToCartText.setSelected(true);
                }
            }

            if (purchaseBottomBar != null) {
                purchaseBottomBar.setEnabled(true);
                purchaseBottomBar.setVisibility(View.VISIBLE);
            }
        }
    }

    private void updatePriceTexts(QueryProductBySkuResponse response) {
        // One fade-in animation, from 0.1 to 1.0 alpha over 300 ms, is shared by both price texts.
        final AlphaAnimation buttonClick = new AlphaAnimation(0.1F, 1.0F);
        buttonClick.setDuration(300);
        buttonClick.setInterpolator(new AccelerateInterpolator());

        if (sellingPriceText != null) {
            sellingPriceText.setText(response.formattedSellingPrice);
            sellingPriceText.setVisibility(View.VISIBLE);

            Runnable startSellingPriceAnimation = () -> startSellingPriceAnimation(buttonClick);
            startSellingPriceAnimation.run();
        }

        if (originalPriceText != null) {
            // The formatted original price is always set. The view is made visible only when both
            // raw prices parse as floats and the original is higher. Example: "20" against "15"
            // shows it, while equal prices or an unparseable value leave it as it was.
            originalPriceText.setText(response.formattedOriginalPrice);

            try {
                if (response.originalPrice != null && response.sellingPrice != null &&
                        Float.valueOf(response.originalPrice) > Float.valueOf(response.sellingPrice)) {
                    originalPriceText.setVisibility(View.VISIBLE);
                    Runnable startOriginalPriceAnimation = () -> startOriginalPriceAnimation(buttonClick);
                    startOriginalPriceAnimation.run();
                }
            } catch (NumberFormatException e) {
                // Do nothing for parsing error
            }
        }
    }

    private void startSellingPriceAnimation(AlphaAnimation buttonClick) {
        sellingPriceText.startAnimation(buttonClick);
    }

    private void startOriginalPriceAnimation(AlphaAnimation buttonClick) {
        originalPriceText.startAnimation(buttonClick);
    }

    /**
     * Clears and hides both prices and hides the sold-out view. With ready true, the button opens
     * a "please select a product" dialog. With false, it is disabled with no listener. In both
     * cases the button stays visible.
     */
    void loadLocalSkuAsync(boolean ready) {
        if (sellingPriceText != null) {
            sellingPriceText.setText("");
            sellingPriceText.setVisibility(View.GONE);
        }
        if (originalPriceText != null) {
            originalPriceText.setText("");
            originalPriceText.setVisibility(View.GONE);
        }

        if (this.addToCartButton != null) {
            if (ready) {
                addToCartButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (ActivityUtils.isAlive(getActivity())) {
                            new AlertDialog.Builder(getActivity())
                                    .hideTitle()
                                    .setMessage(R.string.ycs_please_select_a_product)
                                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                        }
                    }
                });
                addToCartButton.setEnabled(true);
            } else {
                addToCartButton.setOnClickListener(null);
                addToCartButton.setEnabled(false);
            }
            addToCartButton.setVisibility(View.VISIBLE);
        }
        if (soldOutView != null) {
            soldOutView.setVisibility(View.GONE);
        }
    }

    /**
     * On success, a non-null response updates the cart widget's id and quantity and shows the
     * add-to-cart toast, but only while the activity guard passes. Failures are only logged.
     */
    private void addToCart(String productId, Long sessionId) {
        FutureHelper.addCallback(NetworkStore.INSTANCE.addProduct(productId, sessionId), new FutureCallback<AddProductResponse>() {

            @Override
            public void onSuccess(AddProductResponse result) {
                onAddToCartResponse(result);
            }

            public void onAddToCartResponse(AddProductResponse response) {
                if (response != null && ActivityGuard.ofActivity(getActivity()).pass()) {
                    cameraPageView.getShoppingCartWidget().updateCart(response.cartId, response.totalQuantity);
                    ToastUtils.showLayout(getActivity(), R.layout.add_to_cart);
                }
            }

            @Override
            public void onFailure(Throwable t) {
                Log.d(LOG_TAG, "", t);
            }
        });
    }

    @Override
    protected void resetButtonListener() {
        // The consultation panel button is bound to the add-to-cart listener below.
        buttonController.bindClickListener(new VideoConsultationClickListener());
    }

    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        // The add-to-cart button type is used only when meeting info is present.
        return hasMeetingInfo ? VideoConsultationPanelButtonUnit.Type.ADD_TO_CART : VideoConsultationPanelButtonUnit.Type.NONE;
    }

    /**
     * Hook called at the start of initPatternRx, before the pattern list is emptied. It does
     * nothing here.
     */
    void resetPanel2() {
    }

    boolean alwaysReloadPatterns() {
        // Subclasses returning true make reloadPatternsIfNeeded reload patterns even for builtin
        // SKUs.
        return false;
    }

    /**
     * Looks up the product in the consultation utility's own map, not in productCache. The guid is
     * read from the selected pattern or palette before any check, so a selection must exist. A
     * missing widget or product id is logged and ignored. A sold-out product shows a toast.
     * Otherwise the tryout is logged and the product is added to the widget.
     */
    private class VideoConsultationClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            ShoppingCartWidget shoppingCartWidget = cameraPageView.getShoppingCartWidget();
            String baseSkuGuid = SkuTemplateUtils.isPatternSku(getBeautyMode())?
                    patternAdapter.getSelectedItem().getPattern().getSkuId()
                    : ((ColorItemAdapter.PaletteItem) paletteAdapter.getSelectedItem()).getPalette().getSkuId();
            QueryProductBySkuResponse response = VideoConsultationUtility.getInstance().getProduct(baseSkuGuid);

            if (shoppingCartWidget == null) {
                Log.e(LOG_TAG, "OnVideoConsultationPanelButtonClick shoppingCartWidget is null");
                return;
            }

            if (response == null || TextUtils.isEmpty((response.productId))) {
                Log.e(LOG_TAG, "OnVideoConsultationPanelButtonClick QueryProductBySkuResponse=" + response);
                return;
            }

            if (response.isSoldOut) {
                ToastUtils.showLayout(getActivity(), R.layout.sold_out);
            } else {
                logTryoutEvent(YMK1To1TryoutEvent.Operation.ADD_CART);
                if (response.productId != null) {
                    shoppingCartWidget.addProduct(response.productId);
                    shoppingCartWidget.notifyProductAdded(response.productId);
                }
            }
        }
    }
}
