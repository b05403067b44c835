package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.toolbar;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cyberlink.youcammakeup.jniproxy.VenusValues;
import com.google.common.base.Predicate;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace.TraceSection;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EditorFacade;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.GenericItemAction;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.DownloadUseUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.LookApplyHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.MakeupItemTreeManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExtraDownloadCategoryActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationLookHowToUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.lookspanel.LookImageViewHolder;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.lookspanel.LooksImageAdapter;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * The editor's looks toolbar: a row of looks (the first is the original photo, the last a "more"
 * entry to the look store), an intensity slider for the applied look, and long-press favourites.
 * A tap applies the look through the Stylist; the slider re-renders it at another level
 * (LookIntensitySeekBar); a long press offers to add or remove a favourite
 * (LookTouchHandler and LookLongPressAction). A look whose products offer a free sample, or else
 * shopping, shows that button, which opens it as the product's item action does.
 */
public class MakeupLooksBottomToolbar extends EditToolbarPanel {
    private static final String TAG = "MakeupLooksBottomToolbar";
    static final String ORIGINAL_LOOK_ID = "default_original_looks";

    /** The activity may take the look source of the applied look (for saving and analytics). */
    public interface LookSourceHost {
        void setLookSource(Object lookSource);
    }

    /** The edit center whose render was last reported done. */
    DataEditCenter appliedCenter = new DataEditCenter();
    /** The look's original center, loaded once and reused while the slider moves. */
    DataEditCenter loadedCenter = new DataEditCenter();
    /** The center of the look applied by a tap. */
    DataEditCenter dataEditCenter;
    /** A look tapped but not yet loaded. */
    String pendingLookId;
    RecyclerView looksList;
    final EditSession editSession = new EditSession();

    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Executor executor = mainHandler::post;
    private LookRows looksAdapter;
    /** The look store was opened from the row: the looks are read again on return. */
    private boolean storeOpened;
    private LookIntensitySeekBar seekBarUnit;
    private View seekBarContainer;
    private TextView lookNameText;
    private boolean rendering;
    private boolean intensityChanged;
    private LooksImageAdapter.Mode mode = LooksImageAdapter.Mode.ALL;

    /** Whether a look is being applied; a second tap waits until the first is done. */
    static final class EditSession {
        private volatile boolean locked;

        boolean isLocked() {
            return locked;
        }

        void setLocked(boolean locked) {
            this.locked = locked;
        }
    }

    /**
     * Told when a look render is done. onSuccess hands the info to onTaskInfoReady and then
     * applyLook4, which ends the render state, saves the edit as a history step and refreshes the
     * toolbar; subclasses add the look-specific steps and call super.
     */
    @SuppressWarnings("rawtypes")
    class TaskInfoCallback implements FutureCallback {
        @Override
        public void onSuccess(Object result) {
            onSuccess((BeautifierTaskInfo) result);
        }

        public void onSuccess(BeautifierTaskInfo taskInfo) {
            onTaskInfoReady(taskInfo);
        }

        public void onTaskInfoReady(BeautifierTaskInfo taskInfo) {
            applyLook4(taskInfo);
        }

        public void applyLook4(BeautifierTaskInfo taskInfo) {
            rendering = false;
            editSession.setLocked(false);
            // A tapped look's render (the slider's sets its own) makes it the look the slider moves.
            if (!intensityChanged) {
                appliedCenter = dataEditCenter;
            }
            // The look is a step of the photo's history, from which Undo and the rooms entered next read the edit.
            if (getEditViewActivity() != null) {
                getEditViewActivity().saveImageState(false, ImageStateInfo.builder().type(ImageStateInfo.Type.GLOBAL));
            }
            refreshToolbar(false);
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(TAG, "look render failed", t);
            rendering = false;
            editSession.setLocked(false);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.panel_looks;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);
        seekBarContainer = root.findViewById(R.id.seek_bar_unit_looks);
        lookNameText = root.findViewById(R.id.lookName);
        looksList = root.findViewById(R.id.looksList);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        looksAdapter = new LookRows(mode);
        looksAdapter.setLookTouchListener(new LookTouchHandler(this));
        looksList.setAdapter(looksAdapter);
        seekBarUnit = new LookIntensitySeekBar(this, getView());
        seekBarContainer.setVisibility(View.GONE);
        loadLooks();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (storeOpened) {
            storeOpened = false;
            loadLooks();
        }
    }

    @Override
    public void onDestroyView() {
        disposables.clear();
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    protected void onModeChanged(MakeupMode oldMode) {
        refreshToolbar(false);
    }

    LooksImageAdapter getLooksAdapter() {
        return looksAdapter;
    }

    LooksImageAdapter.Mode getMode() {
        return mode;
    }

    /** Switches between every look and the favourites only, and reloads the row. */
    public void setMode(LooksImageAdapter.Mode mode) {
        this.mode = mode;
        if (looksAdapter != null) {
            looksAdapter.setMode(mode);
            loadLooks();
        }
    }

    Executor getExecutor() {
        return executor;
    }

    LookSourceHost getPanelHost() {
        return getActivity() instanceof LookSourceHost ? (LookSourceHost) getActivity() : source -> {
        };
    }

    /**
     * Read as the slider's busy state: true while a look render or any engine task runs, so slider
     * moves wait for it.
     */
    boolean canAdjustSeekBar() {
        return rendering || BeautifierTaskManager.getInstance().isBusy();
    }

    /** Reads the looks (original first) and the favourite marks, then shows them. */
    private void loadLooks() {
        final boolean userMode = mode == LooksImageAdapter.Mode.USER;
        addDisposable(looksAdapter.loadFavoriteList(false)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(result -> {
                    List<YMKPrimitiveData.PrimitiveKind> looks = new ArrayList<>();
                    YMKPrimitiveData.PrimitiveKind original = PanelDataCenter.getLookById(ORIGINAL_LOOK_ID);
                    looks.add(original != null ? original : YMKPrimitiveData.PrimitiveKind.NONE);
                    if (!userMode) {
                        for (YMKPrimitiveData.SourceType source : new YMKPrimitiveData.SourceType[]{
                                YMKPrimitiveData.SourceType.CUSTOM, YMKPrimitiveData.SourceType.DEFAULT,
                                YMKPrimitiveData.SourceType.DOWNLOAD, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION,
                                YMKPrimitiveData.SourceType.MAKEUP_PREMIUM}) {
                            for (String id : PanelDataCenter.getLookIdsBySource(source)) {
                                YMKPrimitiveData.PrimitiveKind look = PanelDataCenter.getLookById(id);
                                if (look != null && !ORIGINAL_LOOK_ID.equalsIgnoreCase(id)) {
                                    looks.add(look);
                                }
                            }
                        }
                    }
                    looksAdapter.setLooks(looks);
                    looksAdapter.insertFavorite(result);
                    if (!looksAdapter.hasSelection()) {
                        // The look the photo wears (its history's current step, at its strength), else the original.
                        DataEditCenter current = EditorFacade.getEditData();
                        int applied = looksAdapter.getPositionOf(current.getLookGuid());
                        if (applied > 0) {
                            appliedCenter = current;
                            setLookName(PanelDataCenter.getLookName(looksAdapter.getPrimitive(applied)));
                        }
                        looksAdapter.setSelectedPosition(Math.max(applied, 0));
                        scrollToSelected(false);
                    }
                    looksAdapter.refreshAdapter();
                    refreshToolbar(false);
                }, t -> Log.e(TAG, "loadLooks", t)));
    }

    /** Applies the look in the given row (a tap, or "skip" in the favourite dialog). */
    void applyLookAt(int position) {
        YMKPrimitiveData.PrimitiveKind look = looksAdapter.getPrimitive(position);
        looksAdapter.setSelectedPosition(position);
        String lookId = position == 0 || TextUtils.isEmpty(look.getGuid()) ? ORIGINAL_LOOK_ID : look.getGuid();
        applyLook(lookId, null, true);
    }

    /**
     * Loads the look's original center (unless one is given) and renders it; the result goes to
     * LookRenderCallback, which installs it in the status manager.
     */
    private void applyLook(final String lookId, DataEditCenter center, final boolean fromUser) {
        pendingLookId = lookId;
        intensityChanged = false;
        if (center != null) {
            renderLook(lookId, center);
            return;
        }
        rendering = true;
        FutureHelper.addCallback(LookApplyHelper.prepareOriginalLook(lookId), new LookLoadCallback(lookId));
    }

    /**
     * Renders a loaded look on the main thread.
     */
    private final class LookLoadCallback extends FileDownloadCallback<DataEditCenter> {
        private final String lookId;

        LookLoadCallback(String lookId) {
            this.lookId = lookId;
        }

        @Override
        public void onSuccess(DataEditCenter loaded) {
            executor.execute(() -> {
                loadedCenter = loaded;
                renderLook(lookId, loaded);
            });
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(TAG, "prepareOriginalLook " + lookId, t);
            executor.execute(() -> {
                rendering = false;
                editSession.setLocked(false);
            });
        }
    }

    @SuppressWarnings("unchecked")
    private void renderLook(String lookId, DataEditCenter center) {
        if (!isAdded()) {
            return;
        }
        rendering = true;
        Stylist.StylistRequest request = new Stylist.StylistRequest.Builder(center,
                BeautifierTaskInfo.newBuilder().build()).build();
        FutureHelper.addCallback(Stylist.getInstance().execute(request),
                new LookRenderCallback(this, center, lookId), executor);
    }

    /** Redraws the favourite marks. */
    void updateFavoriteUi() {
        looksAdapter.refreshAdapter();
    }

    /** Shows the slider for an applied look other than the original, at its level. */
    void refreshToolbar(boolean reload) {
        if (looksAdapter == null || seekBarContainer == null) {
            return;
        }
        if (reload) {
            looksAdapter.refreshAdapter();
        }
        boolean lookApplied = looksAdapter.hasSelection() && looksAdapter.getSelectedPosition() > 0;
        seekBarContainer.setVisibility(lookApplied ? View.VISIBLE : View.GONE);
        if (lookApplied && appliedCenter != null && !intensityChanged && !seekBarUnit.isTracking()) {
            // A tapped look is on at its own values, with no level: the slider stands at full.
            seekBarUnit.setProgress(appliedCenter.getLevel() < 0 ? 100 : appliedCenter.getLevel());
        }
    }

    /** Hides the applied look's slider. */
    void clearMenu() {
        if (seekBarContainer != null) {
            seekBarContainer.setVisibility(View.GONE);
        }
    }

    /** Selects and applies the first look of the row (the first favourite in user mode). */
    void selectFirstLook() {
        int position = mode == LooksImageAdapter.Mode.USER && looksAdapter.getLookCount() > 1 ? 1 : 0;
        applyLookAt(position);
    }

    /** Tells the user that the look was added to the favourites; a removal shows nothing. */
    void setFavoriteSaved(boolean added) {
        if (added && getActivity() != null) {
            Toast.makeText(getActivity(), getString(R.string.look_saved), Toast.LENGTH_SHORT).show();
        }
    }

    private void addDisposable(Disposable disposable) {
        disposables.add(disposable);
    }

    private void onLookClicked(View view, int position) {
        if (editSession.isLocked() || position < 0) {
            return;
        }
        LooksImageAdapter.LookStatus status = looksAdapter.getLookStatus(position);
        if (status != null && status.isLocked()) {
            return;
        }
        editSession.setLocked(true);
        applyLookAt(position);
    }

    private void setLookName(String name) {
        if (lookNameText != null) {
            lookNameText.setText(name);
        }
    }

    private void scrollToSelected(boolean smooth) {
        int position = looksAdapter.getSelectedPosition();
        if (position < 0 || looksList == null) {
            return;
        }
        if (smooth) {
            looksList.smoothScrollToPosition(position);
        } else {
            looksList.scrollToPosition(position);
        }
    }

    /** The "more" entry: the look store, opened as the camera's looks panel opens it. */
    private void openLookStore() {
        storeOpened = true;
        Intent store = new Intent(getActivity(), ExtraDownloadCategoryActivity.class)
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_ID", CategoryType.getId(CategoryType.NATURAL_LOOKS))
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_NAME", getString(R.string.makeup_mode_looks))
                .putExtra("KEY_EXTRA_DOWNLOAD_CATEGORY_TYPE", CategoryType.NATURAL_LOOKS)
                .putExtra("KEY_EXTRA_DOWNLOAD_DISPLAY_TYPE", MakeupItemTreeManager.DisplayMakeupType.Edit.ordinal());
        DownloadUseUtils.putUseFlag(store, true);
        startActivity(store);
    }

    /** The products of each look (the SKU items of its palettes, read from the look as a tap reads it), by look guid. */
    private final Map<String, List<SkuUnit2.SkuItem<?>>> lookProducts = new HashMap<>();

    private static List<SkuUnit2.SkuItem<?>> productsOf(DataEditCenter look) {
        final List<SkuUnit2.SkuItem<?>> products = new ArrayList<>();
        for (BeautyMode mode : look.getBeautyModes()) {
            final String paletteGuid = look.getColorSlot(mode).getPaletteGuid();
            final PaletteInfoDao.PaletteInfo palette = TextUtils.isEmpty(paletteGuid) ? null
                    : PaletteInfoDao.get(DatabaseAccessor.getReadableDatabase3(), paletteGuid);
            if (palette != null && !TextUtils.isEmpty(palette.skuGuid)) {
                products.add(new SkuUnit2.Palette(SkuManager3.getInstance().getSku(palette.skuGuid, false), paletteGuid));
            }
        }
        return products;
    }

    private static SkuUnit2.SkuItem<?> productOf(List<SkuUnit2.SkuItem<?>> products, Predicate<SkuUnit2.SkuItem<?>> offers) {
        for (SkuUnit2.SkuItem<?> product : products) {
            if (offers.apply(product)) {
                return product;
            }
        }
        return null;
    }

    /** Takes a look's products once the look is read, and shows its row's button. */
    private final class LookProductsCallback extends FileDownloadCallback<DataEditCenter> {
        private final String lookId;

        LookProductsCallback(String lookId) {
            this.lookId = lookId;
        }

        @Override
        public void onSuccess(DataEditCenter look) {
            lookProducts.put(lookId, productsOf(look));
            final LookImageViewHolder holder = LooksImageAdapter.getViewHolder(looksList, looksAdapter.getPositionOf(lookId));
            if (holder != null) {
                showProductButton(holder, lookProducts.get(lookId));
            }
        }

        @Override
        public void onFailure(Throwable t) {
            Log.e(TAG, "products of look " + lookId, t);
        }
    }

    /** The looks row with its last entry "more" (the look store) and each look's product button. */
    private final class LookRows extends LooksImageAdapter {
        LookRows(LooksImageAdapter.Mode mode) {
            super(MakeupLooksBottomToolbar.this.getActivity(), mode);
        }

        int getLookCount() {
            return super.getItemCount();
        }

        @Override
        public int getItemCount() {
            return getLookCount() + 1;
        }

        @Override
        public void onBindViewHolder(@NonNull LookImageViewHolder holder, int position) {
            holder.setFreeSampleVisible(false);
            holder.setShoppingCartVisible(false);
            if (position == getLookCount()) {
                holder.setMoreBtnVisible(true);
                holder.itemView.setOnTouchListener(null);
                holder.itemView.setOnClickListener(v -> openLookStore());
                return;
            }
            super.onBindViewHolder(holder, position);
            final String lookId = getPrimitive(position).getGuid();
            final List<SkuUnit2.SkuItem<?>> products = lookProducts.get(lookId);
            if (position == 0 || TextUtils.isEmpty(lookId)) {
                return;
            }
            if (products == null) {
                lookProducts.put(lookId, new ArrayList<>());
                FutureHelper.addCallback(LookApplyHelper.prepareOriginalLook(lookId), new LookProductsCallback(lookId), executor);
                return;
            }
            showProductButton(holder, products);
        }
    }

    /** The look's free sample button if one of its products offers it, else its shopping cart if one shops. */
    private void showProductButton(LookImageViewHolder holder, List<SkuUnit2.SkuItem<?>> products) {
        final SkuUnit2.SkuItem<?> freeSample = productOf(products, SkuUnit2.SkuItem::isFreeSampleEnabled);
        final SkuUnit2.SkuItem<?> shopping = productOf(products, SkuUnit2.SkuItem::isShoppingEnabled);
        if (freeSample != null) {
            holder.showButtonType(ConsultationLookHowToUnit.LookButtonType.FREE_GIFT);
            holder.itemView.findViewById(R.id.item_free_sample_button).setOnClickListener(v -> new GenericItemAction().openFreeSample(getActivity(), freeSample));
        } else if (shopping != null) {
            holder.showButtonType(ConsultationLookHowToUnit.LookButtonType.SHOPPING_CART);
            holder.itemView.findViewById(R.id.item_shopping_cart_button).setOnClickListener(v -> new GenericItemAction().openShoppingCart(getActivity(), shopping));
        }
    }

    // Accessors named by the toolbar's inner classes (LookIntensitySeekBar, LookRenderCallback,
    // LookTouchHandler, LookLongPressAction).

    static void dispatchLookClick(MakeupLooksBottomToolbar toolbar, View view, int position) {
        toolbar.onLookClicked(view, position);
    }

    static void keepDisposable(MakeupLooksBottomToolbar toolbar, Disposable disposable) {
        toolbar.addDisposable(disposable);
    }

    static void updateLookName(MakeupLooksBottomToolbar toolbar, String name) {
        toolbar.setLookName(name);
    }

    static void startApplyLook(MakeupLooksBottomToolbar toolbar, String lookId, DataEditCenter center, boolean fromUser) {
        toolbar.applyLook(lookId, center, fromUser);
    }

    /** The slider changed the applied look's intensity. */
    static void setIntensityChanged(MakeupLooksBottomToolbar toolbar, boolean changed) {
        toolbar.intensityChanged = changed;
    }

    /** Records how the applied look relates to the favourites, for the apply event. */
    static void recordFavoriteUse(String lookId, YMKApplyBaseEvent.FavoriteUse use) {
        Log.d(TAG, "favorite use " + use + " for " + lookId);
        YMKApplyBaseEvent.setFavoriteUse(use);
    }

    /** A render of the look starts. */
    static void setRendering(MakeupLooksBottomToolbar toolbar, boolean rendering) {
        toolbar.rendering = rendering;
    }

    static void scrollToSelectedLook(MakeupLooksBottomToolbar toolbar, boolean smooth) {
        toolbar.scrollToSelected(smooth);
    }

    /**
     * Seek bar for the look's intensity. Each move by the user re-renders the current look at the new
     * level.
     */
    static class LookIntensitySeekBar extends SeekBarUnit.LooksSeekBarUnit {
        final MakeupLooksBottomToolbar toolbar;

        LookIntensitySeekBar(MakeupLooksBottomToolbar toolbar, View seekBarLayout) {
            super(seekBarLayout);
            this.toolbar = toolbar;
        }


        @Override
        protected void onValueChanged(final int value, boolean fromUser, boolean touchEnd) {
            // Only changes made by the user start a render, so setting the bar from code never
            // re-renders the look.
            if (fromUser) {
                YMKApplyBaseEvent.recordUserApply();
                // While the finger is still down (touchEnd false), the render runs in wait mode. The
                // render on release runs without it.
                dispatchProgress(value, !touchEnd);
            }
        }

        @Override
        protected boolean isBusy() {
            return toolbar.canAdjustSeekBar();
        }

        private void dispatchProgress(final int targetLevel, final boolean waitMode) {
            MakeupLooksBottomToolbar.setIntensityChanged(toolbar, true);
            // Use applied look first
            final String lookId = toolbar.appliedCenter.getLookId();
            final ListenableFuture<DataEditCenter> future;
            // Which look to load, in this order: the applied look is reloaded if it differs from the
            // loaded one. Otherwise the pending look is loaded when nothing is loaded yet. Otherwise
            // loadedCenter is reused with no load.
            if (!TextUtils.isEmpty(lookId) && !lookId.equals(toolbar.loadedCenter.getLookId())) {
                future = LookApplyHelper.prepareOriginalLook(lookId);
            } else if ((!TextUtils.isEmpty(toolbar.pendingLookId)
                    && TextUtils.isEmpty(toolbar.loadedCenter.getLookId()))
                    ) {
                future = LookApplyHelper.prepareOriginalLook(toolbar.pendingLookId);
            } else {
                future = Futures.immediateFuture(toolbar.loadedCenter);
            }
            // The load callback and the later render are both wrapped with this ref, which is built
            // from the toolbar and its activity.
            final ActivityUtils.Ref h2 = ActivityGuard.guard(ActivityGuard.guard(toolbar), ActivityGuard.guard(toolbar.getActivity()));
            FutureHelper.addCallback(future, ActivityGuard.guard(h2, new FileDownloadCallback<DataEditCenter>() {
                @Override
                public void onSuccess(DataEditCenter value) {
                    onLookLoaded(value);
                }

                @Override
                public void onFailure(Throwable t) {
                    // A failed look load is not rendered, so the intensity change marked above is
                    // cleared.
                    MakeupLooksBottomToolbar.setIntensityChanged(toolbar, false);
                }

                private void onLookLoaded(DataEditCenter loadedCenter) {
                    // The loaded center is stored even if it is then dropped below, so the next change
                    // can reuse it without loading again.
                    toolbar.loadedCenter = loadedCenter;
                    final DataEditCenter center = toolbar.loadedCenter;
                    // The user may have picked another look while this one loaded. A result whose id
                    // does not match the adapter's current look (ignoring case) is dropped without a
                    // render.
                    if (center.getLookId() == null
                            || toolbar.getLooksAdapter().getCurrentLook() == null
                            || !center.getLookId().equalsIgnoreCase(toolbar.getLooksAdapter().getCurrentLook().getId())) {
                        return;
                    }
                    final VenusValues values = VenusHelper.toVenusValues(center);
                    // The look's values are recomputed for targetLevel, and the level is stored on the
                    // new center as well.
                    final DataEditCenter newCenter = VenusHelper.withVenusValues(center,
                            VenusHelper.getInstance().computeValues(values, targetLevel));
                    newCenter.setLevel(targetLevel);

                    // Both variants skip detection. Only wait mode adds keepOriginal.
                    final BeautifierTaskInfo taskInfo = waitMode ? BeautifierTaskInfo.newBuilder().keepOriginal().skipDetection().build() : BeautifierTaskInfo.newBuilder().skipDetection().build();
                    final Stylist.StylistRequest request = new Stylist.StylistRequest.Builder(newCenter, taskInfo).build();
                    toolbar.getExecutor().execute(ActivityGuard.guard(h2, new Runnable() {
                        @Override
                        public void run() {
                            MakeupLooksBottomToolbar.setRendering(toolbar, true);
                            FutureHelper.addCallback(
                                    Stylist.getInstance().execute(request),
                                    toolbar.new TaskInfoCallback() {
                                        @Override
                                        public void onSuccess(BeautifierTaskInfo taskInfo) {
                                            onTaskInfoReady(taskInfo);
                                        }

                                        @Override
                                        public void onTaskInfoReady(BeautifierTaskInfo taskInfo) {
                                            // appliedCenter and the status manager are updated only
                                            // when the render reports its task info. The look source
                                            // is replaced only when the new center has one.
                                            toolbar.appliedCenter = newCenter;
                                            if (toolbar.appliedCenter.getLookSource() != null) {
                                                toolbar.getPanelHost().setLookSource(toolbar.appliedCenter.getLookSource());
                                            }
                                            EditorFacade.statusManager.applyCenter(toolbar.appliedCenter);
                                            super.onTaskInfoReady(taskInfo);
                                        }
                                    });
                        }
                    }));
                }

            }));

        }
    }

    /**
     * Callback run when a look's task succeeds; it keeps the edit center and look id it was created
     * with.
     */
    static class LookRenderCallback extends MakeupLooksBottomToolbar.TaskInfoCallback {
        final MakeupLooksBottomToolbar toolbar;
        final DataEditCenter lookCenter;
        final String targetLookId;

        LookRenderCallback(MakeupLooksBottomToolbar toolbar, DataEditCenter dataEditCenter, String lookId) {
            // The superclass is an inner class of the toolbar, so it needs the enclosing instance.
            toolbar.super();
            this.toolbar = toolbar;
            lookCenter = dataEditCenter;
            targetLookId = lookId;
        }

        @Override
        public void onSuccess(Object o) {
            // Any result that is not a BeautifierTaskInfo fails here with a ClassCastException.
            applyLook4((BeautifierTaskInfo) o);
        }

        @Override
        public void applyLook4(BeautifierTaskInfo info) {
            TraceSection trace = DebugTrace.begin("MakeupLooksBottomToolbar",
                    "applyLook(style)::onSuccess");
            // This only starts loading the look's data, so the name update happens separately from the
            // steps that follow.
            loadLookData();
            LookApplyHelper.applyVenusValues(lookCenter);
            Stylist.getInstance().update();
            // The new edit center is installed in the status manager and the toolbar before the base
            // handling runs below.
            StatusManager.getInstance().setDataEditCenter(lookCenter);
            this.toolbar.dataEditCenter = lookCenter;
            super.applyLook4(info);
            trace.close();
        }

        // Loads the look's primitive data on the main thread and hands its name to the toolbar.
        private void loadLookData() {
            LookRenderCallback callback = this;
            MakeupLooksBottomToolbar.keepDisposable(this.toolbar,
                    PanelDataCenter.getLookAsync(targetLookId).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(kind -> callback.onLookDataLoaded(kind), com.pf.common.rx.RxSchedulers.ERROR_CONSUMER));
        }

        private void onLookDataLoaded(YMKPrimitiveData.PrimitiveKind kind) throws Exception {
            // A null kind leaves the toolbar's look name unchanged.
            if (kind == null) {
                return;
            }
            LookRenderCallback callback = this;
            Globals.post(() -> callback.onLookDataReady(kind));
        }

        private void onLookDataReady(YMKPrimitiveData.PrimitiveKind kind) {
            MakeupLooksBottomToolbar.updateLookName(this.toolbar, PanelDataCenter.getLookName(kind));
        }
    }

    /**
     * Tells a tap from a long press on a look tile by elapsed time. Lifting within 250 ms is a tap;
     * staying down that long runs the long-press action.
     */
    static class LookTouchHandler implements LooksImageAdapter.LookTouchListener {
        final MakeupLooksBottomToolbar toolbar;
        private final Runnable longPressRunnable = new LookLongPressAction(this);
        private long longPressDelay = 250L;
        private long downTimeMillis;
        MotionEvent lastEvent;
        int position = -1;

        LookTouchHandler(MakeupLooksBottomToolbar toolbar) {
            this.toolbar = toolbar;
        }

        @Override
        public boolean onTouch(final View view, MotionEvent event, final int position) {
            // The latest event and position are kept because the long-press runnable replays this
            // event's coordinates.
            lastEvent = event;
            this.position = position;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downTimeMillis = System.currentTimeMillis();
                view.postDelayed(longPressRunnable, longPressDelay);
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // If the finger lifts after the delay, the long press has already run and no tap is
                // reported. A lift outside the view plus the touch slop reports no tap either.
                if (System.currentTimeMillis() - downTimeMillis < longPressDelay) {
                    view.removeCallbacks(longPressRunnable);
                    if (isWithinBounds(view, event.getX(), event.getY(),
                            (float) ViewConfiguration.get(view.getContext()).getScaledTouchSlop())) {
                        MakeupLooksBottomToolbar.dispatchLookClick(toolbar, view, position);
                    }
                }
            } else if (event.getAction() == MotionEvent.ACTION_CANCEL || !isWithinBounds(view, event.getX(), event.getY(),
                    (float) ViewConfiguration.get(view.getContext()).getScaledTouchSlop())) {
                // A cancel, or any other action such as a move once it leaves the view plus the touch
                // slop, cancels the long press.
                view.removeCallbacks(longPressRunnable);
            }
            // Returns false so the event still reaches the normal touch handling.
            return false;
        }

        private boolean isWithinBounds(View v, float x, float y, float slop) {
            // Coordinates are view-local, and the bounds are widened by slop on every side. For
            // example, with a width of 100 and a slop of 8, x is accepted from -8 up to but not
            // including 108.
            return x >= -slop && y >= -slop && x < (float) (v.getRight() - v.getLeft()) + slop && y < (float) (v.getBottom() - v.getTop()) + slop;
        }
    }
}
