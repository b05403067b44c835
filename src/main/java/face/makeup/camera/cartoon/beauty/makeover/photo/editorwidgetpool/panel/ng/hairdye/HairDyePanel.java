/*
 * Lets the user dye hair in the photo editor by choosing a one-color palette from a grid, a
 * two-color palette through HairDyePanel2, or a sku set from its own grid. Every choice is written
 * into the session's DataEditCenter hair dye item and then rendered through Stylist. applyTemplate
 * loads skuUnit, and onSkuUnitLoaded then builds the grids and takes either the sku set path
 * (loadSkuSets) or the palette path (reloadPalettes). Both paths end by picking a selection and,
 * when asked, applying it through updateHairDyeItem and applyStylist. When Stylist reports that a
 * hair mask is needed, the apply is diverted through face reshaping and mask detection, and the
 * panel re-applies once the mask is ready. Most callbacks branch on isSkuSetSelected and share
 * skuUnit, the two seek bars, the palette category and a few flags.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.hairdye;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Iterables;
import com.pf.common.callback.FileDownloadCallback;
import com.pf.common.lang.ViewHelper;
import com.pf.common.rx.CompletableObservers;
import com.pf.common.rx.RxSchedulers;
import com.pf.common.utility.ActivityGuard;
import com.pf.common.utility.ActivityUtils;
import com.pf.common.utility.AsyncLoader;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKFeatureRoomOperationEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKFeatureUsageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKSavingPageEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSet;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetItem;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset.SkuSetSupportedPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EffectUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.HairDyeCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.BaseResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.JsonHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response.SkuSetsResponse;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateChangedEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.TemplateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SkuSetProductItemInfoUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ViewHandler;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.WorkUnits;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuSelection;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.SkuDownloader;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkRequests;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItems;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerListeners;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerStore;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.ColorPickerUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker.SkuSetPatternCache;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.skuset.hairdye.HairDyeSkuSetAdapter;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;
import io.reactivex.Single;
import io.reactivex.SingleSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import w.dialogs.BusyIndicatorDialog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.networkcache.NetworkCache;

import java.util.HashMap;
import java.util.WeakHashMap;

/**
 * Most fields stay null until onActivityCreated runs initViews, and some grids only exist after
 * onSkuUnitLoaded. Methods that touch skuSetAdapter, paletteAdapter or skuSetProductInfoUnit
 * therefore assume those steps have already happened.
 */
public class HairDyePanel extends EditingSessionPanel {

    /**
     * Cycles ONE_COLOR, TWO_COLORS, ONE_COLOR and so on without end. It must be declared before
     * paletteCategory, because that field's initializer takes the first value. After that, the
     * first category click yields TWO_COLORS.
     */
    private final Iterator<PaletteCategory> paletteCategoryIterator = Iterables.cycle(
            PaletteCategory.ONE_COLOR,
            PaletteCategory.TWO_COLORS
    ).iterator();

    private View paletteCategoryButton;
    /**
     * A snapshot of the session's hair dye item, taken when a template with a sku set id loads on
     * a multi-color unit. updateHairDyeItem puts it back instead of building a new item, but only
     * while canReuseSavedColorItem holds.
     */
    DataEditCenter.ColorListItem savedColorItem;
    SkuUnit2 skuUnit;
    private SeekBarUnit colorSeekBar;
    private SeekBarUnit shineSeekBar;
    private HairDyePaletteAdapter paletteAdapter;
    private PaletteCategory paletteCategory = paletteCategoryIterator.next();
    private View fineTuneButton;
    private TextView paletteCategoryText;
    private RecyclerView skuSetGridView;
    private RecyclerView paletteGridView;
    private HairDyeSkuSetAdapter skuSetAdapter;
    private Animation tryFineTuneAnimation;
    private HairDyePanel2 perfectStyleUnit;
    SkuSetProductItemInfoUnit skuSetProductInfoUnit;
    /**
     * Starts true only when the session has no saved palette guid, so a restored palette keeps its
     * stored slider values. It becomes true once palettes are ready. applyPalette renders a
     * non-original palette only while this flag is true.
     */
    private boolean shouldSyncSeekBars;
    /**
     * Set when the sku set variant changes or its colors are reset. updateColorPickerUnit consumes
     * it once: it re-caches the pattern, reloads the picker's edit data, and clears the flag.
     */
    private boolean isSkuSetPatternChanged;
    private ColorPickerUnit colorPickerUnit;

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.HAIR_DYE;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.panel_hair_dye, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run first: it creates the seek bars that initColorPickerUnit hands to the
        // picker at the end.
        initViews();
        initColorPickerUnit();
    }

    private void initColorPickerUnit() {
        // Shared by onCompareStart and onCompareEnd, so the same handler that shows the comparison
        // also hides it.
        ColorPickerUnit.EditCompareHandler compareHandler = new ColorPickerUnit.EditCompareHandler(this);
        colorPickerUnit = ColorPickerUnit.create(
                this,
                new ColorPickerListeners.ColorPickerCallback() {
                    @Override
                    public void onColorsChanged(List<YMKPrimitiveData.Color> selectedColors) {
                        // In sku set mode a color change does not render here; sku set colors are
                        // written out in onSave.
                        if (!isSkuSetSelected()) {
                            applyCurrentPalette(true, false);
                        }
                    }

                    @Override
                    public Completable onStartEditing() {
                        // For a palette, the selected item's palette is backed up before editing
                        // so that onReset can drop the backup later. The returned completable
                        // pushes the picker's current colors into the palette data.
                        if (isSkuSetSelected()) {
                            return Completable.complete();
                        }else {
                            SkuUnit2.Palette originPalette = ((ColorItems.ColorItemAdapter) paletteAdapter.getSelectedItem()).getPalette();
                            ColorPickerCache.getInstance().backupPalette(originPalette.getSkuId(), originPalette.getId());
                        }
                        return applyPaletteColors();
                    }

                    @Override
                    public void onSave() {
                        // For a sku set, the set is backed up and the current item is re-rendered.
                        // Because default intensity is false, applyColorItem does not rebuild the
                        // item. The set's palettes are then rewritten on the query scheduler, the
                        // grid is refreshed on the main thread, and the edited pattern is
                        // persisted.
                        if (isSkuSetSelected()) {
                            ColorPickerCache.getInstance().backupSkuSet(skuUnit.getItemAction().getCurrentVariant().getSkuSet().getGuid());
                            applyColorItem(true, false, false);
                            applySkuSetColors().subscribeOn(DatabaseAccessor.queryScheduler).observeOn(AndroidSchedulers.mainThread()).subscribe(CompletableObservers.create(this::refreshSkuSetAdapter));
                            saveSkuSetPattern();
                        }else {
                            saveColorPickerRecord();
                        }
                    }

                    private void refreshSkuSetAdapter() throws Exception {
                        if(skuSetAdapter != null) {
                            skuSetAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onRefresh() {
                        if (isSkuSetSelected()) {
                            if(skuSetAdapter != null) {
                                skuSetAdapter.notifyDataSetChanged();
                            }
                        }else {
                            paletteAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onReset() {
                        if (isSkuSetSelected()) {
                            // Raising the flag makes updateColorPickerUnit re-cache the pattern
                            // and reload the picker. In sku set mode, createEditedDataEditCenter
                            // changes and returns the session's own DataEditCenter, so the item it
                            // builds is also stored back right away.
                            isSkuSetPatternChanged = true;
                            BusySession session = createBusySession();

                            DataEditCenter.ColorListItem colorListItem = createEditedDataEditCenter().getHairDyeItem();
                            getDataEditCenter().setHairDyeItem(colorListItem);

                            updateColorPickerUnit(colorListItem);
                            saveSkuSetPattern();

                            ColorPickerCache.getInstance().removeSkuSetBackup(skuUnit.getItemAction().getCurrentVariant().getSkuSet().getGuid());

                            addDisposable(applySkuSetColors().observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(this::onSkuSetResetDone, this::logSkuSetResetError));
                        }else {
                            DataEditCenter.ColorListItem colorListItem = createEditedDataEditCenter().getHairDyeItem();
                            List<YMKPrimitiveData.ColorEntry> colors = colorListItem.getColors();
                            // When the rebuilt palette item has no colors, the reset stops here:
                            // no busy dialog, no backup removal and no re-render.
                            if (CollectionUtils.isEmpty(colors)) {
                                return;
                            }
                            updateColorPickerUnit(colorListItem);

                            BusySession session = createBusySession();

                            ColorPickerCache.getInstance().removePaletteBackup(colorListItem.getSku().getGuid(), colorListItem.getPaletteGuid());

                            // The raw List cast lets the ColorEntry list be passed where
                            // onColorsChanged expects a Color list. The busy session closes
                            // whether the palette update succeeds or fails.
                            addDisposable(applyPaletteColors().observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(() -> onPaletteResetDone((List) colors), this::logPaletteResetError));
                        }
                    }

                    private void onSkuSetResetDone() throws Exception {
                        applyColorItem(true, false, false);
                        if(skuSetAdapter != null) {
                            skuSetAdapter.notifyDataSetChanged();
                        }
                    }

                    private void logSkuSetResetError(Throwable throwable) throws Exception {
                        Log.e(TAG, "[onReset] failed.", throwable);
                    }

                    private void logPaletteResetError(Throwable throwable) throws Exception {
                        Log.e(TAG, "[onReset] failed.", throwable);
                    }

                    private void onPaletteResetDone(List<YMKPrimitiveData.Color> colors) throws Exception {
                        onColorsChanged(colors);
                    }

                    @Override
                    public void onOpenCamera() {
                        if (isSkuSetSelected()) {
                            // The sku set guids are copied into an ArrayList because
                            // putStringArrayListExtra takes that type.
                            ArrayList<String> guids = new ArrayList<>();
                            guids.addAll(SkuDownloader.CONFIG.getSkuSetGuids());
                            startActivity(new Intent(getContext(), CameraActivity.class)
                                    .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                                    .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                                    .putStringArrayListExtra("SkuSetGuids", guids)
                                    .putExtra("HairCamTab", true)
                                    .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true)); // Don't clear image buffer
                        }else {
                            // The palette guid is sent under both the SkuItemGuid and PaletteGuid
                            // extras. The sku guid comes from skuUnit.
                            YMKPrimitiveData.Palette originPalette = (YMKPrimitiveData.Palette) ((ColorItems.ColorItemAdapter) paletteAdapter.getSelectedItem()).getPalette().getData();
                            startActivity(new Intent(getContext(), CameraActivity.class)
                                    .putExtra(getResources().getString(R.string.BACK_TARGET_FINISH), true)
                                    .putExtra("SkuType", getBeautyMode().getFeatureType().toString())
                                    .putExtra("SkuGuid", skuUnit.getSku().getGuid())
                                    .putExtra("SkuItemGuid", originPalette.getGuid())
                                    .putExtra("PaletteGuid", originPalette.getGuid())
                                    .putExtra("HairCamTab", true)
                                    .putExtra("SKIP_CLEAR_SESSION_AND_BUFFER", true)); // Don't clear image buffer
                        }
                    }

                    @Override
                    public void onCompareStart() {
                        compareHandler.show(colorPickerUnit, createEditedDataEditCenter());
                    }

                    @Override
                    public void onCompareEnd() {
                        compareHandler.hide(colorPickerUnit);
                    }

                    @Override
                    public Completable onUploadSkuSet() {
                        if (isSkuSetSelected()) {
                            final SkuSet originSkuSet = skuUnit.getItemAction().getCurrentVariant().getSkuSet();
                            final SkuSet.Info originDisplayInfo = originSkuSet.getInfo();

                            // The variant's items are read on the main thread. Each item becomes a
                            // sku and palette reference, and each supported pattern is rebuilt
                            // with its ombre values parsed from metadata. A missing or non-numeric
                            // ombre value throws inside flatMap, which ends the returned
                            // completable with an error.
                            return skuUnit.getItemAction().getCurrentVariant().getSkuItemsSingle().observeOn(AndroidSchedulers.mainThread()).flatMap((items) -> {
                                List<SkuSetsResponse.SkuItemRef> skuItem = new ArrayList<>();
                                for (SkuSetItem item : (Collection<SkuSetItem>) items) {
                                    skuItem.add(new SkuSetsResponse.SkuItemRef(item.getSkuGuid(), item.getPaletteGuid()));
                                }

                                List<SkuSetsResponse.SupportedPattern> supportedPatterns = new ArrayList<>();
                                for (SkuSetSupportedPattern supportedPattern : skuUnit.getItemAction().getCurrentVariant().getPatterns()) {
                                    SkuSetSupportedPattern.ParsedMetadata metadata = supportedPattern.getParsedMetadata();
                                    supportedPatterns.add(new SkuSetsResponse.SupportedPattern(supportedPattern.getPatternGuid(), metadata.THUMBNAIL, Float.valueOf(metadata.OMBRE_RANGE).floatValue(), Float.valueOf(metadata.OMBRE_LINE_OFFSET).floatValue(), supportedPattern.getColorReferences()));
                                }

                                SkuSetsResponse.SkuSet2 skuSet = new SkuSetsResponse.SkuSet2(originSkuSet.getGuid(), originSkuSet.getType(), originDisplayInfo.NAME, originDisplayInfo.THUMBNAIL,
                                        originDisplayInfo.SHOPPING_URL, originSkuSet.getStartDate(), originSkuSet.getEndDate(), originSkuSet.getLastModified(), originSkuSet.getExtraInfo(), skuItem, supportedPatterns);

                                Log.d(TAG, "Upload sku set: " + JsonHelper.JSON.toJson(skuSet));
                                // The request body is the JSON of the sku set. The configured
                                // server type's name goes with the payload.
                                return new NetworkCache.PayloadResponseTask(JsonHelper.JSON.toJson(skuSet), SkuDownloader.CONFIG.getServerType().name()).request();
                            }).flatMapCompletable(response -> {
                                Log.d(TAG, "Upload sku set: " + ((BaseResponse) response).getStatus());

                                // The sku set backup is dropped once any response arrives. The
                                // response status is only logged, not checked.
                                ColorPickerCache.getInstance().removeSkuSetBackup(originSkuSet.getGuid());

                                return Completable.complete();
                            });
                        }
                        return Completable.complete();
                    }

                    Completable applyPaletteColors() {
                        // The color bar takes the intensity of the color selected in the picker.
                        // When the adapter's selected position is valid, the picker colors are
                        // copied into that palette item and the row is redrawn before the palette
                        // goes to VenusHelper and PanelDataCenter.
                        colorSeekBar.setProgress(((YMKPrimitiveData.Color) colorPickerUnit.getColors().get(colorPickerUnit.getSelectedIndex())).getIntensity());

                        if (paletteAdapter.isValidPosition(paletteAdapter.getSelectedPosition())) {
                            ((ColorItems.ColorItemAdapter) paletteAdapter.getSelectedItem()).setColors(colorPickerUnit.getColors());
                            paletteAdapter.refreshItem(paletteAdapter.getSelectedPosition());
                        }

                        VenusHelper.getInstance().updatePalette((YMKPrimitiveData.Palette) ((ColorItems.ColorItemAdapter) paletteAdapter.getSelectedItem()).getPalette().getData());

                        return PanelDataCenter.updateHairDyeData((YMKPrimitiveData.Palette) ((ColorItems.ColorItemAdapter) paletteAdapter.getSelectedItem()).getPalette().getData(), getDataEditCenter().getFaceData(), getBeautyMode());
                    }

                    Completable applySkuSetColors() {
                        if (isSkuSetSelected()) {
                            // Loads the variant's sku set items and rewrites the hair dye data of
                            // every item's palette.
                            return skuUnit.getItemAction().getCurrentVariant().getSkuItemsSingle().flatMapCompletable((items) -> updateHairDyeData((Collection) items));
                        }
                        return Completable.complete();
                    }

                    private CompletableSource updateHairDyeData(Collection items) throws Exception {
                        List<Completable> updateHairDyeDataList = new ArrayList<>();
                        for (SkuSetItem item : (Collection<SkuSetItem>) items) {
                            // Each item's palette is looked up by guid. When the session item has
                            // colors, that same color list overrides every palette in the set. For
                            // example, two items with a cached two-color list both get those two
                            // colors.
                            YMKPrimitiveData.Palette paletteRawData = PanelDataCenter.getPalette(item.getPaletteGuid());
                            DataEditCenter.ColorListItem cachedColorItem = getDataEditCenter().getHairDyeItem();
                            if (cachedColorItem != null && !CollectionUtils.isEmpty(cachedColorItem.getColors())) {
                                paletteRawData.setColors(cachedColorItem.getColors());
                            }

                            updateHairDyeDataList.add(PanelDataCenter.updateHairDyeData(paletteRawData, getDataEditCenter().getFaceData(), getBeautyMode()));
                        }
                        // Completable.merge runs all the palette updates together. It completes
                        // when every update is done and fails on the first error.
                        return Completable.merge(updateHairDyeDataList);
                    }

                    // In sku set mode the item is rebuilt from the pattern cached under the sku
                    // set guid, using the current color and shine bar values. Without a cached
                    // pattern, the session center is returned unchanged. In palette mode a copy is
                    // edited instead, so the session item itself is left as it is.
                    DataEditCenter createEditedDataEditCenter() {
                        if (isSkuSetSelected()) {
                            DataEditCenter dataEditCenter = getDataEditCenter();
                            int B = colorSeekBar.getProgress();
                            int intensity = shineSeekBar.getProgress();

                            SkuSelection.SkuVariant skuSelection = skuUnit.getItemAction().getCurrentVariant();
                            SkuSetSupportedPattern pattern = SkuSetPatternCache.getInstance().get(skuSelection.getSkuSet().getGuid());
                            if (pattern != null) {
                                List<YMKPrimitiveData.ColorEntry> colors = SkuSelection.getColorEntries(pattern);
                                SkuMetadata sku = SkuSelection.metadataOf(skuSelection);
                                List<String> paletteGuids = SkuSelection.SkuVariant.getPaletteIds(pattern);
                                String name = pattern.getPatternGuid();

                                String ombreRangeStr = (String) pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                                // A missing ombre value becomes 0. A value such as "0.35" parses
                                // to 0.35f.
                                float ombreRange = Float.valueOf(ombreRangeStr == null ? "0" : ombreRangeStr);

                                String ombreLineOffsetStr = (String) pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                                float ombreLineOffset = Float.valueOf(ombreLineOffsetStr == null ? "0" : ombreLineOffsetStr);

                                DataEditCenter.ColorSlotBase slot = new DataEditCenter.ColorSlotBase(sku, name, "", null, colors, B);
                                slot.setSkuSetGuid(skuSelection.getSkuSet().getGuid());
                                DataEditCenter.ColorListItem colorItem = new DataEditCenter.ColorListItem(slot, intensity);
                                colorItem.setOmbreRange(ombreRange);
                                colorItem.setOmbreLineOffset(ombreLineOffset);
                                colorItem.setPaletteGuids(paletteGuids);
                                colorItem.setShineIntensities(FluentIterable.from(colors).transform(HairDyePanel::shineOfColor).toList());
                                colorItem.setColorIntensities(FluentIterable.from(colors).transform(HairDyePanel::intensityOfColor).toList());
                                dataEditCenter.setHairDyeItem(colorItem);
                            }
                            return dataEditCenter;
                        }else {
                            YMKPrimitiveData.Palette paletteRawData = (YMKPrimitiveData.Palette) ((ColorItems.ColorItemAdapter) paletteAdapter.getSelectedItem()).getPalette().getData();
                            DataEditCenter dataEditCenter = new DataEditCenter(getDataEditCenter());
                            // The original colors come from ColorPickerStore under the NONE
                            // pattern guid. When some are stored, the first entry's intensity
                            // becomes the item's color intensity. When none are stored, the copy
                            // keeps the session's item as is.
                            List<YMKPrimitiveData.ColorEntry> originColorData = ColorPickerStore.getInstance().getColors(paletteRawData.getGuid(), YMKPrimitiveData.Pattern.NONE.getGuid());
                            if (!CollectionUtils.isEmpty(originColorData)) {
                                DataEditCenter.ColorListItem colorListItem = dataEditCenter.getHairDyeItem();
                                colorListItem.setColors(originColorData);
                                colorListItem.setColorIntensity(originColorData.get(0).getIntensity());
                                dataEditCenter.setHairDyeItem(colorListItem);
                            }
                            return dataEditCenter;
                        }
                    }

                    // Writes a record only the first time a palette is saved, because the contains
                    // check skips palettes that already have one. Before saving, every color's
                    // intensity is set to the item's color intensity, which the int cast
                    // truncates: 62.8 becomes 62.
                    void saveColorPickerRecord() {
                        DataEditCenter.ColorListItem colorListItem = getDataEditCenter().getHairDyeItem();
                        if (colorListItem == null) {
                            return;
                        }

                        // Both colorListItem and paletteColorItem are read through the same getter
                        // on the same session center.
                        DataEditCenter dataEditCenter = getDataEditCenter();
                        DataEditCenter.ColorListItem paletteColorItem = dataEditCenter.getHairDyeItem();

                        if (!ColorPickerStore.getInstance().contains(colorListItem.getPaletteGuid(), YMKPrimitiveData.Pattern.NONE.getGuid())) {
                            List<YMKPrimitiveData.ColorEntry> colors = paletteColorItem.getColors();
                            for (YMKPrimitiveData.ColorEntry color : colors) {
                                color.setIntensity((int) paletteColorItem.getColorIntensity());
                            }
                            ColorPickerStore.ColorPickerRecord entry = new ColorPickerStore.ColorPickerRecord.ColorPickerRecordBuilder()
                                    .setBeautyMode(getBeautyMode())
                                    .setPaletteGuid(paletteColorItem.getPaletteGuid())
                                    .setPatternGuid(YMKPrimitiveData.Pattern.NONE.getGuid())
                                    .setColors(colors)
                                    .build();
                            ColorPickerStore.getInstance().save(entry);
                        }
                    }

                    // Rebuilds the variant's first pattern with the edited values and makes it the
                    // variant's only pattern before persisting it in the background. It returns
                    // early without a hair dye item, for the EMPTY variant, without an origin
                    // pattern, or when the pattern has no color references.
                    private void saveSkuSetPattern() {
                        if (isSkuSetSelected()) {
                            SkuSelection.SkuVariant skuSelection = skuUnit.getItemAction().getCurrentVariant();

                            DataEditCenter.ColorListItem colorListItem = getDataEditCenter().getHairDyeItem();
                            if (colorListItem == null || skuSelection == SkuSelection.SkuVariant.EMPTY) {
                                return;
                            }

                            List<Map<SkuSetSupportedPattern.ColorReferenceKeys, String>> colorReferenceList = new ArrayList<>();
                            SkuSetSupportedPattern originPattern = skuSelection.getFirstPattern();
                            if (originPattern != null) {
                                List<SkuSetSupportedPattern.ColorReference> paletteColorIndices = originPattern.getColorReferences();
                                if (!CollectionUtils.isEmpty(paletteColorIndices)) {
                                    // One reference is built per palette guid of the item.
                                    // Position i pairs that guid with the origin pattern's i-th
                                    // color index and the item's i-th color and shine intensities,
                                    // so those lists must be at least as long as the palette
                                    // guids. For example, two guids produce two maps.
                                    for(int i = 0; i < colorListItem.getPaletteGuids().size(); i++) {
                                        final String colorGUID = (String) colorListItem.getPaletteGuids().get(i);

                                        // EnumMap keeps its keys in the declaration order of
                                        // ColorReferenceKeys.
                                        Map<SkuSetSupportedPattern.ColorReferenceKeys, String> colorReference = new EnumMap<>(SkuSetSupportedPattern.ColorReferenceKeys.class);
                                        colorReference.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_guid, colorGUID);
                                        colorReference.put(SkuSetSupportedPattern.ColorReferenceKeys.palette_color_index, String.valueOf(paletteColorIndices.get(i).paletteColorIndex));
                                        colorReference.put(SkuSetSupportedPattern.ColorReferenceKeys.color_intensity, String.valueOf(colorListItem.getColorIntensities().get(i)));
                                        colorReference.put(SkuSetSupportedPattern.ColorReferenceKeys.shine_intensity, String.valueOf(colorListItem.getShineIntensities().get(i)));

                                        colorReferenceList.add(colorReference);
                                    }

                                    SkuSetSupportedPattern modifiedPattern = new SkuSetSupportedPattern.Builder(skuSelection.getSkuSet().getGuid())
                                            .setPatternGuid(originPattern.getPatternGuid())
                                            .setMetadata(PanelDataCenter.SkuSetSync.buildPatternMetadataWith(originPattern, String.valueOf(colorListItem.getOmbreRange()), String.valueOf(colorListItem.getOmbreLineOffset()), JsonHelper.JSON.toJson(colorReferenceList, ArrayList.class)))
                                            .build();

                                    // The variant now holds just the modified pattern, so later
                                    // getFirstPattern calls see the edited values before the async
                                    // update finishes.
                                    skuSelection.setPatterns((Collection) Collections.singletonList(modifiedPattern));

                                    PanelDataCenter.SkuSetSync.updateSkuSetPatternAsync(modifiedPattern).subscribe(CompletableObservers.create(this::logPatternUpdated));
                                }
                            }
                        }
                    }

                    private void logPatternUpdated() throws Exception {
                        Log.d(TAG, "updateSkuSetSupportedPattern success.");
                    }
                }
        );

        // The seek bars already exist here, because initViews ran before initColorPickerUnit.
        colorPickerUnit.setSeekBars(shineSeekBar, colorSeekBar);
    }

    private boolean isSkuSetSelected() {
        // Sku set mode is marked only by the current sku's guid being the literal
        // "SKU_SET_SKU_ID"; onImageStateChanged and restoreState test the same value.
        return skuUnit != null && skuUnit.getSku() != null && "SKU_SET_SKU_ID".equals(skuUnit.getSku().getGuid());
    }

    private void saveCurrentColorItem() {
        DataEditCenter dataEditCenter = getDataEditCenter();
        savedColorItem = dataEditCenter.getHairDyeItem();
    }

    private boolean canReuseSavedColorItem(boolean shouldApplyWithDefaultIntensity) {
        // All four must hold: no default-intensity request, a saved item, a palette id equal to
        // the saved palette guid, and a two-color selection whose colors equal the saved colors
        // element by element.
        return !shouldApplyWithDefaultIntensity && savedColorItem != null && skuUnit.getPalette().getId().equals(savedColorItem.getPaletteGuid()) && perfectStyleUnit.getSelection().getColors().equals(savedColorItem.getColors());
    }

    private void cacheCurrentSkuSetPattern() {
        if (isSkuSetSelected()) {
            // A new pattern is built from the variant's first pattern and cached.
            // createEditedDataEditCenter reads this cache by sku set guid.
            SkuSetSupportedPattern pattern = skuUnit.getItemAction().getCurrentVariant().getFirstPattern();
            if (pattern != null) {
                SkuSetSupportedPattern modifiedPattern = new SkuSetSupportedPattern.Builder(pattern).build();
                SkuSetPatternCache.getInstance().put(modifiedPattern);
            }
        }
    }

    private void updateColorPickerUnit(DataEditCenter.ColorListItem colorListItem) {
        if (isSkuSetSelected()) {
            // The picker is reloaded from the session only after a variant change or reset. Its
            // buttons are enabled only when the item lists palette guids.
            if (isSkuSetPatternChanged) {
                cacheCurrentSkuSetPattern();
                colorPickerUnit.setEditData(getDataEditCenter());
                isSkuSetPatternChanged = false;
            }

            colorPickerUnit.setButtonsEnabled(!CollectionUtils.isEmpty(colorListItem.getPaletteGuids()));
        }else {
            if (!CollectionUtils.isEmpty(colorListItem.getColors())) {
                List<YMKPrimitiveData.ColorEntry> paletteColorItems = colorListItem.getColors();
                // The first color's intensity is set to the item's color intensity, truncated by
                // the int cast, before the colors reach the picker. An item without colors
                // disables the picker buttons.
                paletteColorItems.get(0).setIntensity((int) colorListItem.getColorIntensity());

                colorPickerUnit.setColors(paletteColorItems);
                colorPickerUnit.setButtonsEnabled(true);
            }else {
                colorPickerUnit.setButtonsEnabled(false);
            }
        }
    }

    /**
     * With no variant selected the item carries empty colors, SkuManager3.noSkuMetadata, an empty name, no
     * palette guids and both ombre values at 0. The slot gets the color bar's progress and the
     * item gets the shine bar's.
     */
    private DataEditCenter.ColorListItem createSkuSetColorItem() {
        int B = colorSeekBar.getProgress();
        int intensity = shineSeekBar.getProgress();

        SkuSelection.SkuVariant skuSelection = skuUnit.getItemAction().getCurrentVariant();
        List<YMKPrimitiveData.ColorEntry> colors = Collections.emptyList();
        SkuMetadata sku = SkuManager3.noSkuMetadata;
        List<String> paletteGuids = new ArrayList<>();
        String name = "";
        float ombreLineOffset = 0;
        float ombreRange = 0;

        if (skuSelection != SkuSelection.SkuVariant.EMPTY) {
            SkuSetSupportedPattern pattern = skuSelection.getFirstPattern();
            // The pattern is passed to getColorEntries and getPaletteIds even when it is null. The
            // name and ombre values are read only when a pattern exists.
            colors = SkuSelection.getColorEntries(pattern);
            sku = SkuSelection.metadataOf(skuSelection);
            paletteGuids = SkuSelection.SkuVariant.getPaletteIds(pattern);

            if (pattern != null) {
                name = pattern.getPatternGuid();

                String ombreRangeStr = (String) pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_RANGE);
                ombreRange = Float.valueOf(ombreRangeStr == null ? "0" : ombreRangeStr);

                String ombreLineOffsetStr = (String) pattern.getMetadataMap().get(SkuSetSupportedPattern.MetadataKeys.OMBRE_LINE_OFFSET);
                ombreLineOffset = Float.valueOf(ombreLineOffsetStr == null ? "0" : ombreLineOffsetStr);
            }
        }

        DataEditCenter.ColorSlotBase slot = new DataEditCenter.ColorSlotBase(sku, name, "", null, colors, B);
        // The sku set guid comes from the current variant, including the EMPTY one.
        slot.setSkuSetGuid(skuSelection.getSkuSet().getGuid());
        DataEditCenter.ColorListItem colorItem = new DataEditCenter.ColorListItem(slot, intensity);
        colorItem.setOmbreRange(ombreRange);
        colorItem.setOmbreLineOffset(ombreLineOffset);
        colorItem.setPaletteGuids(paletteGuids);
        // Builds one shine value and one color intensity per color, in the same order as colors.
        // saveSkuSetPattern relies on that index alignment.
        colorItem.setShineIntensities(FluentIterable.from(colors).transform(HairDyePanel::shineOfColor).toList());
        colorItem.setColorIntensities(FluentIterable.from(colors).transform(HairDyePanel::intensityOfColor).toList());

        return colorItem;
    }

    /**
     * Both helpers serve as method references for FluentIterable.transform.
     */
    private static Integer shineOfColor(YMKPrimitiveData.ColorEntry c) {
        return ViewHelper.requireNonNull(c).getShine();
    }

    private static Integer intensityOfColor(YMKPrimitiveData.ColorEntry c) {
        return ViewHelper.requireNonNull(c).getIntensity();
    }

    private DataEditCenter.ColorListItem createPaletteColorItem(boolean shouldApplyWithDefaultIntensity) {
        int B = colorSeekBar.getProgress();
        int intensity = shineSeekBar.getProgress();

        YMKPrimitiveData.Palette paletteRawData = (YMKPrimitiveData.Palette) skuUnit.getPalette().getData();
        // The two-color path is used only in two-color mode and for a palette with a guid. It
        // takes its colors from the HairDyePanel2 selection and its defaults from the pattern.
        // Otherwise the colors come from the palette itself.
        boolean isTwoColorPalette = isTwoColorMode() && !isEmpty(paletteRawData.getGuid());
        List<YMKPrimitiveData.ColorEntry> colors = isTwoColorPalette ? perfectStyleUnit.getSelection().getColors() : PanelDataCenter.getColors(paletteRawData);
        // An empty palette guid maps to SkuManager3.noSkuMetadata rather than looking up sku metadata.
        SkuMetadata sku = isEmpty(paletteRawData.getGuid()) ? SkuManager3.noSkuMetadata : SkuManager3.getInstance().getSkuMetadata(SkuTemplateUtils.getSkuGuid(paletteRawData.getGuid()), SkuUnit2.getSkuItemGuid(SkuTemplateUtils.getSkuGuid(paletteRawData.getGuid())));

        // The slot carries skuUnit's current pattern guid as its name and the palette guid next to
        // it. The color bar value goes into the slot, and the shine bar value goes into the item.
        DataEditCenter.ColorSlotBase slot = new DataEditCenter.ColorSlotBase(sku, ((YMKPrimitiveData.Pattern) skuUnit.getPattern().getData()).getGuid(), paletteRawData.getGuid(), null, colors, B);
        DataEditCenter.ColorListItem colorItem = new DataEditCenter.ColorListItem(slot, intensity);

        if (isTwoColorPalette) {
            applyPatternDefaults(colorItem, shouldApplyWithDefaultIntensity);
        }else {
            // Single-color items carry one-element lists of the bar values: a color bar at 40 and
            // a shine bar at 70 give color intensities [40] and shine intensities [70].
            colorItem.setShineIntensities(Collections.singletonList(intensity));
            colorItem.setColorIntensities(Collections.singletonList(B));
        }

        return colorItem;
    }

    @Override
    protected Completable applyTemplate(MakeupSetting templateInfo) {
        // The rest of the setup runs in onSkuUnitLoaded after loadSkuUnit emits whether the unit
        // was loaded.
        return loadSkuUnit(skuUnit).flatMapCompletable(loaded -> onSkuUnitLoaded(templateInfo, loaded));
    }

    private CompletableSource onSkuUnitLoaded(MakeupSetting templateInfo, Boolean loaded) throws Exception {
        // The picker is keyed by the sku set guid in sku set mode, and by the sku guid otherwise.
        colorPickerUnit.setSkuId(isSkuSetSelected() ? skuUnit.getItemAction().getCurrentVariant().getSkuSet().getGuid() : skuUnit.getSku().getGuid());
        // The grids are created here, before the category and palette steps below, which use the
        // adapters.
        initPaletteGridView();
        initSkuSetGridView();
        initPaletteCategory();
        if (skuUnit.isMultiColorSupported()) {
            // On a multi-color unit, a saved palette restores its own category; with no saved
            // palette, the panel opens on TWO_COLORS.
            if (!TextUtils.isEmpty(getSavedPaletteGuid())) {
                selectCategoryOfCurrentPalette();
            } else {
                setPaletteCategory(PaletteCategory.TWO_COLORS);
            }
        }
        if (skuUnit.isMultiColorSupported() && !TextUtils.isEmpty(templateInfo.getSkuSetId())) {
            saveCurrentColorItem();
        }
        updateCategoryVisibility(skuUnit.isMultiColorSupported());
        // The sku set path is taken only for a unit without multi-color support and a template
        // with a sku set id. Every other case loads palettes and refreshes the sku panel.
        if (!skuUnit.isMultiColorSupported() && !TextUtils.isEmpty(templateInfo.getSkuSetId())) {
            loadSkuSets(loaded.booleanValue());
        } else {
            reloadPalettes(loaded.booleanValue());
            updateSkuUnit(skuUnit);
        }
        return Completable.complete();
    }

    @Override
    public void onPanelHidden() {
        // With a hair dye item present, the mask is not kept and HairDyeCache is enabled. Without
        // one, the mask is kept and the cache is disabled. The base panel is told afterwards.
        if (getDataEditCenter().getHairDyeItem() != null) {
            VenusHelper.getInstance().setKeepHairDyeMask(false);
            HairDyeCache.setEnabled(true);
        } else {
            VenusHelper.getInstance().setKeepHairDyeMask(true);
            HairDyeCache.setEnabled(false);
        }
        super.onPanelHidden();
    }

    @Override
    public void onPatternIndexChanged(SkuUnit2 unit, int index) {
        super.onPatternIndexChanged(unit, index);
        // Index 0 hides the fine-tune button, the product info and the sliders. Any other index
        // restores them according to the current palette and sku set mode.
        if (index != 0) {
            updateFineTuneButton();
            updateSkuSetInfoVisibility();
        } else {
            fineTuneButton.setVisibility(View.INVISIBLE);
            if (skuSetProductInfoUnit != null) {
                skuSetProductInfoUnit.hide();
            }
            hideSeekBarLayout();
        }
    }

    private void initViews() {
        // Order matters: initSeekBars must precede initSkuUnit, whose builder registers both bars.
        // initSkuSetUnit must follow initSkuUnit, because it sets the unit's item action.
        initState();
        initFineTuneButton();
        initSeekBars();
        initSkuUnit();
        initTryFineTuneAnimation();
        initHelpButton();

        initSkuSetUnit();
        initPerfectStyleUnit();
    }

    private void updateSkuSetInfoVisibility() {
        // In sku set mode the product info replaces the sliders; otherwise the sliders come back
        // and the info is hidden.
        if (isSkuSetSelected()) {
            if (skuSetProductInfoUnit != null) {
                skuSetProductInfoUnit.show();
            }
            hideSeekBarLayout();
        } else {
            if (skuSetProductInfoUnit != null) {
                skuSetProductInfoUnit.hide();
            }
            showSeekBarLayout();
        }
    }

    protected void showSkuSetProductInfo(SkuSelection selection) {
        if (getView() == null) { // getView() may return null here
            return;
        }
        // The existing info unit is reused unless it was built for a different selection.
        if (skuSetProductInfoUnit == null || skuSetProductInfoUnit.isDifferentSource(selection)) {
            skuSetProductInfoUnit = new SkuSetProductItemInfoUnit(getActivity(), getBeautyMode(), getView(), selection, true);
        }

        skuSetProductInfoUnit.show();
    }

    private void initSkuSetUnit() {
        Log.d(TAG, "initSkuSetUnit");

        // The busy session closes when the selection's load completes or fails, through doFinally
        // on the main thread.
        BusySession session = createBusySession();
        SkuSelection selection = new SkuSelection.Builder(getActivity(), BeautyMode.HAIR_DYE)
                .setListener((selection1, metadata1, isReset) -> onSkuSelectionChanged(selection1, metadata1, isReset))
                .build();
        selection.getLoadCompletable().observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(CompletableObservers.empty());
        skuUnit.setItemAction(selection);
    }

    private void onSkuSelectionChanged(final SkuSelection selection, final SkuMetadata metadata, final boolean isReset) {
        // metadata and isReset are not used. Any selection change reloads the sku sets, and
        // whether to apply is decided by shouldApplySkuSet.
        loadSkuSets(shouldApplySkuSet(selection));
    }

    private boolean shouldApplySkuSet(SkuSelection selection) {
        // && binds tighter than ||, so the result is true when a palette is selected, or when the
        // variant is in the sku set grid and is not EMPTY. skuSetAdapter is read only in the
        // second case and exists once initSkuSetGridView has run.
        return skuUnit.getPalette() != SkuUnit2.Palette.NONE ||
                skuSetAdapter.findSkuIndex(selection.getCurrentVariant()) != -1 && selection.getCurrentVariant() != SkuSelection.SkuVariant.EMPTY;
    }

    private void initState() {
        // The flag is true only when the session has no saved palette guid.
        shouldSyncSeekBars = TextUtils.isEmpty(getSavedGuid());
        Stylist.getInstance().setPattern(SkuUnit2.Pattern2.NONE);
    }

    private void initFineTuneButton() {
        fineTuneButton = findView(R.id.editingManualButton);
        fineTuneButton.setOnClickListener(onFineTuneClick);
    }

    private final View.OnClickListener onFineTuneClick = view -> {
        // Sends the two analytics events and flushes pending render tasks. It then highlights the
        // button, hides the toolbar and compare, and opens the dialog on the session's hair dye
        // item.
        new YMKSavingPageEvent(YMKSavingPageEvent.Operation.FINE_TUNE).send();
        new YMKFeatureRoomOperationEvent.Builder(YMKFeatureRoomOperationEvent.Operation.FINETUNE).send();

        VenusHelper.getInstance().flushPendingTasks().subscribe(Functions.emptyConsumer(), RxSchedulers.ERROR_CONSUMER);

        showFineTuneOverlay();

        getPanelHost().setBottomToolbarVisibility(View.INVISIBLE);
        getPanelHost().setCompareEnabled(false);

        HairDyePanel.this.fineTuneDialog = new HairDyeFineTuneDialog(getActivity(), R.layout.unit_hair_dye_fine_tune_view, getDataEditCenter().getHairDyeItem(), () -> {
            // Each fine-tune change renders a copy of the session center with sharpening and the
            // busy dialog on.
            BeautifierTaskInfo info = BeautifierTaskInfo.newBuilder().withKeepOriginal().withSkipDetection().withSharpen().build();

            Stylist.StylistRequest request = new Stylist.StylistRequest.Builder(new DataEditCenter(getDataEditCenter()), info)
                    .setRenderListener(Stylist.getInstance().renderListener)
                    .setShowBusy(true)
                    .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                    .build();

            applyStyle(request);
        });
        HairDyePanel.this.fineTuneDialog.setOnDismissListener(HairDyePanel.this.onFineTuneDismiss);
        HairDyePanel.this.fineTuneDialog.show();
    };

    private final DialogInterface.OnDismissListener onFineTuneDismiss = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialogInterface) {
            // Views are restored only while the activity passes the guard. Clearing fineTuneDialog
            // lets restoreBottomToolbar show the toolbar again.
            if(ActivityGuard.forActivity(getActivity()).pass()) {
                fineTuneDialog = null;
                hideFineTuneOverlay();
                getPanelHost().showBottomToolbar();
                getPanelHost().setCompareEnabled(true);
            }
        }
    };

    private HairDyeFineTuneDialog fineTuneDialog;

    private void initSeekBars() {
        // Only drags apply a change. Setting the progress from code does not render. !rightToLeft
        // is passed as isSketchImageOnly, so applyStylist adds sharpening only when rightToLeft is
        // false.
        colorSeekBar = new SeekBarUnit.SecondarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int b, boolean isDrag, boolean rightToLeft) {
                if(isDrag) {
                    markUserApplied();
                    applyCurrentPalette(false, !rightToLeft);
                }
            }
        };
        // Starts from the session item's color intensity, or 50 when there is none.
        colorSeekBar.setProgress(getInitialColorIntensity());
        colorSeekBar.setTitleText(R.string.beautifier_color);
        colorSeekBar.setListener(
                WorkUnits.builder(this)
                .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                .setDelay(1500L)
                .build()
        );

        shineSeekBar = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int b, boolean isDrag, boolean rightToLeft) {
                if(isDrag) {
                    markUserApplied();
                    applyCurrentPalette(false, !rightToLeft);
                }
            }
        };
        // Starts from the session item's first shine value, or 50 when there is none.
        shineSeekBar.setProgress(getInitialShine());
        shineSeekBar.setTitleText(R.string.beautifier_hair_dye_shine);
        shineSeekBar.setListener(
                WorkUnits.builder(this)
                .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                .setDelay(1500L)
                .build()
        );
    }

    private static final String TAG = "HairDyePanel";

    /**
     * The panel's working copy of the session's edit model (the one the base panel registers and
     * saves), which the hair dye settings are read from and written to.
     */
    private DataEditCenter getDataEditCenter() {
        return getSessionData();
    }

    /**
     * The color and shine sliders are hidden (keeping their place) while nothing they adjust is
     * shown, and shown again afterwards.
     */
    private void hideSeekBarLayout() {
        colorSeekBar.setVisibility(View.INVISIBLE);
        shineSeekBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Brings the sku panel's selection up to date with the unit's current sku and palette.
     */
    private void updateSkuUnit(SkuUnit2 unit) {
        unit.refreshSelection();
    }

    private void showSeekBarLayout() {
        colorSeekBar.setVisibility(View.VISIBLE);
        shineSeekBar.setVisibility(View.VISIBLE);
    }
    private void initSkuUnit() {
        skuUnit = new SkuUnit2.Builder(this)
                .setSeriesListener(new SkuUnit2.OnSeriesChangeListener() {
                    @Override
                    public void onSeriesChange(SkuUnit2 unit, SkuMetadata sku, boolean isSketchImageOnly) {
                        updateSkuUnit(unit);
                        // Multi-color units reset both bars to 50 on every series change, before
                        // the palettes reload.
                        resetSeekBars(unit);

                        onSeriesChanged();
                        // The picker is keyed by the sku set guid in sku set mode, and by the new
                        // series' sku guid otherwise.
                        colorPickerUnit.setSkuId(isSkuSetSelected() ? skuUnit.getItemAction().getCurrentVariant().getSkuSet().getGuid() : sku.getGuid());
                        unit.refreshSelection();
                    }

                    private void resetSeekBars(SkuUnit2 unit) {
                        if (unit.isMultiColorSupported()) {
                            colorSeekBar.setProgress(50);
                            shineSeekBar.setProgress(50);
                        }
                    }
                })
                .setIntensityBarCondition(this::isNotTwoColorMode)
                .setSeekBarUnit(0, colorSeekBar)
                .setSeekBarUnit(1, shineSeekBar)
                .enableHairDye()
                .build()
        ;
    }

    private boolean isNotTwoColorMode() {
        return !isTwoColorMode();
    }

    private void onSeriesChanged() {
        if (skuUnit.isMultiColorSupported()) {
            setPaletteCategory(PaletteCategory.TWO_COLORS);
        }

        // The reload applies the palette when a sku set variant is selected or the saved palette
        // differs from the current one. For example, a saved "" against a current "p1" applies.
        reloadPalettes(skuUnit.getItemAction() != null && skuUnit.getItemAction().getCurrentVariant() != SkuSelection.SkuVariant.EMPTY || !TextUtils.equals(getSavedPaletteGuid(), skuUnit.getPalette().getId()));
    }

    private String getSavedPaletteGuid() {
        DataEditCenter.ColorListItem cachedColorItem = getDataEditCenter().getHairDyeItem();
        // With no hair dye item this returns "", which the TextUtils.isEmpty checks treat as no
        // saved palette.
        return cachedColorItem != null ? cachedColorItem.getPaletteGuid() : "";
    }

    private void initPaletteGridView() {
        paletteGridView = (RecyclerView) findView(R.id.colorGridView);
        // Item animations are turned off, and a SkuUnit wrapper binds the sku panel to the new
        // adapter.
        paletteGridView.setItemAnimator(null);
        paletteAdapter = new HairDyePaletteAdapter(getActivity());
        initPaletteItemClick();
        paletteGridView.setAdapter(paletteAdapter);
        new SkuUnit(skuUnit.getSkuPanel()).bindItem(paletteAdapter);
    }

    private void initPaletteCategory() {
        paletteCategoryButton = findView(R.id.paletteCategory);
        paletteCategoryText = (TextView) findView(R.id.paletteCategoryText);
        // Clicks pass through the activity guard and the click throttle before reaching
        // onPaletteCategoryClick.
        paletteCategoryButton.setOnClickListener(
                ActivityGuard.wrap(
                        ActivityGuard.forActivity(getActivity()),
                        getClickThrottle().wrap(this::onPaletteCategoryClick)
                )
        );
    }

    private void onPaletteCategoryClick(View v) {
        // Each click moves to the other category, ONE_COLOR to TWO_COLORS and back. The palettes
        // for it then load with apply and sketch both true.
        updateCategory(paletteCategoryIterator.next());
        setCategoryText(paletteCategory.stringId);
        loadPalettes(true, true);
    }

    private void selectCategoryOfCurrentPalette() {
        setPaletteCategory(categoryOf(skuUnit.getPalette()));
    }

    private final BusySession.SessionHolder busySessionHolder = new BusySession.SessionHolder();

    private void setPaletteCategory(PaletteCategory category) {
        // The field is set first; syncing the iterator afterwards makes the next click move to the
        // other category.
        updateCategory(category);
        syncCategoryIterator();
        setCategoryText(paletteCategory.stringId);
    }

    private static PaletteCategory categoryOf(SkuUnit2.Palette p) {
        // Palettes with zero or one color count as ONE_COLOR; everything else counts as
        // TWO_COLORS.
        return ((YMKPrimitiveData.Palette) p.getData()).getColorCount() <= 1 ? PaletteCategory.ONE_COLOR : PaletteCategory.TWO_COLORS;
    }

    // Advances the cycling iterator until its last value is the current category.
    private void syncCategoryIterator() {
        // With two values in the cycle, the loop calls next at most twice. For example, with
        // TWO_COLORS stored and ONE_COLOR due next, it takes ONE_COLOR and then stops at
        // TWO_COLORS.
        while (paletteCategory != paletteCategoryIterator.next()) {
        }
    }

    private void updateCategory(PaletteCategory category) {
        this.paletteCategory = category;
    }

    private void setCategoryText(int stringResId) {
        paletteCategoryText.setText(stringResId);
    }

    private void setCategoryVisible(boolean visible) {
        paletteCategoryButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void updateCategoryVisibility(boolean isMultiColor) {
        setCategoryVisible(isMultiColor);
    }

    private void initSkuSetGridView() {
        skuSetGridView = (RecyclerView) findView(R.id.multiColorGridView);
        // The adapter gets one view holder factory for the plain layout and one for the drawable
        // layout.
        skuSetAdapter = new HairDyeSkuSetAdapter(
                getActivity(),
                new HairDyeSkuSetAdapter.ViewHolderFactory.PlainViewHolderFactory(R.layout.item_color_hairdye_sku_set_none_edit),
                new HairDyeSkuSetAdapter.ViewHolderFactory.DrawableViewHolderFactory(R.layout.item_color_hairdye_sku_set_color_edit)
        );
        skuSetGridView.setAdapter(skuSetAdapter);

        initSkuSetItemClick();
    }

    private void initSkuSetItemClick() {
        skuSetAdapter.setOnTriggerListener(this::onSkuSetItemClick);
    }

    private boolean onSkuSetItemClick(final RecyclerAdapter.TriggerEvent e) {
        // Selects the row and its variant, shows the product info, then renders with default
        // intensity. skuSetProductInfoUnit exists only after showSkuSetProductInfo has run, as it
        // does in onSkuSetsLoaded.
        skuSetAdapter.setSelectedPosition(e.getPosition());

        final SkuSelection.SkuVariant skuVariant = skuSetAdapter.getSelectedItem().getSku();
        selectSkuVariant(skuVariant);

        skuSetProductInfoUnit.show();
        applyColorItem(true, true, true);

        return true;
    }

    private void selectSkuVariant(SkuSelection.SkuVariant skuVariant) {
        // Picking a sku set clears the palette. The EMPTY variant also clears the pattern, while
        // any other variant becomes current with a pattern built from its first pattern guid, or
        // "" when it has none.
        skuUnit.setPalette(SkuUnit2.Palette.NONE);
        if (skuVariant == SkuSelection.SkuVariant.EMPTY) {
            skuUnit.setPattern(SkuUnit2.Pattern2.NONE);
        }else {
            skuUnit.getItemAction().setCurrentVariant(skuVariant);
            String pattern = skuVariant.getFirstPattern() == null ? "" : skuVariant.getFirstPattern().getPatternGuid();
            skuUnit.getItemAction().setPattern(new SkuUnit2.Pattern2(SkuSelection.metadataOf(skuVariant), pattern, getBeautyMode()));
        }

        updateFineTuneButton();
        // The flag makes the picker reload from the session on the next updateColorPickerUnit. The
        // picker is then keyed by the current variant's sku set guid.
        isSkuSetPatternChanged = true;
        colorPickerUnit.setSkuId(skuUnit.getItemAction().getCurrentVariant().getSkuSet().getGuid());
    }

    private void loadSkuSets(boolean shouldApplyWithDefaultIntensity) {
        // Every grid and the category button are hidden while the sets load; onSkuSetsLoaded fades
        // the sku set grid back in.
        skuUnit.showSkuSetMode();
        perfectStyleUnit.hide();
        skuSetGridView.setVisibility(View.GONE);
        paletteGridView.setVisibility(View.GONE);

        setCategoryVisible(false);

        BusySession session = createBusySession();
        // Variants are queried on the subscribing thread, put into the adapter, and a default is
        // picked. The chain then moves to io to load that variant's patterns and back to the main
        // thread to finish. The busy session closes whatever the outcome.
        Single.fromCallable(this::querySkuVariants).flatMapCompletable(this::setSkuSetItems).andThen(Completable.fromCallable(this::pickDefaultVariant)).observeOn(Schedulers.io()).andThen(Completable.defer(this::loadSelectedVariant)).observeOn(AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(CompletableObservers.create(() -> onSkuSetsLoaded(shouldApplyWithDefaultIntensity)));
    }

    private List querySkuVariants() throws Exception {
        return skuUnit.getItemAction().getVariantsBySkuSetId(skuUnit.getSku().getItemGuid());
    }

    private Boolean pickDefaultVariant() throws Exception {
        selectDefaultSkuVariant();
        // Completable.fromCallable ignores this value; only the call to selectDefaultSkuVariant
        // matters.
        return true;
    }

    private CompletableSource loadSelectedVariant() throws Exception {
        return skuUnit.getItemAction().getCurrentVariant().loadPatterns();
    }

    private CompletableSource setSkuSetItems(final List predecessorsData) throws Exception {
        return skuSetAdapter.prepareItems(predecessorsData);
    }

    private void onSkuSetsLoaded(boolean shouldApplyWithDefaultIntensity) throws Exception {
        // The grid is made transparent before being shown, so it fades from alpha 0 to 1.
        skuSetGridView.setAlpha(0);
        skuSetGridView.setVisibility(View.VISIBLE);
        skuSetGridView.animate().alpha(1);

        updateSkuPattern();
        showSkuSetProductInfo(skuUnit.getItemAction());

        // With apply requested, the variant is rendered with default intensity; otherwise the
        // picker is only brought in line with the session item. Either way, the matching row is
        // then selected and scrolled into view.
        if (shouldApplyWithDefaultIntensity) {
            applyColorItem(true, true, true);
        } else {
            updateColorPickerUnit(getDataEditCenter().getHairDyeItem());
        }

        selectSkuSetItem(true);
    }

    private int getDefaultVariantIndex() {
        if (skuUnit.getPalette() != SkuUnit2.Palette.NONE) {
            // Index 1 is used whenever a palette is selected. Otherwise the current variant's row
            // is used, or row 0 when the variant is not in the grid.
            return 1;
        } else {
            SkuSelection.SkuVariant skuVariant = skuUnit.getItemAction().getCurrentVariant();
            int index = skuSetAdapter.findSkuIndex(skuVariant);
            return index != -1 ? index : 0;
        }
    }

    private void selectDefaultSkuVariant() {
        final int index = getDefaultVariantIndex();
        // An empty adapter selects the EMPTY variant instead of reading a row.
        selectSkuVariant(skuSetAdapter.getItemCount() > 0 ? skuSetAdapter.getItem2(index).getSku() : SkuSelection.SkuVariant.EMPTY);
    }

    private void updateSkuPattern() {
        SkuSelection.SkuVariant skuVariant = skuUnit.getItemAction().getCurrentVariant();
        // A variant without patterns gets an empty pattern guid.
        String pattern = skuVariant.getFirstPattern() == null ? "" : skuVariant.getFirstPattern().getPatternGuid();
        skuUnit.getItemAction().setPattern(new SkuUnit2.Pattern2(SkuSelection.metadataOf(skuVariant), pattern, getBeautyMode()));
    }

    private void selectSkuSetItem(boolean smoothly) {
        SkuSelection.SkuVariant skuVariant = skuUnit.getItemAction().getCurrentVariant();
        int index = skuSetAdapter.findSkuIndex(skuVariant);
        // A variant missing from the grid falls back to row 0, and an empty grid leaves the
        // selection unchanged.
        if (index == -1) {
            if (skuSetAdapter.getItemCount() == 0) return;
            index = 0;
        }

        if(skuSetGridView != null) {
            skuSetAdapter.setSelectedPosition(index);
            if(smoothly) {
                scrollSkuSetGridTo(index);
            }
        }
    }

    private void scrollSkuSetGridTo(final int index) {
        // The grid is scrolled only when the target row is outside the visible range. The scroll
        // is posted so it runs after pending layout. The cast requires a LinearLayoutManager.
        LinearLayoutManager layoutManager = (LinearLayoutManager) skuSetGridView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (index >= first && index <= last) {
            return;
        }
        skuSetGridView.post(new Runnable() {
            @Override
            public void run() {
                skuSetGridView.scrollToPosition(index);
            }
        });
    }

    private void initTryFineTuneAnimation() {
        tryFineTuneAnimation = AnimationUtils.loadAnimation(Globals.getInstance().getApplicationContext(), R.anim.try_fine_tune);
        tryFineTuneAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The hint hides itself when its animation ends.
                setTryFineTuneVisibility(View.INVISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }

    private void reloadPalettes(boolean shouldApply) {
        loadPalettes(shouldApply, false);
    }

    /**
     * Fetches palettes with one or two colors, depending on the mode. The busy session closes in
     * onFinally.
     */
    private void loadPalettes(boolean shouldApply, boolean isSketchImageOnly) {
        perfectStyleUnit.hide();
        paletteGridView.setVisibility(View.GONE);
        skuSetGridView.setVisibility(View.GONE);
        BusySession session = createBusySession();
        new AsyncLoader<SkuUnit2.Palette>(new Callable<List<SkuUnit2.Palette>>() {
            @Override
            public List<SkuUnit2.Palette> call() throws Exception {
                // Two-color mode asks skuUnit for palettes with a count of 2; every other case
                // asks for 1.
                int colorCount = 2;
                return skuUnit.getPalettes(!isTwoColorMode() ? 1 : colorCount);
            }
        }) {
            @Override
            protected void onLoaded() {
                super.onLoaded();
                updateCategoryVisibility(skuUnit.isMultiColorSupported());
                // In two-color mode the sliders are hidden and HairDyePanel2 gets the palettes,
                // and selection waits for its callback. In one-color mode the grid fades in and
                // selection follows at once.
                if (isTwoColorMode()) {
                    hideSeekBars();
                    perfectStyleUnit.setPalettes(this, this::onPerfectStylePalettesSet);
                } else {
                    paletteAdapter.setPalettes(this);
                    paletteGridView.setAlpha(0.0F);
                    paletteGridView.setVisibility(View.VISIBLE);
                    paletteGridView.animate().alpha(1.0F);
                    onPalettesReady(false);
                }
            }

            private void onPerfectStylePalettesSet() throws Exception {
                // The two-color view is disabled while the unit's color is locked.
                perfectStyleUnit.setEnabled(!skuUnit.isColorLocked());
                onPalettesReady(true);
            }

            @Override
            protected void onFinally() {
                session.close();
            }

            private void onPalettesReady(boolean isPerfectStyle) {
                // The initial palette must be chosen before applyCurrentPalette, which renders
                // skuUnit's current palette. Seek bar syncing is enabled only after this first
                // selection.
                selectInitialPalette(isPerfectStyle, isSketchImageOnly, shouldApply);
                if (shouldApply) {
                    applyCurrentPalette(true, true);
                }
                if (!isPerfectStyle) {
                    selectPaletteItem(true);
                }
                shouldSyncSeekBars = true;
                updateFineTuneButton();
            }

            private void hideSeekBars() {
                colorSeekBar.setVisibility(View.INVISIBLE);
                shineSeekBar.setVisibility(View.INVISIBLE);
            }
        };
    }

    private boolean isTwoColorMode() {
        // Requires a multi-color unit with the TWO_COLORS category; a null skuUnit gives false.
        return skuUnit != null && skuUnit.isMultiColorSupported() && paletteCategory == PaletteCategory.TWO_COLORS;
    }

    private boolean isCategoryMatched() {
        // True when the current palette's color count agrees with the chosen category on a
        // multi-color unit.
        return skuUnit != null && skuUnit.isMultiColorSupported() && paletteCategory == categoryOf(skuUnit.getPalette());
    }

    private int getDefaultPaletteIndex(boolean isSketchImageOnly) {
        // A selected sku set variant gives row 1. Otherwise the current palette's row is used. On
        // a multi-color unit that row is discarded for sketch loads or a category mismatch. The
        // fallback is row 1 for sketch loads and row 0 otherwise. For example, a two-color palette
        // found at row 5 under ONE_COLOR falls back to 0.
        if (skuUnit.getItemAction() != null && skuUnit.getItemAction().getCurrentVariant() != SkuSelection.SkuVariant.EMPTY) {
            return 1;
        }else {
            SkuUnit2.Palette p = skuUnit.getPalette();
            int index = paletteAdapter.indexOf(p.getId());
            if (skuUnit.isMultiColorSupported() && (isSketchImageOnly || (index != -1 && paletteCategory != categoryOf(p)))) {
                index = -1;
            }
            return index != -1 ? index : isSketchImageOnly ? 1 : 0;
        }
    }

    private void selectInitialPalette(boolean updateSeekBars, boolean isSketchImageOnly, boolean shouldApplyWithDefaultIntensity) {
        SkuUnit2.Palette p;
        // Here true means the two-color path: HairDyePanel2 is reset without a saved palette or
        // pointed at the current one, and saved colors are restored only when there are at least
        // two of them.
        if (updateSeekBars) {
            if (TextUtils.isEmpty(getSavedPaletteGuid())) {
                perfectStyleUnit.reset();
            }else {
                perfectStyleUnit.selectPalette(skuUnit.getPalette(), shouldApplyWithDefaultIntensity);
            }

            List<YMKPrimitiveData.ColorEntry> colors = getSavedColors();
            if (!CollectionUtils.isEmpty(colors) && colors.size() > 1) {
                perfectStyleUnit.setColors(colors);
            }

            p = perfectStyleUnit.getSelection().getPalette();
        }else {
            int index = getDefaultPaletteIndex(isSketchImageOnly);
            // In one-color mode the palette comes from the grid row, or is NONE when the grid is
            // empty.
            p = paletteAdapter.getItemCount() > 0 ? ((ColorItems.ColorItemAdapter) paletteAdapter.getItem(index)).getPalette() : SkuUnit2.Palette.NONE;
        }

        selectPalette(p);

        // Slider values come from palette data only in one-color mode, for a non-original palette,
        // and once syncing is on.
        if (!HairDyePaletteAdapter.isOriginal(p) && shouldSyncSeekBars && !updateSeekBars) {
            updateSeekBars(skuUnit, colorSeekBar, shineSeekBar).subscribe(Functions.EMPTY_ACTION, RxSchedulers.ERROR_CONSUMER);
        }

        Stylist.getInstance().setPalette(p);
    }

    private List<YMKPrimitiveData.ColorEntry> getSavedColors() {
        List<YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();
        DataEditCenter.ColorListItem cachedColorItem = getDataEditCenter().getHairDyeItem();
        // Returns a new list, left empty when there is no item, no palette guid or no colors.
        if (cachedColorItem != null && !TextUtils.isEmpty(cachedColorItem.getPaletteGuid()) && !CollectionUtils.isEmpty(cachedColorItem.getColors())) {
            colors.addAll(cachedColorItem.getColors());
        }
        return colors;
    }

    private boolean isSavedIntensityModified() {
        DataEditCenter.ColorListItem cachedColorItem = getDataEditCenter().getHairDyeItem();
        // False without a hair dye item or palette guid, so a fresh palette gets its default
        // intensity.
        return cachedColorItem != null && !TextUtils.isEmpty(cachedColorItem.getPaletteGuid()) && cachedColorItem.isIntensityModified();
    }

    private void initPaletteItemClick() {
        paletteAdapter.setOnTriggerListener(new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent e) {
                // A tap selects the row, marks the change as the user's own, and applies the
                // palette.
                paletteAdapter.setSelectedPosition(e.getPosition());
                ColorItems.ColorItemAdapter activePaletteAdapter = (ColorItems.ColorItemAdapter) paletteAdapter.getSelectedItem();
                selectPalette(activePaletteAdapter.getPalette());

                markUserApplied();

                applyPalette(activePaletteAdapter.getPalette());
                return true;
            }
        });
    }
    private void selectPaletteItem(boolean smoothly) {
        SkuUnit2.Palette p = skuUnit.getPalette();
        // A palette missing from the grid falls back to row 0, and an empty grid keeps the current
        // selection.
        int index = paletteAdapter.indexOf(p.getId());
        if (index == -1) {
            if (paletteAdapter.getItemCount() == 0) return;
            index = 0;
        }

        if(paletteGridView != null) {
            paletteAdapter.setSelectedPosition(index);
            if(smoothly) {
                scrollPaletteGridTo(index);
            }
        }
    }

    private void scrollPaletteGridTo(final int index) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) paletteGridView.getLayoutManager();
        int first = layoutManager.findFirstVisibleItemPosition();
        int last = layoutManager.findLastVisibleItemPosition();
        if (index >= first && index <= last) {
            return;
        }
        paletteGridView.post(new Runnable() {
            @Override
            public void run() {
                paletteGridView.scrollToPosition(index);
            }
        });
    }

    /**
     * The pattern is reset to the one the palette is linked to (none for the none palette).
     * Stylist ends up with skuUnit's selected palette, which is cleared for the none palette.
     */
    private void selectPalette(SkuUnit2.Palette p) {
        if (HairDyePaletteAdapter.isOriginal(p)) {
            skuUnit.setPalette(SkuUnit2.Palette.NONE);
        } else {
            skuUnit.setPalette(p);
            Stylist.getInstance().setPalette(p);
            // Any non-original palette is marked as chosen by the user, including one picked by
            // selectInitialPalette.
            skuUnit.setPaletteSelectedByUser(true);
        }

        skuUnit.setPattern(HairDyePaletteAdapter.isOriginal(p) ? SkuUnit2.Pattern2.NONE : skuUnit.getPatternByCurrentPalette(false));
        updateFineTuneButton();

        Stylist.getInstance().setPalette(skuUnit.getPalette());
    }

    private void applyPalette(final SkuUnit2.Palette p) {
        // The original palette renders at once. Any other palette renders only after the sliders
        // take its stored values, and only while shouldSyncSeekBars is true; otherwise nothing is
        // rendered here.
        if (HairDyePaletteAdapter.isOriginal(p)) {
            applyCurrentPalette(true, true);
        }else {
            if (shouldSyncSeekBars) {
                updateSeekBars(skuUnit, colorSeekBar, shineSeekBar).subscribe(new Action() {
                    @Override
                    public void run() throws Exception {
                        applyCurrentPalette(true, true);
                    }
                }, RxSchedulers.ERROR_CONSUMER);
            }
        }
    }


    private void applyCurrentPalette(boolean updateSeekBars, boolean isSketchImageOnly) {
        // Default intensity is used only in two-color mode, for a palette with an id, and when the
        // host has recorded a true choice for that palette.
        applyPaletteEffect(updateSeekBars, isSketchImageOnly, isTwoColorMode() && !isEmpty(skuUnit.getPalette().getId()) && getPanelHost().shouldApplyDefaultIntensity(skuUnit.getPalette().getId()));
    }

    private void applyPaletteEffect(boolean updateSeekBars, boolean isSketchImageOnly, boolean shouldApplyWithDefaultIntensity) {
        updateSkuUnit(skuUnit);
        SkuUnit2.Palette p = skuUnit.getPalette();
        YMKPrimitiveData.Palette rawPalette = (YMKPrimitiveData.Palette) p.getData();
        Stylist stylist = Stylist.getInstance();
        // Stylist's hair dye state is reset before the new values are set. A non-empty palette
        // that needs a hair mask is handed to the mask path, which calls back into apply once the
        // mask is ready.
        stylist.resetHairDye();

        if (!TextUtils.isEmpty(rawPalette.getGuid()) && Stylist.getInstance().isHairMaskNeeded()) {
            applyWithFaceReshaperAndHairMask();
            return;
        }
        setSelectedName(rawPalette.getGuid());

        List<YMKPrimitiveData.ColorEntry> rawColor = PanelDataCenter.getColors((YMKPrimitiveData.Palette) p.getData());
        setSelectedName(rawPalette.getGuid());
        updateHairDyeItem(shouldApplyWithDefaultIntensity);

        int B = colorSeekBar.getProgress();
        int intensity = shineSeekBar.getProgress();
        // Stylist gets the palette colors, the shine bar as a float, and a one-element intensity
        // list. With the color bar at 40 and shine at 70, that is shine 70.0 and intensities [40].
        List<Integer> B_ = new ArrayList<>();
        B_.add(B);
        stylist.setColors(rawColor);
        stylist.setShine((float) intensity);
        stylist.setIntensities(B_);

        // Custom picker colors replace the palette colors, and the first picker color's intensity
        // replaces the bar value. Without custom colors, the picker is synced from the item
        // instead.
        if(colorPickerUnit.hasCustomColors()) {
            stylist.setColors(colorPickerUnit.getColors());

            B_.clear();
            B_.add(((YMKPrimitiveData.Color) colorPickerUnit.getColors().get(0)).getIntensity());
            stylist.setIntensities(B_);
        }else {
            updateColorPickerUnit(getDataEditCenter().getHairDyeItem());
        }

        applyStylist(updateSeekBars, isSketchImageOnly);
    }

    private void applyColorItem(boolean updateSeekBars, boolean isSketchImageOnly,
                   boolean shouldApplyWithDefaultIntensity) {
        // The mask check comes before any item change, so the mask path handles a pending hair
        // mask first.
        if (Stylist.getInstance().isHairMaskNeeded()) {
            applyWithFaceReshaperAndHairMask();
            return;
        }

        // A default-intensity request rebuilds the item. It passes false, so a palette item takes
        // bar values rather than pattern defaults.
        if (shouldApplyWithDefaultIntensity) {
            updateHairDyeItem(false);
        }
        applyStylist(updateSeekBars, isSketchImageOnly);
    }

    private void applyStylist(boolean updateSeekBars, boolean isSketchImageOnly) {
        try {
            BeautifierTaskInfo.Builder asyncInfoBuilder = BeautifierTaskInfo.newBuilder().withKeepOriginal().withSkipDetection();
            // Sharpening is added only for sketch renders. The busy dialog shows only when
            // updateSeekBars is true.
            if (isSketchImageOnly) {
                asyncInfoBuilder.withSharpen();
            }
            BeautifierTaskInfo asyncInfo = asyncInfoBuilder.build();

            Stylist.StylistRequest request = new Stylist.StylistRequest.Builder(new DataEditCenter(getDataEditCenter()), asyncInfo)
                    .setRenderListener(Stylist.getInstance().renderListener)
                    .setShowBusy(updateSeekBars)
                    .setBusyText(BusyIndicatorDialog.Text.ACCESSORY.stringResId)
                    .build();

            applyStyleWithCallback(request, new FileDownloadCallback() {
                @Override
                public void onSuccess(Object dataEditCenter) {
                    // The callback receives an Object, which is cast to BeautifierTaskInfo and
                    // passed to the typed overload below.
                    onSuccess((BeautifierTaskInfo) dataEditCenter);
                }

                public void onSuccess(BeautifierTaskInfo asyncInfo) {
                    // A finished render runs onApplyFinished and may then show the fine-tune hint.
                    onApplyFinished(asyncInfo);
                    showTryFineTuneHint();
                }

                @Override
                public void onFailure(Throwable reason) {
                    Log.e(TAG, "applyStyle failure", reason);
                }

                @Override
                public void onCancelled() {
                    onApplyCancelled();
                }
            });
        }catch (Throwable ex) {
            Log.w(TAG, "applySkuEffect", ex);
        }
    }

    private void applyWithFaceReshaperAndHairMask() {
        FragmentActivity activity = getActivity();
        ActivityUtils.Checker checker = ActivityGuard.all(
                ActivityGuard.forActivity(activity),
                ActivityGuard.forFragment(this)
        );

        // Stops unless both the activity and this fragment pass their guards.
        if (!checker.pass()) {
            return;
        }

        // The busy session is used as a ViewHandler with a blank overlay view. It is kept in
        // busySessionHolder so that the success and error callbacks can close it.
        ViewHandler handler = (ViewHandler) createBusySession();
        handler.addOverlay(new View(activity));

        busySessionHolder.setSession(handler);

        // With a known face index, the face is reshaped first and the mask applied afterwards.
        // Without one, the hair dye mask is detected directly. Both routes resume the current
        // mode's apply on success and close the busy session on error.
        if (hasFaceIndex()) {
            addDisposable(createFaceReshaperTask().observeOn(AndroidSchedulers.mainThread()).subscribe(asyncInfo -> {
                if(isSkuSetSelected()) {
                    onHairMaskReadyForSkuSet();
                }else {
                    onHairMaskReadyForPalette();
                }
            }, ex -> {
                Log.e(TAG, "applyWithOnlyFaceReshaperAndDetectHairDyeMask", ex);
                busySessionHolder.close();
            }));
        }else {
            addDisposable(VenusHelper.getInstance().detectHairDyeMask(checker, EffectUtils.INSTANCE.getHairDyeMaskParams())
                    .observeOn(AndroidSchedulers.mainThread()).subscribe(isSaveBaseImage -> {
                if(isSkuSetSelected()) {
                    onHairMaskReadyForSkuSet();
                }else {
                    onHairMaskReadyForPalette();
                }
            }, ex -> {
                Log.e(TAG, "applyWithOnlyFaceReshaperAndDetectHairDyeMask", ex);
                busySessionHolder.close();
            }));
        }
    }

    private boolean hasFaceIndex() {
        // Any face index other than -1000 counts as present.
        return getDataEditCenter().getFaceIndex() != -1000;
    }

    private void onHairMaskReadyForPalette() {
        // The current palette is selected and applied again now that the mask exists; the busy
        // session closes right after the apply is started.
        selectPalette(skuUnit.getPalette());
        applyPalette(skuUnit.getPalette());
        busySessionHolder.close();
    }

    private void onHairMaskReadyForSkuSet() {
        applyColorItem(true, true, true);
        busySessionHolder.close();
    }

    protected Single<BeautifierTaskInfo> createFaceReshaperTask() {
        // Hair dye is turned off in Stylist before the reshape. The request uses a fresh
        // DataEditCenter that carries only the session's face index.
        Stylist.getInstance().setHairDyeEnabled(false);

        BeautifierTaskInfo asyncInfo = BeautifierTaskInfo.newBuilder().withFaceReshaperOnly().build();
        DataEditCenter dataEditCenter = new DataEditCenter();
        dataEditCenter.setFaceIndex(getDataEditCenter().getFaceIndex());

        Stylist.StylistRequest request = new Stylist.StylistRequest.Builder(dataEditCenter, asyncInfo)
                .setShowBusy(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .setRenderListener(Stylist.getInstance().renderListener)
                .build();

        Single<BeautifierTaskInfo> faceReshaperTask = applyStyleAsync(request).flatMap((Function<BeautifierTaskInfo, SingleSource<BeautifierTaskInfo>>) (asyncInfo1) -> {
            // After the reshape finishes, the hair dye mask is applied with the session's mask
            // params. The chain subscribes on io.
            return VenusHelper.getInstance().applyHairDyeMask(asyncInfo1, getHairDyeParams());
        }).subscribeOn(Schedulers.io());

        return faceReshaperTask;
    }

    private static void setSelectedName(String name) {
        StatusManager.getInstance().setSelectedName(name);
    }

    private void updateHairDyeItem(boolean shouldApplyWithDefaultIntensity) {
        if (skuUnit == null) {
            return;
        }

        DataEditCenter dataEditCenter = getDataEditCenter();
        // The saved snapshot is reused when it still matches. Otherwise a sku set or palette item
        // is built from the current selection and the bar values.
        if (canReuseSavedColorItem(shouldApplyWithDefaultIntensity)) {
            dataEditCenter.setHairDyeItem(savedColorItem);
        }else {
            dataEditCenter.setHairDyeItem(isSkuSetSelected() ? createSkuSetColorItem() : createPaletteColorItem(shouldApplyWithDefaultIntensity));
        }

        // An open picker is synced with the new item.
        if (ColorPickerUnit.isShowing()) {
            updateColorPickerUnit(getDataEditCenter().getHairDyeItem());
        }
    }

    private void applyPatternDefaults(DataEditCenter.ColorListItem colorItem, boolean shouldApplyWithDefaultIntensity) {
        SkuUnit2.Palette palette = skuUnit.getPalette();
        // The pattern is looked up by palette id, and its intensities are looked up by pattern,
        // palette and sku item.
        YMKPrimitiveData.Pattern pattern = (YMKPrimitiveData.Pattern) PanelDataCenter.queryPattern(palette.getId()).getResult();
        String patternGuid = pattern.getGuid();
        List<Integer> intensity = (List) PanelDataCenter.getIntensities(patternGuid, palette.getId(), palette.getSkuItemGuid()).getResult();
        MakeupPattern makeupPattern = PanelDataCenter.getMakeupPattern(patternGuid, palette.getId());
        List<Integer> shine = new ArrayList<>();
        // The shine string is split on commas and each part trimmed. For example, "30, 70" gives
        // [30, 70], and a non-numeric part throws NumberFormatException.
        String shineStr[] = makeupPattern.getShineIntensities().split(",");
        for (String s : shineStr) {
            shine.add(Integer.parseInt(s.trim()));
        }

        if (!TextUtils.isEmpty(patternGuid)) {
            colorItem.setPatternGuid(patternGuid);
        }
        float ombreRange = pattern.getOmbreRange();
        float ombreLineOffset = pattern.getOmbreLineOffset();
        // An ombre value of -1 leaves the item's own value in place.
        if (-1 != ombreRange) {
            colorItem.setOmbreRange(ombreRange);
        }
        if (-1 != ombreLineOffset) {
            colorItem.setOmbreLineOffset(ombreLineOffset);
        }
        // Shine and color intensity lists replace the item's lists only when they have exactly two
        // entries.
        if (!CollectionUtils.isEmpty(shine) && shine.size() == 2) {
            colorItem.setShineIntensities(shine);
        }
        if (!CollectionUtils.isEmpty(intensity) && intensity.size() == 2) {
            colorItem.setColorIntensities(intensity);
        }

        colorItem.setApplyDefaultIntensity(shouldApplyWithDefaultIntensity);
    }

    private static boolean isEmpty(final CharSequence name) {
        return TextUtils.isEmpty(name);
    }

    private CharSequence getSavedGuid() {
        DataEditCenter.ColorSlotBase colorSlotBase = getDataEditCenter().getHairDyeItem();
        // Returns "" without a hair dye item, and initState tests that with TextUtils.isEmpty.
        return colorSlotBase != null ? colorSlotBase.getPaletteGuid() : "";
    }

    private void updateFineTuneButton() {
        YMKPrimitiveData.Palette palette = (YMKPrimitiveData.Palette) skuUnit.getPalette().getData();
        String palleteName = palette.getGuid();
        boolean sttValid = skuUnit.getItemAction() != null && skuUnit.getItemAction().getCurrentVariant() != SkuSelection.SkuVariant.EMPTY;
        // The button is hidden only when the palette guid is empty and no sku set variant is
        // selected. For example, the NONE palette with a selected variant still shows it.
        if (TextUtils.isEmpty(palleteName) && !sttValid) {
            palleteName = null;
        }
        fineTuneButton.setVisibility(palleteName == null ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    protected void setupHelpButton() {
        View helpButton = findView(R.id.helpToBc);
        // The button is shown only when a tutorial post exists for this panel's key. The
        // leaving-for-help flag is set before the post opens.
        if (helpButton != null && TutorialHelper.hasPostId(getTutorialKey())) { // has tutorial for the panel
            helpButton.setVisibility(View.VISIBLE);
            helpButton.setOnClickListener(getClickThrottle().wrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EditViewActivity.isLeavingForHelp = true;
                    new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();
                    Uri uri = TutorialHelper.getPostUri(getTutorialKey());
                    Intents.openUrl(getActivity(), uri, null, null);
                }
            }));
        }
    }

    private void initPerfectStyleUnit() {
        // Built on the panel's root view and hidden until two-color palettes load.
        perfectStyleUnit = new HairDyePanel2(
                this,
                ViewHelper.requireNonNull(getView())
        );
        perfectStyleUnit.hide();
        perfectStyleUnit.setOnColorChangeListener((HairDyePanel2.OnColorChangeListener) this::onPerfectStyleColorChange);
        perfectStyleUnit.setOnColorIndexChangeListener((HairDyePanel2.OnIndexChangeListener) this::onPerfectStyleColorIndexChange);
        perfectStyleUnit.setOnSwitchListener((HairDyePanel2.OnSwitchListener) this::onPerfectStyleSwitch);
    }

    private void onPerfectStyleColorChange(HairDyePanel2.ColorSelection cs) {
        Log.d(TAG, "[initPerfectStyleUnit] setOnColorChangeListener, paletteID:" + cs.getPalette().getPaletteGuid());
        // Choosing a two-color palette selects it, marks the change as the user's own, and renders
        // it.
        selectPalette(cs.getPalette());
        markUserApplied();

        applyCurrentPalette(true, true);
    }

    private void onPerfectStyleColorIndexChange(int index) {
        Log.d(TAG, "[initPerfectStyleUnit] setOnColorIndexChangeListener");
        // Returns early when the picker already has that index selected.
        if(colorPickerUnit.getSelectedIndex() == index) {
            return;
        }

        colorPickerUnit.setSelectedIndex(index);
    }

    private void onPerfectStyleSwitch(HairDyePanel2.ColorSelection cs) {
        markUserApplied();

        // Default intensity is used unless the saved item's intensity was modified. The choice is
        // stored per palette on the host before rendering.
        boolean shouldApplyWithDefaultIntensity = !isSavedIntensityModified();
        getPanelHost().setApplyDefaultIntensity(cs.getPalette().getPaletteGuid(), shouldApplyWithDefaultIntensity);

        applyPaletteEffect(true, true, shouldApplyWithDefaultIntensity);
    }

    private int getInitialColorIntensity() {
        return colorIntensityOf(getDataEditCenter());
    }

    private static int colorIntensityOfState(SessionState sessionState) {
        return colorIntensityOf(sessionState.getDataEditCenter());
    }

    /**
     * Missing or negative intensity gives 50; otherwise the float is rounded, so 62.5 becomes 63.
     */
    private static int colorIntensityOf(DataEditCenter dataEditCenter) {
        if (dataEditCenter != null && dataEditCenter.getHairDyeItem() != null) {
            float r = dataEditCenter.getHairDyeItem().getColorIntensity();
            if (r >= 0) return Math.round(r);
        }
        return 50;
    }

    private int getInitialShine() {
        return shineOf(getDataEditCenter());
    }

    private static int shineOfState(SessionState sessionState) {
        return shineOf(sessionState.getDataEditCenter());
    }

    private static int shineOf(DataEditCenter dataEditCenter) {
        // Uses the first shine value, and gives 50 when the list is missing or empty or the value
        // is negative.
        if (dataEditCenter != null && dataEditCenter.getHairDyeItem() != null && !CollectionUtils.isEmpty(dataEditCenter.getHairDyeItem().getShineIntensities())) {
            float intensity = ((Integer) dataEditCenter.getHairDyeItem().getShineIntensities().get(0)).intValue();
            if (intensity >= 0) return Math.round(intensity);
        }
        return 50;
    }

    private void showFineTuneOverlay() {
        // Highlights the fine-tune button together with the panel, top toolbar and save-look
        // views; hideFineTuneOverlay restores the same set.
        ViewGroupHelper.highlight(
                getActivity(),
                fineTuneButton,
                R.id.hairDyePanel, R.id.topToolBar, R.id.saveCustomLookButton
        ).apply();
    }

    private void hideFineTuneOverlay() {
        final ActivityUtils.Checker checker = ActivityGuard.forActivity(getActivity());
        if(!checker.pass()) {
            return;
        }

        ViewGroupHelper.highlight(
                getActivity(),
                fineTuneButton,
                R.id.hairDyePanel, R.id.topToolBar, R.id.saveCustomLookButton
        ).restore();
    }

    private void showTryFineTuneHint() {
        String paletteName = ((YMKPrimitiveData.Palette) skuUnit.getPalette().getData()).getGuid();
        // No hint for an empty palette guid or in demo mode. The preference key makes the hint
        // appear at most once.
        if (TextUtils.isEmpty(paletteName) || SkuDownloader.CONFIG.isDemoMode()) {
            return;
        }
        final String KEY = "HAS_SHOW_TRY_FINE_TUNE";
        if (!PreferenceHelper.getBoolean(KEY, false)) {
            PreferenceHelper.setBoolean(KEY, true);
            setTryFineTuneVisibility(View.VISIBLE);
        }
    }

    public final void setTryFineTuneVisibility(int visibility) {
        // Does nothing unless both the activity and the fragment pass their guards.
        if (!ActivityGuard.all(
                ActivityGuard.forActivity(getActivity()),
                ActivityGuard.forFragment(this)
        ).pass()) {
            return;
        }

        View view = findView(R.id.tryFineTune);
        if (visibility == View.VISIBLE) {
            view.startAnimation(tryFineTuneAnimation);   // start it if visible
        } else {
            view.clearAnimation();    // stop it if not visible
        }
        view.setVisibility(visibility);
    }

    @Override
    protected String getTutorialText() {
        return TutorialHelper.HAIR_DYE.getButtonId();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelState() {
        return skuEventListener;
    }

    /**
     * Reports skuUnit as the primary sku panel and sends the hair dye usage event.
     */
    private final SkuPanel.SkuEventListener skuEventListener = new DualSkuPanelHandler() {
        @Override
        public SkuUnit2 getPrimarySkuPanel() {
            return skuUnit;
        }

        @Override
        public void sendFeatureEvent() {
            new YMKFeatureUsageEvent(YMKFeatures.EventFeature.HairDye).send();
        }
    };

    @Override
    public void onImageStateChanged(ImageStateChangedEvent event) {
        super.onImageStateChanged(event);
        final SessionState state = event.getSessionState();
        // Only undo and redo, or an APPLY_AFTER_FACE_CHANGED event, get past this point.
        if (!event.isUndoRedo()) {
            if (event.getActionDirection() != ImageStateChangedEvent.ActionDirection.APPLY_AFTER_FACE_CHANGED) {
                return;
            }
        }

        // The current sku guid is captured before applySession changes skuUnit. The sku set item
        // guid is captured only in sku set mode and is "" otherwise. Errors from applySession are
        // dropped.
        String currentSkuID = skuUnit.getSku().getGuid();
        String currentPaletteId = skuUnit.getSku().getGuid().equals("SKU_SET_SKU_ID") ? skuUnit.getSku().getItemGuid() : "";
        addDisposable(skuUnit.applySession(state).subscribe(() -> {
            restoreState(currentSkuID, state, currentPaletteId);
        }, Functions.emptyConsumer()));
    }

    private void restoreState(String storedSkuID, SessionState state, String storedPaletteID) throws Exception {
        // Compares the sku after the session was applied with the one captured before.
        final boolean samePalette =  skuUnit.getSku().getGuid().equals(storedSkuID);
        final boolean isHairDyeMode2 = isTwoColorMode();
        final boolean skuSet = skuUnit.getSku().getGuid().equals("SKU_SET_SKU_ID");

        // Without a hair dye item in the state, the grid selection is refreshed and nothing is
        // re-rendered.
        if (!hasHairDyeItem(state)) {
            if (skuSet) {
                selectSkuSetItem(true);
                showSkuSetProductInfo(skuUnit.getItemAction());
            }else {
                resetSelection(isHairDyeMode2);
                refreshSkuUnitView();
            }
            return;
        }

        final boolean sameSkuSet = isSameSkuSet(storedPaletteID);

        // A sku set state reselects the row when it is the same set, and otherwise reloads the
        // sets without applying.
        if(skuSet) {
            if(sameSkuSet) {
                selectSkuSetItem(true);
                showSkuSetProductInfo(skuUnit.getItemAction());
            }else {
                loadSkuSets(false);
            }
            return;
        }

        // Slider values are restored from the state only outside two-color mode.
        if(!isHairDyeMode2) {
            colorSeekBar.setProgress(colorIntensityOfState(state));
        }
        if(!isHairDyeMode2) {
            shineSeekBar.setProgress(shineOfState(state));
        }

        final boolean switchTwoColorPanel = isCategoryMatched();
        // The same sku with a matching category, or any non-multi-color unit, is reselected in
        // place. Otherwise the category follows the palette and the palettes reload without
        // applying.
        if (samePalette && (!skuUnit.isMultiColorSupported() || switchTwoColorPanel)) {
            if (isHairDyeMode2) {
                perfectStyleUnit.selectPalette(skuUnit.getPalette(), false);
                List<YMKPrimitiveData.ColorEntry> rawColor = getColorsOf(state);
                // Two-color colors from the state are restored only when there are at least two.
                if (!CollectionUtils.isEmpty(rawColor) && rawColor.size() > 1) {
                    perfectStyleUnit.setColors(rawColor);
                }
            } else {
                selectPaletteItem(true);
            }
        }else {
            if (skuUnit.isMultiColorSupported()) {
                selectCategoryOfCurrentPalette();
            }
            reloadPalettes(false);
        }

        refreshSkuUnitView();
    }

    private void refreshSkuUnitView() {
        updateSkuUnit(skuUnit);
    }

    private static boolean hasHairDyeItem(SessionState state) {
        return state.getDataEditCenter() != null && state.getDataEditCenter().getHairDyeItem() != null;
    }

    private boolean isSameSkuSet(String storedPaletteID) {
        // The stored id is "" when the earlier sku was not a sku set, which makes a match
        // unlikely; a null skuUnit or sku gives false.
        return skuUnit != null && skuUnit.getSku() != null && skuUnit.getSku().getItemGuid().equals(storedPaletteID);
    }

    private static List<YMKPrimitiveData.ColorEntry> getColorsOf(SessionState state) {
        List<YMKPrimitiveData.ColorEntry> colors = new ArrayList<>();
        DataEditCenter.ColorListItem cachedColorItem = state.getDataEditCenter().getHairDyeItem();
        if (cachedColorItem != null && !TextUtils.isEmpty(cachedColorItem.getPaletteGuid()) && !CollectionUtils.isEmpty(cachedColorItem.getColors())) {
            colors.addAll(cachedColorItem.getColors());
        }
        return colors;
    }

    private void resetSelection(boolean isHairDyeMode2) {
        if (isHairDyeMode2) {
            perfectStyleUnit.reset();
        } else {
            selectPaletteItem(true);
        }
    }

    @Override
    protected void restoreBottomToolbar() {
        // While the fine-tune dialog is open, the toolbar stays hidden instead of being restored
        // by the base panel.
        if(fineTuneDialog != null) {
            getPanelHost().setBottomToolbarVisibility(View.INVISIBLE);
        }else {
            super.restoreBottomToolbar();
        }
    }

    /**
     * stringId is the label shown on the category button; colorCount is the number of colors in
     * each category.
     */
    private enum PaletteCategory {
        ONE_COLOR(R.string.hair_dye_multi_color_category_one_color, 1),
        TWO_COLORS(R.string.hair_dye_multi_color_category_two_colors, 2),
        ;

        private final int stringId;
        private final int colorCount;

        PaletteCategory(final int stringId, final int colorCount) {
            this.stringId = stringId;
            this.colorCount = colorCount;
        }
    }

    /**
     * Reads the first color's intensity and shine on io and sets both bars on the main thread. The
     * NONE palette, or a palette without colors, gives a default filter. Negative values become
     * 50, so intensity -1 and shine 80 set 50 and 80.
     */
    public static Completable updateSeekBars(SkuUnit2 skuUnit, SeekBarUnit colorUnit, SeekBarUnit shineUnit) {
        final SkuUnit2.Palette p = skuUnit.getPalette();
        return Single.fromCallable(new Callable<SkuUnit2.Filter>() {
            @Override
            public SkuUnit2.Filter call() throws Exception {
                final YMKPrimitiveData.Palette rawPalette = (YMKPrimitiveData.Palette) p.getData();
                if(rawPalette == YMKPrimitiveData.Palette.NONE) {
                    return new SkuUnit2.Filter.Builder().build();
                }else {
                    List<YMKPrimitiveData.ColorEntry> rawColor = PanelDataCenter.getColors(rawPalette);
                    if(rawColor.isEmpty()) {
                        return new SkuUnit2.Filter.Builder().build();
                    }else {
                        int B = rawColor.get(0).getIntensity();
                        int mix = rawColor.get(0).getShine();

                        // Negative values fall back to the default of 50
                        B = B < 0 ? 50 : B;
                        mix = mix < 0 ? 50 : mix;

                        return new SkuUnit2.Filter.Builder().setIntensity(B).setShine(mix).build();
                    }
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).doOnSuccess(m -> {
            colorUnit.setProgress(m.getFirstIntensity());
            shineUnit.setProgress(m.getShine());
        }).ignoreElement();
    }

    private static void markUserApplied() {
        // Marks the next apply as triggered by the user for analytics.
        YMKApplyBaseEvent.setUserTriggered();
    }

    private String getTutorialKey() {
        return getTutorialText();
    }

    private void initHelpButton() {
        setupHelpButton();
    }

    /** Loads the SKU unit for the panel's template; true when it was loaded. */
    private io.reactivex.Single<Boolean> loadSkuUnit(SkuUnit2 unit) {
        return applySkuUnit(unit);
    }

    /** The settings the hair mask is applied with: the session's hair dye mask params. */
    private Object getHairDyeParams() {
        return EffectUtils.INSTANCE.getHairDyeMaskParams();
    }

    /** A cancelled render puts the panel's beauty mode back, as a finished one does. */
    private void onApplyCancelled() {
        Log.w(TAG, "applyStyle cancelled");
        applyBeautyMode();
    }

    private PanelHost getPanelHost() {
        // A new PanelHost is built on each call; the per-palette choices live in its static map.
        return new PanelHost(getEditViewActivity());
    }

    /**
     * The editor screen as this panel drives it: the bottom toolbar, the compare button and, per
     * palette, whether the user asked for the palette's default intensity. The choices live as long
     * as the editor screen.
     */
    private static final class PanelHost {
        /**
         * Keyed weakly by activity, so an activity's choices go once that activity is collected.
         * Access is synchronized on this map.
         */
        private static final Map<EditViewActivity, Map<String, Boolean>> DEFAULT_INTENSITY_CHOICES = new WeakHashMap<>();
        private final EditViewActivity activity;

        PanelHost(EditViewActivity activity) {
            this.activity = activity;
        }

        void setBottomToolbarVisibility(int visibility) {
            final View toolbar = activity != null ? activity.findViewById(R.id.editViewBottomToolbar) : null;
            if (toolbar != null) {
                toolbar.setVisibility(visibility);
            }
        }

        void showBottomToolbar() {
            setBottomToolbarVisibility(View.VISIBLE);
        }

        void setCompareEnabled(boolean enabled) {
            if (activity != null) {
                // The first argument is always false; only the enabled flag varies.
                activity.updateCompareState(false, enabled);
            }
        }

        /** False until the user switches the palette to its default intensity. */
        boolean shouldApplyDefaultIntensity(String paletteGuid) {
            synchronized (DEFAULT_INTENSITY_CHOICES) {
                final Boolean choice = choices().get(paletteGuid);
                // An unset or false choice gives false.
                return choice != null && choice;
            }
        }

        void setApplyDefaultIntensity(String paletteGuid, boolean apply) {
            synchronized (DEFAULT_INTENSITY_CHOICES) {
                choices().put(paletteGuid, apply);
            }
        }

        private Map<String, Boolean> choices() {
            Map<String, Boolean> choices = DEFAULT_INTENSITY_CHOICES.get(activity);
            if (choices == null) {
                choices = new HashMap<>();
                // With a null activity a fresh map is returned but not stored, so choices set then
                // are lost.
                if (activity != null) {
                    DEFAULT_INTENSITY_CHOICES.put(activity, choices);
                }
            }
            return choices;
        }
    }


}
