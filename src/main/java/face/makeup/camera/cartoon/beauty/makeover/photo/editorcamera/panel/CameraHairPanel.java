/*
 * Drives the live-camera hair dye panel, which works in two modes chosen by whether the SKU unit's
 * current SKU guid equals the "SKU_SET_SKU_ID" marker. In single-SKU mode, a palette list shows
 * one-color or two-color items, and the category button toggles between the two on multi-color
 * SKUs. In SKU-set mode, a second list (paletteAdapter2 in colorRecyclerView) shows set tabs
 * instead. Taps, flings, seek-bar drags and the color-switch button lead to applyPalette or
 * selectSkuSetTab, and the effect is built by buildApplyFuture into a HairDyeSetting and an
 * EffectJob for the camera's makeup control. refreshSku is the common entry on SKU changes: it
 * syncs the category, resets the set list, reloads the palette and then shows one of the two
 * modes, while category and categoryCycle must be kept in step through switchCategory.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.utility.ActivityUtils;
import com.google.common.collect.Iterables;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Runnables;
import com.pf.common.rx.ErrorHandlers;
import com.pf.common.rx.Subscribers;
import com.pf.common.utility.ClickGuards;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.HairDyeSetting;
import com.pf.makeupcam.camera.LiveMakeupCtrl;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKLiveCamEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKTryoutEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter.ColorSlotBase;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuFeatures;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SupportedMode;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusyIndicator;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ExclusiveModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SkuSetCameraUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SkuSetProductItemInfoUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuSetUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ModeUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorPalette;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.SelectableAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye.HairDyePaletteAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye.HairDyePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.skuset.hairdye.HairDyeSkuSetAdapter;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.CompletableObserver;
import io.reactivex.CompletableSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;

public class CameraHairPanel
        extends CameraPatternPalettePanel
{
    /**
     * Pairs each palette category with its label string and the number of colors per item;
     * colorCount is what initPalette asks the SKU unit for, 1 or 2.
     */
    private static enum Category {
        ONE_COLOR(R.string.hair_dye_multi_color_category_one_color, 1),
        TWO_COLORS(R.string.hair_dye_multi_color_category_two_colors, 2);

        private final int stringId;
        private final int colorCount;

        Category(final int stringId, final int colorCount) {
            this.stringId   = stringId;
            this.colorCount = colorCount;
        }
    } // enum Category

    /**
     * Endless iterator over the two categories (ONE_COLOR, TWO_COLORS, ONE_COLOR, …), so each
     * next() on the category button flips the category; it must be kept in step with category by
     * syncCategoryCycle.
     */
    final Iterator<Category> categoryCycle = Iterables.cycle(Category.ONE_COLOR, Category.TWO_COLORS).iterator();

    /**
     * Starts as ONE_COLOR, which leaves the cycle's last returned value equal to the field, so the
     * first button press yields TWO_COLORS.
     */
    Category category = categoryCycle.next();

    /**
     * Created lazily by showProductInfo and reused while its source set is unchanged;
     * selectSkuSetTab calls show() on it, so it must exist before a set tab is tapped.
     */
    SkuSetProductItemInfoUnit productItemInfoUnit;

    /**
     * Color and shine intensity bars; their progress feeds the single-color branch of
     * buildApplyFuture, and they are handed to the SKU unit in updateViews.
     */
    protected SeekBarUnit colorSeekBar;
    protected SeekBarUnit shineSeekBar;
    
    /**
     * Set to true by applyTab whenever a set tab (or NONE) is applied; this class never clears it.
     */
    protected boolean skuSetChanged = false;
    SkuPanel.Callback skuListener = new SkuPanelListener() {
		@Override
		public void onRetry() {

		}
	};

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    protected ListenableFuture<ApplyEffectCtrl.EffectJob> buildApplyFuture() {
        // Builds the apply job from either the selected SKU-set tab or the selected palette item;
        // the colors list, palette guid, pattern guid and SKU id all go into the job, and empty
        // strings stand for "none".
        final List<YMKPrimitiveData.ColorEntry> intensities = new ArrayList<>();
        String paletteGuid = "";
        String patternGuid = "";
        String skuId = "";
        final HairDyeSetting.Builder builder = new HairDyeSetting.Builder();

        // The marker guid means SKU-set mode: colors and ombre values come from the selected tab's
        // supported pattern instead of the palette adapter.
        if ("SKU_SET_SKU_ID".equals(skuUnit.getSku().getGuid())) {
            final SkuSetUnit.Tab item = skuUnit.getSkuSetUnit().getSelectedTab();
            skuId = item.getSku().getId();

            List<String> guids = new ArrayList<>();
            float ombreLineOffset = 0;
            float ombreRange = 0;
            // Tab.NONE and a null pattern both leave ombre offset and range at 0 and the pattern
            // guid empty.
            if (item != SkuSetUnit.Tab.NONE) {
                final SkuSetSupportedPattern supportedPattern = item.getPattern();
                intensities.addAll(SkuSetUnit.colorsOf(supportedPattern));
                guids = SkuSetUnit.Tab.guidsOf(supportedPattern);
                if (supportedPattern != null) {
                    patternGuid = supportedPattern.getPatternGuid();
                    // Ombre values are stored as metadata strings; a missing key parses as "0",
                    // and a non-numeric value makes Float.valueOf throw NumberFormatException out
                    // of this method.
                    ombreRange = Float.valueOf(supportedPattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE) != null ? supportedPattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE) : "0");
                    ombreLineOffset = Float.valueOf(supportedPattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET) != null ? supportedPattern.getMetadata().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET) : "0");
                } else {
                    patternGuid = "";
                }
            } else {
                patternGuid = "";
            }
            builder.setColorData(HairDyeSetting.ofColors(guids, intensities))
                    .setOmbreLineOffset(ombreLineOffset)
                    .setOmbreRange(ombreRange);
        } else {
            // Palette mode needs a selected item; without one the live effect is cleared and a
            // failed future is returned, so callers see the failure rather than a stale effect.
            if (paletteAdapter == null || -1 == paletteAdapter.getSelectedPosition()) {
                Log.e("CameraHairPanel", "[applyEffect] - " + (null == paletteAdapter ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
                clearEffect();
                return Futures.immediateFailedFuture(new IllegalArgumentException("invalid activated position"));
            }

            paletteGuid = ((ColorPalette.Item) paletteAdapter.getSelectedItem()).getPaletteGuid();
            SkuUnit2.Palette pattern = ((ColorPalette.Item<SkuUnit2.Palette>) paletteAdapter.getSelectedItem()).getSkuItem();

            // Two-color items are applied as a pattern (xor ratios and HSL adjust modes), while
            // other items use a single color entry taken with the seek-bar intensities.
            if (pattern.getData().getColorCount() == 2) {
                intensities.addAll(pattern.getColors());
                // blockingGet waits on the pattern lookup, so this branch blocks the calling
                // thread until the pattern data is loaded.
                YMKPrimitiveData.PatternData patternData = PanelDataCenter.getPatternAsync(paletteGuid).blockingGet();
                List<Integer> xorRatioList = (List) PanelDataCenter.getXorRatios(patternData.getGuid(), pattern.getId(), pattern.getColorIndices()).getValue();
                MakeupPattern.MakeupEffects makeupEffects = PanelDataCenter.getMakeupEffects(patternData.getGuid(), pattern.getId());
                List<Integer> hslAdjustMode = new ArrayList<>();
                // The HSL modes come as a comma-separated string, e.g. "1, 2" becomes [1, 2] after
                // trimming; an entry that is not an integer throws NumberFormatException.
                for (String s : makeupEffects.getHslAdjustModes().split(",")) {
                    hslAdjustMode.add(Integer.parseInt(s.trim()));
                }

                float ombreRange = patternData.getOmbreRange();
                float ombreLineOffset = patternData.getOmbreLineOffset();
                // -1 marks an unset ombre value, in which case the builder's own value is left as
                // is.
                if (-1.0f != ombreRange) {
                    builder.setOmbreRange(ombreRange);
                }
                if (-1.0f != ombreLineOffset) {
                    builder.setOmbreLineOffset(ombreLineOffset);
                }
                builder.setColorData(HairDyeSetting.ofPattern(Collections.singletonList(paletteGuid), xorRatioList, hslAdjustMode));
                // The color-switch flag is looked up by the item's effect id at apply time. That means a
                // toggle only takes effect on the next apply.
                builder.setColorSwitched(MakeupSpecManager.getInstance().isColorSwitched(pattern.getId()));
                patternGuid = patternData.getGuid();
            } else {
                // Single-color path: the color entry for the selected palette item is looked up
                // through the SKU unit; null clears the effect and fails the future, the same as
                // an empty selection.
                final YMKPrimitiveData.ColorEntry intensity = getMakeupColor(skuUnit, getBeautyMode(), paletteAdapter);

                if (intensity == null) {
                    clearEffect();
                    return Futures.immediateFailedFuture(new IllegalArgumentException("makeupColor == null"));
                }

                // Current bar positions (both start at 50) override the entry's intensities before
                // it is applied.
                intensity.setColorIntensity(colorSeekBar.getProgress());
                intensity.setShineIntensity(shineSeekBar.getProgress());
                intensities.add(intensity);
                builder.setColorData(HairDyeSetting.ofColors(Collections.singletonList(paletteGuid), intensities));
            }
        }

        // All pieces gathered above go into one job; the suspended flag is copied from the camera
        // settings so a suspended camera still receives the setting.
        final ApplyEffectCtrl.EffectJobBuilder b = camera.getMakeupCtrl().newJobBuilder()
                .setBeautyMode(getBeautyMode())
                .setPaletteGuid(paletteGuid)
                .setPatternGuid(patternGuid)
                .setSkuGuid(skuId)
                .setColors(intensities)
                .setHairDyeSetting(builder.build())
                .setSuspended(cameraSettings.isSuspended());

        // The setting is saved for this beauty mode before the job is applied, so the stored
        // effect reflects this choice even if the apply later fails.
        PanelDataCenter.saveEffectSetting(getBeautyMode(), b.createSetting(0));
        final ApplyEffectCtrl.EffectJob job = b.build();
        return camera.getMakeupCtrl().apply(job);
    }

    @Override
    boolean initColorGrid() {
        // Reports success only when the palette adapter already holds at least one item.
        return paletteAdapter.itemCount() > 0;
    }

    @Override
    protected CameraPaletteAdapter createPaletteAdapter(boolean redColorFirst) {
        // Uses the hair-specific adapter, whose view types COLOR, TWO_COLORS and NONE get separate
        // click listeners in initPaletteListeners.
        return new CameraPaletteAdapter.LiveHairPaletteAdapter(getActivity(), redColorFirst);
    }

    @Override
    ColorSlotBase getSkuDataEditor() {
        // Hair dye color slot from the shared data edit center, used by the base class as the SKU
        // data editor.
        return DataEditCenterProvider.getHairDye();
    }

    @Override
    public SkuPanel.Callback getSkuPanelMode() {
        return skuListener;
    }

    @Override
    protected void releasePanels() {
        // After the base class releases its panels, the color-switch button is hidden as well so
        // it doesn't outlive the palette.
        super.releasePanels();
        hideCloseButton(View.GONE);
    }

    @Override
    void enterPanel() {
        // Reloads the palette with no follow-up action; onPaletteReady inside initPalette still
        // applies the SKU unit's palette.
        initPalette(Runnables.doNothing());
    }

    private void initPalette(Runnable complete) {
        // Clears the list, asks the SKU unit for palettes with 2 colors in the two-color category
        // and 1 otherwise, preloads their thumbnails, then fills the list, applies the current
        // palette, updates the seek bars and finally runs complete.
        preparePalette();
        paletteAdapter.replaceItems(new ArrayList<>());
        final List<SkuUnit2.Palette> items = skuUnit.getPalettes(isTwoColorsCategory() ? 2 : 1);
        // A preload failure is logged and replaced by a completable that completes at once, so the
        // palette still shows even without thumbnails.
        HairDyePaletteAdapter.requestPreload(items)
                .onErrorResumeNext(new Function<Throwable, CompletableSource>() {
                    @Override
                    public CompletableSource apply(Throwable throwable) throws Exception {
                        Log.e("CameraHairPanel", "Something wrong when initHairDyeColorThumbnails", throwable);
                        return CompletableObserver::onComplete;
                    }
                })
                .andThen(io.reactivex.Completable.fromRunnable(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("CameraHairPanel", "CameraHairPanel - initHairDyeColorThumbnails complete.");
                        paletteAdapter.setItems(items);
                        // The category button is shown only for multi-color SKUs, and only they
                        // get a default palette chosen when the SKU unit's palette is missing from
                        // the list.
                        setCategoryVisible(skuUnit.isMultiColorSupported());
                        getPaletteView().setAdapter(paletteAdapter);
                        if (skuUnit.isMultiColorSupported()) {
                            selectDefaultPalette();
                        }
                        initPaletteListeners();
                        // Applies the palette before complete runs, so a complete action that
                        // applies another palette (as onCategoryClick does) wins.
                        onPaletteReady();
                    }
                }))
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .andThen(HairDyePanel.updateSeekBars(skuUnit, colorSeekBar, shineSeekBar))
                .andThen(io.reactivex.Completable.fromRunnable(complete))
                .subscribe(Subscribers.whenComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        Log.d("CameraHairPanel", "CameraHairPanel - initPaletteRecyclerView complete.");
                    }
                }));
    }

    /** The colours are listed: the SKU unit's one (the link's item, else the unit's default) is picked and put on. */
    private void onPaletteReady() {
        // indexOfPalette gives the position of the SKU unit's palette; an invalid position (for
        // instance an empty list) applies nothing.
        final int position = indexOfPalette();
        if (paletteAdapter.isValidPosition(position)) {
            applyPalette(position);
        }
    }

    @Override
    void initPaletteListeners() {
        // One-color and two-color items share colorEventListener; the NONE item gets its own
        // handler that clears the effect.
        paletteAdapter.setViewTypeClickListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.COLOR.ordinal(), colorEventListener);
        paletteAdapter.setViewTypeClickListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.TWO_COLORS.ordinal(), colorEventListener);
        paletteAdapter.setViewTypeClickListener(CameraPaletteAdapter.LiveHairPaletteAdapter.ViewType.NONE.ordinal(), c -> {
            // Tapping NONE when already selected, or while the camera is busy, does nothing;
            // otherwise the selection moves to NONE, the switch button hides, the effect is
            // cleared and the applied info is emptied.
            if (c.getItemPosition() == paletteAdapter.getSelectedPosition()) {
                return true;
            }
            if (cameraSettings.isBusy()) {
                return true;
            }
            onUserSelectPalette();
            selectNone(c.getItemPosition());
            hideCloseButton(View.GONE);
            clearEffect();

            updateAppliedInfo("", "", "");
            return true;
        });
    }

    /**
     * Handles taps on one- or two-color palette items: out-of-range positions are logged and
     * ignored, and a tap while the camera is busy is dropped rather than queued.
     */
    private final SelectableAdapter.OnItemClickListener colorEventListener = c -> {
        final int position = c.getItemPosition();

        if (null == paletteAdapter || position >= paletteAdapter.itemCount()) {
            Log.e("CameraHairPanel", "[oneOrTwoColorsEventListener onTrigger] - " + (null == paletteAdapter ? "palette adapter is null" : "palette adapter position is: " + position + ", bigger or equal than palette adapter size: " + paletteAdapter.itemCount()));
            return true;
        }

        // A tap on the already selected palette item does not apply the effect again.
        if (position == paletteAdapter.getSelectedPosition()) {
            return true;
        }

        if (cameraSettings.isBusy()) {
            return true;
        }

        // Only a valid position is counted as a user choice and applied.
        if (paletteAdapter.isValidPosition(position)) {
            onUserSelectPalette();
            applyPalette(position);
        }
        return true;
    };

    boolean isTwoColorsCategory() {
        // Needs a SKU unit with multi-color support, so on single-color SKUs the panel always
        // loads one-color palettes whatever the category field says.
        return skuUnit != null && skuUnit.isMultiColorSupported() && category == Category.TWO_COLORS;
    }

    void selectDefaultPalette() {
        // Keeps the SKU unit's palette when it is in the list; otherwise picks position 0 in lite
        // mode with no stored pattern guid, else the adapter's default, and writes that choice
        // back into the SKU unit.
        int position = paletteAdapter.indexOfId(skuUnit.getPalette().getId());

        if (!paletteAdapter.isValidPosition(position)) {
            position = TextUtils.isEmpty(MakeupSpecManager.getInstance().getPatternGuid(getBeautyMode())) && ModeUtils.isLiteMode() ? 0 : paletteAdapter.getDefaultPosition();
            paletteAdapter.setSelectedPosition(position);
            skuUnit.setPalette(((ColorPalette.Item<SkuUnit2.Palette>) paletteAdapter.getSelectedItem()).getSkuItem());
        }
    }

    private void updateSwitchColorButton() {
        final SkuUnit2.Palette item = skuUnit.getPalette();
        // The color-switch button is visible only for a two-color palette on a multi-color SKU;
        // every other case hides it.
        hideCloseButton(skuUnit.isMultiColorSupported() && item.getData().getColorCount() == 2 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void applyPalette(int position) {
        // Selects the item and refreshes the intensity views and switch button at once; the
        // effect, product info and purchase bar are applied only after the seek bars are updated
        // for the new palette.
        selectPaletteItem(position);
        updateIntensityViews();
        updateSwitchColorButton();

        HairDyePanel.updateSeekBars(skuUnit, colorSeekBar, shineSeekBar).subscribe(new Action() {
            @Override
            public void run() throws Exception {
                CameraHairPanel.this.applyCurrentEffect();
                CameraHairPanel.this.updateProductInfo();

                // The purchase bar is refreshed only when the panel was opened from an intent or a
                // video intent.
                if (fromIntent || isVideoIntent) {
                    CameraHairPanel.this.updatePurchaseBar();
                }
            }
        }, ErrorHandlers.DEFAULT);
    }

    @Override
    void selectPaletteItem(int position) {
        // Item selections inside the SKU unit are reset before the new palette is selected, so
        // earlier item choices don't carry over.
        skuUnit.resetItems();
        super.selectPaletteItem(position);
    }

    @Override
    public void resetSelection() {
        super.resetSelection();
        if (null != skuUnit) {
            skuUnit.resetItems();
        }
        if (null != paletteAdapter2) {
            // The set list goes back to its first position; the SKU unit's own items are reset
            // above.
            paletteAdapter2.setSelectedPosition(0);
        }
    }

    @Override
    public void onFling(final FlingGestureListener.Direction direction) {
        // Only horizontal flings step through items; vertical ones are ignored.
        if (direction != FlingGestureListener.Direction.LEFT && direction != FlingGestureListener.Direction.RIGHT) {
            return;
        }

        final boolean isSKuSetActivated =
                skuUnit != null && skuUnit.getSku() != null
                        && "SKU_SET_SKU_ID".equals(skuUnit.getSku().getGuid());

        // In SKU-set mode the fling moves through set tabs, otherwise through the palette.
        SelectableAdapter adapter;
        RecyclerView view;
        if (isSKuSetActivated) {
            adapter = paletteAdapter2;
            view = colorRecyclerView;
        } else {
            adapter = getPaletteAdapter();
            view = getPaletteView();
        }

        // Nothing happens with an empty list or while an effect is still being applied.
        if (adapter == null || adapter.itemCount() == 0 || LiveMakeupCtrl.isApplying())
            return;

        final Set<Integer> ignores;
        // Positions the adapter marks to skip are avoided; without any, position 0 is avoided.
        ignores = adapter.hasSkipPositions() ? adapter.getSkipPositions()
                : Collections.singleton(0);

        final int position = getFlingTarget(direction, 1, adapter.itemCount(), ignores);
        // -1 means there is no target in that direction, so nothing scrolls or applies.
        if (position != -1) {
            RecyclerViewUtils.scrollToItem(view, position);
            if (isSKuSetActivated) {
                selectSkuSetTab(position);
            } else {
                applyPalette(position);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Both flags are set before the base class runs its setup, which comes next.
        setSkuPanelEnabled(true);
        setPaletteEnabled(true);

        super.onActivityCreated(savedInstanceState);

        // Hair detection is turned on outside lite mode here and off again in onDestroy under the
        // same condition.
        if (!ModeUtils.isLiteMode()) {
            camera.getMakeupCtrl().getSettings().setHairDetectionEnabled(true);
        }

        CameraHairPanel.this.initCategoryButton();
        initSeekBars();
        initSwitchColorButton();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!ModeUtils.isLiteMode()) {
            camera.getMakeupCtrl().getSettings().setHairDetectionEnabled(false);
        }
    }

    @Override
    protected void updateViews() {
        super.updateViews();

        // The SKU unit gets the seek bars before the category and switch button are synced to its
        // current palette.
        skuUnit.setSeekBarUnits(colorSeekBar, shineSeekBar);
        updateCategory();
        updateSwitchColorButton();
    }

    @Override
    public void onPanelReset() {
        resetPanel();
    }

    private void initCategoryButton() {
        // The click runs only while the activity is alive and passes through the click throttler,
        // so rapid taps don't reload the palette repeatedly.
        findView(R.id.makeupCamHairDyeCategory).setOnClickListener(ClickGuards.wrap(ClickGuards.activityAlive(getActivity()), clickThrottler.wrap(view -> onCategoryClick(view))));
    }

    private void onCategoryClick(View view) {
        // With two categories each next() toggles: from ONE_COLOR it yields TWO_COLORS and the
        // reverse; the label follows, and after reloading, the default palette is applied.
        setCategory(categoryCycle.next());
        CameraHairPanel.this.setCategoryText(category.stringId);

        initPalette(new Runnable() {
            @Override
            public void run() {
                applyDefaultPalette();
            }
        });
    }

    private void applyDefaultPalette() {
        // Applies getDefaultPalettePosition(), overriding the palette that onPaletteReady applied
        // during the reload.
        CameraHairPanel.this.applyPalette(getDefaultPalettePosition());
    }

    private void initSeekBars() {
        // Each user drag re-runs buildApplyFuture with the new progress; the analytics event is
        // sent only when the change is touched and not animated.
        colorSeekBar = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int percentage, boolean touched, boolean animate) {
                if (touched) {
                    CameraHairPanel.this.buildApplyFuture();
                    if (!animate) {
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.COLOR_INTENSITY, camera.getSourceType(), camera.getSourceId()).send();
                    }
                }
            }
        };
        // Both bars start at 50; this call does not count as a touched change, so no effect is
        // applied here.
        colorSeekBar.setProgress(50);
        colorSeekBar.setTitleText(R.string.beautifier_color);

        shineSeekBar = new SeekBarUnit.SecondarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int percentage, boolean touched, boolean animate) {
                if (touched) {
                    CameraHairPanel.this.buildApplyFuture();
                    if (!animate) {
                        new YMKLiveCamEvent(YMKLiveCamEvent.Operation.SHINE_INTENSITY, camera.getSourceType(), camera.getSourceId()).send();
                    }
                }
            }
        };
        shineSeekBar.setProgress(50);
        shineSeekBar.setTitleText(R.string.beautifier_hair_dye_shine);
    }

    private void initSwitchColorButton() {
        switchColorButton = findView(R.id.switchColorButton);
        // The button acts only while both the activity and this fragment are alive.
        switchColorButton.setOnClickListener(ClickGuards.wrap(ClickGuards.both(ClickGuards.activityAlive(getActivity()), ClickGuards.fragmentAlive(this)), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClick(v);
            }
        }));
    }

    private void onCloseClick(View view) {
        // Without a selected palette item there is no effect to flip, so the click is logged and
        // ignored.
        if (null == paletteAdapter || -1 == paletteAdapter.getSelectedPosition()) {
            Log.e("CameraHairPanel", "[switchColorButton onClick] - " + (null == paletteAdapter ? "palette adapter is null" : "palette adapter position is invalid (-1)"));
            return;
        }

        final String makeupEffectGuid = ((ColorPalette.Item<SkuUnit2.Palette>) paletteAdapter.getSelectedItem()).getSkuItem().getId();
        // Flips the color-switched flag for the selected item's effect id and re-applies the same
        // position, so buildApplyFuture picks up the new flag; an empty id does nothing.
        if (!TextUtils.isEmpty(makeupEffectGuid)) {
            boolean newValue = !MakeupSpecManager.getInstance().isColorSwitched(makeupEffectGuid);
            MakeupSpecManager.getInstance().setColorSwitched(makeupEffectGuid, newValue);

            applyPalette(paletteAdapter.getSelectedPosition());
        }
    }

    private View switchColorButton;

    /**
     * Despite the name it sets any visibility given; a null button (before initSwitchColorButton)
     * is left alone.
     */
    private void hideCloseButton(int visibility) {
        if (null != switchColorButton) {
            switchColorButton.setVisibility(visibility);
        }
    }

    @Override
    SkuUnit2.Builder createSkuBuilder(MakeupSetting handler) {
        // Adds hair-specific behavior to the base SKU builder: series changes, the SKU-set item
        // action, single-color gating, subtypes, consultation items and the exclusive or default
        // mode.
        final SkuUnit2.Builder configuration = super.createSkuBuilder(handler)
                .setSeriesListener(new SkuUnit2.OnSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 pair, SkuMetadata metadata, boolean cache) {
                        CameraHairPanel.this.refreshProductInfo(pair);
                        resetSeekBars(pair);

                        // A series change forces the category to TWO_COLORS for multi-color SKUs
                        // and re-applies only when the camera isn't suspended, then refreshes the
                        // views.
                        boolean shouldApply = (!cameraSettings.isSuspended());
                        refreshSku(shouldApply, true, CameraHairPanel.this::updateViews);
                    }

                    private void resetSeekBars(SkuUnit2 item) {
                        // Seek bars go back to 50 only for multi-color items.
                        if (item.isMultiColorSupported()) {
                            colorSeekBar.setProgress(50);
                            shineSeekBar.setProgress(50);
                        }
                    }
                })
                .setItemAction(initSkuSetUnit())
                .setShowChecker(() -> isSingleColorMode());
        if (getItemSubType() != null) {
            configuration.setSubTypes(new ItemSubType[]{getItemSubType()});
        }
        final boolean consultationSupported = SkuFeatures.isConsultationSupported(handler.getSkuType());
        // Video consultation is enabled whenever the feature is on; consultation items are added
        // only when the SKU type also supports them.
        if (VideoConsultationUtility.isEnabled()) {
            if (consultationSupported) {
                configuration.enableConsultationItems();
            }
            configuration.enableVideoConsultation();
        }
        SkuTemplateUtils.prepareTemplate(getActivity(), handler);
        return configuration.setSupportedMode(ExclusiveModeUnit.isActive() ?
                        SupportedMode.EXCLUSIVE : SupportedMode.DEFAULT);
    }

    private boolean isSingleColorMode() {
        return !isTwoColorsCategory();
    }

    @Override
    YMKTryoutEvent.Page getTryoutPage() {
        return YMKTryoutEvent.Page.HAIR_CAM;
    }

    @Override
    protected void updateSku(boolean applyEffectAndRefreshColorPalette) {
        // Not forced: the category stays in line with the stored effect when one exists, and the
        // switch button is synced once the palette is shown.
        refreshSku(applyEffectAndRefreshColorPalette, false, () -> updateSwitchColorButton());
    }

    private void refreshSku(final boolean applyEffectAndRefreshColorPalette, boolean force, Runnable complete) {
        // For multi-color SKUs, TWO_COLORS is forced when requested, when no effect is stored for
        // hair dye, or when its stored pattern guid is empty; otherwise the category follows the
        // current palette.
        if (skuUnit.isMultiColorSupported()) {
            if (force || !MakeupSpecManager.getInstance().hasEffect(getBeautyMode()) || TextUtils.isEmpty(MakeupSpecManager.getInstance().getPatternGuid(getBeautyMode()))) {
                switchCategory(Category.TWO_COLORS);
            } else {
                updateCategory();
            }
        }

        // Both modes first reset the set list and reload the palette, then show their own view;
        // the SKU id reported is the selected tab's in set mode and the SKU guid otherwise.
        if ((skuUnit.getSku() != null && "SKU_SET_SKU_ID".equals(skuUnit.getSku().getGuid()))) {
            resetSkuSetPalette(() -> showSkuSetPalette(applyEffectAndRefreshColorPalette, complete));
            onSkuIdChanged(skuUnit.getSkuSetUnit().getSelectedTab().getSku().getId());
        } else {
            resetSkuSetPalette(() -> showSkuPalette(applyEffectAndRefreshColorPalette, complete));
            onSkuIdChanged(skuUnit.getSku().getGuid());
        }
    }

    private void showSkuSetPalette(final boolean applyEffectAndRefreshColorPalette, Runnable complete) {
        // Both lists and the switch button are hidden while the set loads; complete runs at once,
        // before loadSkuSet's async work finishes.
        skuUnit.showSkuSetMode();
        colorRecyclerView.setVisibility(View.GONE);
        paletteRecyclerView.setVisibility(View.GONE);
        hideCloseButton(View.GONE);

        loadSkuSet(applyEffectAndRefreshColorPalette);
        complete.run();
    }

    private void showSkuPalette(final boolean applyEffectAndRefreshColorPalette, Runnable complete) {
        refreshPalette(applyEffectAndRefreshColorPalette);
        skuUnit.showSingleSkuMode();
        colorRecyclerView.setVisibility(View.GONE);
        paletteRecyclerView.setVisibility(View.VISIBLE);
        complete.run();
    }

    /**
     * Loads the set's SKUs, prepares their variants in paletteAdapter2, selects the initial tab,
     * prepares that tab on the io scheduler, then returns to the main thread to show the list and
     * apply.
     */
    private void loadSkuSet(final boolean applyEffectAndRefreshColorPalette) {
        final BusyIndicator panel = showBusyIndicator();

        io.reactivex.Single.fromCallable(new Callable<List<String>>() {
            @Override
            public List<String> call() throws Exception {
                return skuUnit.getSkuSetUnit().loadSkus(skuUnit.getSku().getCategory());
            }
        })
                .flatMapCompletable(new Function<List<String>, CompletableSource>() {
                    @Override
                    public CompletableSource apply(final List<String> skuSetUnitLoadedSkuList) throws Exception {
                        return paletteAdapter2.prepareItems(skuUnit.getSkuSetUnit().variantsOf(skuSetUnitLoadedSkuList));
                    }
                })
                .andThen(io.reactivex.Completable.fromCallable(new Callable<Boolean>() {
                    @Override
                    public Boolean call() throws Exception {
                        selectInitialTab();
                        return true;
                    }
                }))
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .andThen(io.reactivex.Completable.defer(new Callable<CompletableSource>() {
                    @Override
                    public CompletableSource call() throws Exception {
                        return skuUnit.getSkuSetUnit().getSelectedTab().prepare();
                    }
                }))
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(panel::close)
                .subscribe(Subscribers.whenComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        // The set list fades in from alpha 0 to 1 rather than appearing at once.
                        colorRecyclerView.setAlpha(0);
                        colorRecyclerView.setVisibility(View.VISIBLE);
                        colorRecyclerView.animate().alpha(1.0f);

                        updateSkuSetInfo();
                        showProductInfo(skuUnit.getSkuSetUnit());
                        showSkuSetCameraUnit();
                        // With the apply flag the current effect is re-applied; otherwise only
                        // refreshEffect runs.
                        if (applyEffectAndRefreshColorPalette) {
                            CameraHairPanel.this.applyCurrentEffect();
                        } else {
                            refreshEffect();
                        }
                        syncSelectedTab(true);
                    }
                }));
    }

    /**
     * Position 0 is never returned: for example a tab missing from the adapter (-1) or at 0 gives
     * 1, while a tab at 3 stays 3.
     */
    private int getInitialTabPosition() {
        final SkuSetUnit.Tab originTab = skuUnit.getSkuSetUnit().getSelectedTab();
        int position = paletteAdapter2.indexOfTab(originTab);
        if (position == -1 || position == 0) {
            position = 1;
        }
        return position;
    }

    private void selectInitialTab() {
        // Falls back to position 1 when the selected tab is missing or at position 0.
        final int selectedTabPosition = getInitialTabPosition();

        final SkuSetUnit.Tab targetTab;
        // With an empty adapter the NONE tab is applied instead of reading an item at position 1.
        if (paletteAdapter2.itemCount() > 0) {
            targetTab = paletteAdapter2.getItem2(selectedTabPosition).getTab();
        } else {
            targetTab = SkuSetUnit.Tab.NONE;
        }

        applyTab(targetTab);
    }

    private void syncSelectedTab(final boolean shouldScrollToPosition) {
        final SkuSetUnit.Tab targetTab = skuUnit.getSkuSetUnit().getSelectedTab();

        final int targetTabPosition;
        final int selectedTabPosition = paletteAdapter2.indexOfTab(targetTab);

        // A tab that is not in the adapter falls back to position 0.
        if (selectedTabPosition == -1) {
            // An empty adapter leaves the selection untouched.
            if (paletteAdapter2.itemCount() == 0) return;
            targetTabPosition = 0;
        } else {
            targetTabPosition = selectedTabPosition;
        }

        // Selection and scrolling are skipped before colorRecyclerView is found in
        // initSkuSetPalette.
        if (null != colorRecyclerView) {
            paletteAdapter2.setSelectedPosition(targetTabPosition);
            if (shouldScrollToPosition)
                scrollToTab(targetTabPosition);
        }
    }

    private void scrollToTab(final int targetPosition) {
        // Assumes a LinearLayoutManager; for example with items 2 to 5 visible, target 7 scrolls
        // and target 4 does not.
        LinearLayoutManager llm = (LinearLayoutManager) colorRecyclerView.getLayoutManager();
        int firstVisibleItem = llm.findFirstVisibleItemPosition();
        int lastVisibleItem = llm.findLastVisibleItemPosition();
        if (targetPosition < firstVisibleItem || targetPosition > lastVisibleItem) {
            // The scroll is posted to the view, so it runs later on the UI thread rather than
            // inside this call.
            colorRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    colorRecyclerView.scrollToPosition(targetPosition);
                }
            });
        }
    }

    @Override
    io.reactivex.Completable restorePanel() {
        // The reset runs only when the returned completable is subscribed.
        return io.reactivex.Completable.fromCallable(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                resetSkuSetPalette(Runnables.doNothing());
                return true;
            }
        });
    }

    private void resetSkuSetPalette(final Runnable complete) {
        // Clears set state and reloads the palette; only after the palette is ready are the SKU
        // panel reloaded and a fresh set adapter created, then complete runs.
        resetSkuSetState();
        initPalette(() -> onPaletteReset(complete));
    }

    private void onPaletteReset(final Runnable complete) {
        // The SKU panel reload is subscribed with its result ignored, and complete does not wait
        // for it.
        reloadSkuPanel().subscribe(Subscribers.ignore());

        CameraHairPanel.this.initSkuSetPalette();
        complete.run();
    }


    /**
     * Set camera unit, built once by showSkuSetCameraUnit and only in exclusive mode.
     */
    private SkuSetCameraUnit effectUnit;
    private RecyclerView colorRecyclerView;
    /**
     * Set-tab adapter; initSkuSetPalette replaces it on each palette reset, so references held
     * across refreshSku point at an old instance.
     */
    protected HairDyeSkuSetAdapter paletteAdapter2;

    private SkuSetUnit initSkuSetUnit() {
        Log.d("CameraHairPanel", "initSkuSetUnit");
        // Returns the unit at once while its init runs on; the busy indicator closes when init
        // ends, and each listener call runs updateSku with apply on.
        final BusyIndicator skuSetPanel = showBusyIndicator();

        final SkuSetUnit skuSetUnit = new SkuSetUnit.Builder(getActivity(), BeautyMode.HAIR_DYE)
                .setListener((unit, skuMetadata, visible) -> updateSku(true))
                .build();
        skuSetUnit.init()
                .observeOn(AndroidSchedulers.mainThread())
                .doFinally(skuSetPanel::close)
                .subscribe(Subscribers.ignore());
        return skuSetUnit;
    }

    private void initSkuSetPalette() {
        colorRecyclerView = (RecyclerView) findView(R.id.multiColorGridView);
        // The NONE item uses a different layout in exclusive mode; color tabs use one layout in
        // both modes.
        paletteAdapter2 = new HairDyeSkuSetAdapter(getActivity(), new HairDyeSkuSetAdapter.ViewHolderFactory.PlainViewHolderFactory(
                ExclusiveModeUnit.isActive() ? R.layout.item_color_none_hair_dye_camera : R.layout.item_color_hairdye_sku_set_none_live_generic),
                new HairDyeSkuSetAdapter.ViewHolderFactory.DrawableViewHolderFactory(R.layout.item_color_hairdye_sku_set_color_live_generic));
        colorRecyclerView.setAdapter(paletteAdapter2);

        initSkuSetPaletteListener();
    }

    private void initSkuSetPaletteListener() {
        paletteAdapter2.setOnItemTriggerListener(c -> onSkuSetItemClick(c));
    }

    private boolean onSkuSetItemClick(SelectableAdapter.TriggerEvent c) {
        selectSkuSetTab(c.getItemPosition());
        return true;
    }

    /**
     * Selects and applies the tab, then shows product info (which must already exist from
     * showProductInfo) and, in exclusive mode, the camera unit, before re-applying the effect.
     */
    private void selectSkuSetTab(final int newPosition) {
        paletteAdapter2.setSelectedPosition(newPosition);
        applyTab(paletteAdapter2.getSelectedItem().getTab());
        productItemInfoUnit.show();
        if (ExclusiveModeUnit.isActive())
            effectUnit.show();

        applyCurrentEffect();
    }

    private void applyTab(final SkuSetUnit.Tab item) {
        // For NONE only the SKU unit's items are reset, and the selected tab keeps its old value,
        // so the id reported below is that tab's.
        skuUnit.resetItemAction();
        String guid = "";

        if (item == SkuSetUnit.Tab.NONE) {
            skuUnit.resetItems();
        } else {
            skuUnit.getSkuSetUnit().setSelectedTab(item);
            // A tab without a pattern stores an empty pattern guid in the set info.
            guid = item.getPattern() == null ? "" : item.getPattern().getPatternGuid();
           skuUnit.getSkuSetUnit().setSkuSetInfo(new SkuUnit.SkuSetInfo(SkuSetUnit.skuOf(item), guid, getBeautyMode()));
        }
        skuSetChanged = true;
        onSkuIdChanged(skuUnit.getSkuSetUnit().getSelectedTab().getSku().getId());
    }

    private void updateSkuSetInfo() {
        // Rebuilds the set info from the selected tab, with an empty guid when it has no pattern.
        final SkuSetUnit.Tab item = skuUnit.getSkuSetUnit().getSelectedTab();
        final String guid = item.getPattern() == null ? "" : item.getPattern().getPatternGuid();

        skuUnit.getSkuSetUnit().setSkuSetInfo(new SkuUnit.SkuSetInfo(SkuSetUnit.skuOf(item), guid, getBeautyMode()));
    }

    protected void showProductInfo(SkuSetUnit item) {
        if(getView() == null){
            return;
        }
        // Reuses the existing info unit unless it was built for a different set unit.
        if(productItemInfoUnit == null || productItemInfoUnit.isDifferentSource(item))
        productItemInfoUnit = new SkuSetProductItemInfoUnit(getActivity(), getBeautyMode(), getView(), item, true);
        productItemInfoUnit.show();
    }

    private void showSkuSetCameraUnit() {
        final View rootView = getView();
        final FragmentActivity activity = getActivity();
        // Only in exclusive mode, with a view and a live activity; the unit is built once and
        // reused.
        if (rootView == null || !ActivityUtils.isAlive(activity) || !ExclusiveModeUnit.isActive()) {
            return;
        }
        if (effectUnit == null) {
            effectUnit = new SkuSetCameraUnit.Builder(activity, rootView, skuUnit.getSkuSetUnit(), getBeautyMode())
                    .setTabSupplier(() -> observeSelectedTab())
                    .build();
        }
        effectUnit.show();
    }

    private io.reactivex.Observable observeSelectedTab() {
        final SkuSetUnit.Tab item = skuUnit.getSkuSetUnit().getSelectedTab();
        final int position = paletteAdapter2.indexOfTab(item);
        return paletteAdapter2.loadBitmaps(position);
    }

    @Override
    protected void refreshProductInfo(SkuUnit2 pair) {
        // Everything is hidden first; in set mode only units that already exist are shown again,
        // while single-SKU mode uses the base behavior.
        hideProductInfo();
        if (skuUnit.getSku() != null && "SKU_SET_SKU_ID".equals(skuUnit.getSku().getGuid())) {
            if(productItemInfoUnit != null){
                productItemInfoUnit.show();
            }

            if(effectUnit != null && ExclusiveModeUnit.isActive()){
                effectUnit.show();
            }
        }else{
            super.refreshProductInfo(pair);
        }
    }

    @Override
    protected void hideProductInfo() {
        super.hideProductInfo();
        if(null != productItemInfoUnit){
            productItemInfoUnit.hide();
        }

        // Both set units are hidden along with the base product info.
        if(null != effectUnit){
            effectUnit.hide();
        }
    }

    private void setCategoryVisible(boolean visible) {
        findView(R.id.makeupCamHairDyeCategory).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setCategory(final Category category) {
        this.category = category;
    }

    private void setCategoryText(final int resId) {
        final TextView textView = (TextView) findView(R.id.makeupCamHairDyeCategoryText);
        textView.setText(Globals.getInstance().getString(resId));
    }

    // Advances the cycle until its last returned value is the current category.
    private void syncCategoryCycle() {
        // Needs category to be one of the cycle's values, or the loop never ends; with two values
        // it runs at most two steps.
        while (category != categoryCycle.next()) {

        }
    }

    private void updateCategory() {
        // Keeps the current category for the NONE palette, otherwise derives it from the palette's
        // color count.
        switchCategory(categoryOf(skuUnit.getPalette(), category));
    }

    /**
     * Always sets the field and the cycle together, so the next button press moves to the other
     * category.
     */
    private void switchCategory(final Category category) {
        setCategory(category);
        syncCategoryCycle();
        setCategoryText(category.stringId);
    }

    private static Category categoryOf(final SkuUnit2.Palette item, final Category category) {
        if (SkuUnit2.Palette.NONE == item) {
            return category;
        }

        // A count of 0 or 1 gives ONE_COLOR; any larger count, for example 3, gives TWO_COLORS.
        return item.getData().getColorCount() <= 1 ? Category.ONE_COLOR : Category.TWO_COLORS;
    }

    /**
     * Does nothing in this class; refreshSku and applyTab call it with the active SKU id.
     */
    protected void onSkuIdChanged(String skuId){}

    @Override
    protected int getLayoutId() {
        // The layout must contain the palette and multi-color lists, the category button and text,
        // and the switch button that this panel looks up.
        return R.layout.panel_unit_live_2gridview_camera_hair;
    }
}
