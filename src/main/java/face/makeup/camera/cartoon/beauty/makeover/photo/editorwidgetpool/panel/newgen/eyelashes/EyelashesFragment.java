package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.eyelashes;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.FeatureCategoryBar;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;

import io.reactivex.Completable;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import w.BarrierView;

/**
 * The editor's eyelashes panel. It holds the eyelashes and mascara tabs (EyelashesController and
 * MascaraController, one list each) above an intensity slider, and is the host the controllers
 * and their base EyelashesSkuPanel call back: the selected pattern and palette, the brand (normal
 * or custom SKU) mode, the pending SKU selection, and applying the SKU unit to the photo.
 */
public class EyelashesFragment extends EditingSessionPanel {
    private static final String TAG = "EyelashesFragment";
    private static final AtomicInteger USER_ACTIONS = new AtomicInteger();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> skuWhiteList = new HashSet<>();
    private final Set<String> patternWhiteList = new HashSet<>();

    /** The panel's two tabs (FeatureCategoryBar), eyelashes first. */
    private static final FeatureCategoryBar.CategoryItem EYELASHES_TAB = new FeatureCategoryBar.CategoryItem(R.string.eyelashes_category_eyelashes);
    private static final List<FeatureCategoryBar.CategoryItem> TABS = Arrays.asList(EYELASHES_TAB, new FeatureCategoryBar.CategoryItem(R.string.eyelashes_category_mascara));

    private EyelashesController controller;
    private MascaraController mascaraController;
    private SeekBarUnit seekBarUnit;
    private SkuUnit2 attachedSkuManager;
    private SkuUnit2.SelectionCallback pendingSelection;
    private SkuUnit2.Palette currentPalette = SkuUnit2.Palette.NONE;
    private SkuUnit2.Pattern2 currentPattern = SkuUnit2.Pattern2.NONE;
    private boolean customBrand;
    private boolean active;
    private boolean changed;
    private boolean deferredPending;

    /** Counts the user's taps on the eyelash lists (for the feature-usage report). */
    static void trackUserAction() {
        Log.d(TAG, "user action #" + USER_ACTIONS.incrementAndGet());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_LASHES;
    }

    BeautyMode getMode() {
        return getBeautyMode();
    }

    SeekBarUnit getSeekBarUnit() {
        return seekBarUnit;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.panel_eyelashes, container, false);
        ((SeekBar) root.findViewById(R.id.unitSeekBar)).setProgress(YMKPrimitiveData.DEFAULT_INTENSITY);
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        seekBarUnit = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean isTrack) {
                // A drag re-applies the lashes or mascara in use at the new intensity.
                if (fromUser && attachedSkuManager != null) {
                    applySkuAndFinish(attachedSkuManager, true, false, EyelashesSkuPanel.OnFinishedCallback.EMPTY);
                }
            }
        };
        controller = new EyelashesController(this, getView());
        mascaraController = new MascaraController(this, getView());
        findView(R.id.mascaraContainer).setVisibility(View.GONE);
        new FeatureCategoryBar(getView()) {
            @Override
            protected List<CategoryItem> getCategories() {
                return TABS;
            }

            @Override
            protected int getDefaultIndex() {
                return 0;
            }

            @Override
            protected float getVisibleCount() {
                // The tab in use between its neighbours, each name whole.
                return TABS.size() + 1;
            }

            /** Shows the selected tab's list. */
            @Override
            protected void onCategorySelected(CategoryItem item, boolean clicked) {
                findView(R.id.eyelashContainer).setVisibility(item == EYELASHES_TAB ? View.VISIBLE : View.GONE);
                findView(R.id.mascaraContainer).setVisibility(item == EYELASHES_TAB ? View.GONE : View.VISIBLE);
            }
        }.bind();
    }

    /**
     * The lists load once each unit has picked its SKU (the builtin one when no brand SKU is on
     * offer); the eyelashes apply, the mascara shades are listed for a tap.
     */
    @Override
    protected Completable applyTemplate(MakeupSetting setting) {
        return applySkuUnit(controller.getSkuManager()).flatMapCompletable(apply -> {
            controller.applyAndFinish(apply, true, true, false, EyelashesController.DefaultCallback.DEFAULT);
            return applySkuUnit(mascaraController.getSkuManager()).flatMapCompletable(picked -> {
                mascaraController.refreshPreview(false, false, false, EyelashesSkuPanel.OnFinishedCallback.EMPTY);
                return Completable.complete();
            });
        });
    }

    @Override
    public void onDestroyView() {
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    // ---- State read by the controller

    /** Whether the photo's session already carries a look, whose lashes the list must show. */
    boolean hasLiveLooks() {
        return getSessionData() != null && !TextUtils.isEmpty(getSessionData().getLookId());
    }

    SkuUnit2.Palette getCurrentPalette() {
        return currentPalette;
    }

    String getCurrentPatternGuid() {
        return currentPattern.getId();
    }

    boolean hasPendingSelection() {
        return pendingSelection != null;
    }

    /** Custom-brand (SKU) mode: the list's own touch handling is used. */
    boolean getBrandUI() {
        return customBrand;
    }

    /** The non-deleted SKUs are shown without waiting for a selection step. */
    boolean isNeedShowNonDeletedSku() {
        return attachedSkuManager == null;
    }

    // ---- Selection

    void selectPattern(SkuUnit2.Pattern2 pattern) {
        currentPattern = pattern == null ? SkuUnit2.Pattern2.NONE : pattern;
    }

    void resetDefaultSku() {
        currentPalette = SkuUnit2.Palette.NONE;
    }

    void resetSelection() {
        currentPattern = SkuUnit2.Pattern2.NONE;
        currentPalette = SkuUnit2.Palette.NONE;
    }

    void resetSkuSelection() {
        pendingSelection = null;
        skuWhiteList.clear();
    }

    /** Returns whether there was a SKU white list to clear. */
    boolean clearSkuWhiteList() {
        boolean hadList = !skuWhiteList.isEmpty();
        skuWhiteList.clear();
        return hadList;
    }

    void clearPatternWhiteList() {
        patternWhiteList.clear();
    }

    void selectNormalBrand() {
        customBrand = false;
    }

    void selectCustomBrand() {
        customBrand = true;
    }

    /**
     * Runs the callback once the SKU selection settles: at once when nothing is pending, else when
     * the next applySkuAndFinish ends.
     */
    void setSelectionCallback(SkuUnit2.SelectionCallback callback) {
        if (deferredPending) {
            pendingSelection = callback;
            return;
        }
        pendingSelection = null;
        callback.onSelected();
    }

    /** Drops cached work; true when a change is still running, so the caller defers its apply. */
    boolean clearCache() {
        return deferredPending;
    }

    void runDeferred(Runnable runnable) {
        mainHandler.post(runnable);
    }

    // ---- Applying

    void attachSkuManager(SkuUnit2 skuManager, boolean updateUi) {
        attachedSkuManager = skuManager;
        if (updateUi) {
            refreshPanel();
        }
    }

    /**
     * Applies the SKU unit's effect to the photo: its pattern and palette become the session's
     * eyelashes (none without a pattern) and the Stylist renders the session; then calls back
     * (also on failure).
     */
    void applySkuAndFinish(SkuUnit2 skuManager, boolean apply, boolean showBusy, final EyelashesSkuPanel.OnFinishedCallback callback) {
        attachedSkuManager = skuManager;
        if (!apply) {
            finish(callback);
            return;
        }
        deferredPending = true;
        final BusySession busy = showBusy ? showBusy() : null;
        SkuUnit2.Pattern2 pattern = skuManager.getPattern();
        SkuUnit2.Palette palette = skuManager.getPalette();
        getSessionData().setEyeLashes(TextUtils.isEmpty(pattern.getId()) ? null : new DataEditCenter.ColorSlotBase(skuManager.getSku(),
                pattern.getId(), palette.getId(), PanelDataCenter.getColorsOfPalette((YMKPrimitiveData.PaletteData) palette.getData()), seekBarUnit.getProgress()));
        refreshPanel();
        FutureHelper.addCallback(applyStyle(new Stylist.StylistRequest.Builder(new DataEditCenter(getSessionData()),
                BeautifierTaskInfo.newBuilder().withHistory().withPreview().withProcessedImage().build())
                .setCallback(Stylist.getInstance().resultCallback).build()), new FileDownloadCallback<BeautifierTaskInfo>() {
            @Override
            public void onFailure(Throwable t) {
                Log.e(TAG, "applySkuAndFinish", t);
            }

            @Override
            public void onFinally() {
                closeBusy(busy);
                finish(callback);
            }
        });
    }

    private void finish(EyelashesSkuPanel.OnFinishedCallback callback) {
        deferredPending = false;
        SkuUnit2.SelectionCallback selection = pendingSelection;
        pendingSelection = null;
        if (selection != null) {
            selection.onSelected();
        }
        callback.onFinished();
    }

    private static void closeBusy(BusySession busy) {
        if (busy != null) {
            busy.close();
        }
    }

    /** A busy indicator for a list load; the controller's task closes it when done. */
    BusySession getPalettes() {
        return showBusy();
    }

    /** The user changed the eyelash SKU: the effect is on again. */
    void notifyChanged() {
        changed = true;
        active = true;
    }

    void setActive(boolean active) {
        this.active = active;
    }

    /** Shows the slider when an eyelash (or mascara) is applied. */
    void refreshPanel() {
        if (seekBarUnit != null) {
            boolean hasEffect = active || changed || !SkuUnit2.Pattern2.NONE.equals(currentPattern) || getSessionData().getEyeLashes() != null;
            seekBarUnit.setEnabled(hasEffect);
        }
    }

    // ---- Host of the mascara list (MascaraController)

    /** The SKU flag of the mascara list: the palette id of the SKU in use. */
    static final class SkuState {
        private String flag = "";

        void setFlag(String flag) {
            this.flag = flag == null ? "" : flag;
        }

        String getFlag() {
            return flag;
        }
    }

    private final SkuState skuState = new SkuState();
    private SkuUnit2.Pattern2 consultationPattern = SkuUnit2.Pattern2.NONE;
    private boolean paletteEnabled = true;
    private boolean skuPanelVisible;

    /** Counts the user's taps on the mascara palettes (for the feature-usage report). */
    static void onPaletteItemClicked() {
        trackUserAction();
    }

    SkuState getSkuState() {
        return skuState;
    }

    void clearEnablePalette(boolean enabled) {
        paletteEnabled = enabled;
    }

    /** The SKU choice goes back to the default (no brand SKU). */
    void resetPanelSku() {
        customBrand = false;
        skuWhiteList.clear();
    }

    void resetSkuPanelState() {
        resetSkuSelection();
        skuPanelVisible = false;
    }

    /** The editor was opened over the live camera (hair cam), whose unit previews the changes. */
    boolean isLivePreview() {
        return isHairCamMode();
    }

    /** A brand consultation session drives the panel. */
    boolean isQuickLaunchConsultation() {
        return QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled();
    }

    /** The pattern the consultation asked for; NONE without one. */
    SkuUnit2.Pattern2 getPatternForConsultation() {
        return consultationPattern;
    }

    BusySession showBusyIndicator(long delayMillis, int textResId) {
        return createBusySession(delayMillis, textResId);
    }

    boolean isSkuPanelVisible() {
        return skuPanelVisible;
    }

    @Override
    public void onButtonAreaVisibilityChanged(SkuUnit2 skuUnit, int visibility) {
        super.onButtonAreaVisibilityChanged(skuUnit, visibility);
        skuPanelVisible = visibility == View.VISIBLE;
    }

    /** Back to no pattern and no palette before colours are applied afresh. */
    void resetEngineState() {
        resetSelection();
        refreshPanel();
    }

    /** The name of the palette in use; null when none is (no tapped palette is then "the one in use"). */
    String getCurrentPaletteName() {
        return currentPalette == SkuUnit2.Palette.NONE || currentPalette.getData() == null
                ? null : currentPalette.getData().getName();
    }

    /** Runs what waited for the current change now. */
    void flushEvents() {
        SkuUnit2.SelectionCallback selection = pendingSelection;
        pendingSelection = null;
        if (selection != null) {
            selection.onSelected();
        }
    }

    /** No change is being applied, so a selection can go ahead at once. */
    boolean isUnitEnabled() {
        return !deferredPending;
    }

    /** Runs the listener once the SKU change being applied is done (see setSelectionCallback). */
    void setSeekBars(SkuUnit2.SelectionCallback listener) {
        setSelectionCallback(listener);
    }

    boolean isPaletteSelected() {
        return currentPalette != SkuUnit2.Palette.NONE;
    }

    /** Palettes may be chosen again. */
    void preparePalette() {
        paletteEnabled = true;
    }

    SkuUnit2.Pattern2 getCurrentState() {
        return currentPattern;
    }

    void selectPalette(SkuUnit2.Palette palette) {
        currentPalette = palette == null ? SkuUnit2.Palette.NONE : palette;
    }

    void selectSku(SkuUnit2 skuManager, boolean reload) {
        attachSkuManager(skuManager, reload);
    }

    void refreshSku(SkuUnit2 skuManager, boolean apply, boolean showBusy, EyelashesSkuPanel.OnFinishedCallback callback) {
        applySkuAndFinish(skuManager, apply, showBusy, callback);
    }

    void notifyPatternIndex() {
        refreshPanel();
    }

    void notifyColorIndex() {
        refreshPanel();
    }

    void notifyBrandChanged() {
        customBrand = false;
    }

    void refreshBrandUI() {
        refreshPanel();
    }

    @Override
    public void onPatternIndexChanged(SkuUnit2 unit, int index) {
        refreshPanel();
    }

    // ---- View

    @Override
    public void hidePanel() {
        super.hidePanel();
        hideBarrier();
    }

    void setVisible(boolean visible) {
        View view = getView();
        if (view != null) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /** Lets touches reach the list while a SKU barrier covers the rest of the screen. */
    void setGrid(RecyclerView grid, BarrierView.OnBarrierTouchListener listener) {
        showBarrier(grid, listener);
    }
}
