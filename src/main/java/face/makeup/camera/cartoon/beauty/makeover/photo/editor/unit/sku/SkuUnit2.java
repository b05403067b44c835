/*
 * Holds one beauty mode's makeup choice (a SKU plus the pattern and palette picked for it) and
 * works out which items to list and apply when the user, a template or a saved session picks
 * something. A Builder picks the panel kind and a per-mode subclass; the constructor queries the
 * matching SKUs once, and each subclass supplies how its patterns and palettes are listed and
 * paired. A pick first chooses the SKU on the calling thread, then loads the leading item and its
 * partner on an I/O thread, and commits all three values together on the main thread before the
 * panel refreshes. The current SKU, pattern and palette are shared state guarded by one fair
 * read/write lock, and their setters must run on the UI thread. Nested value types wrap palettes,
 * patterns and engine filters, and static white lists narrow what consultation modes show.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.cyberlink.beautycircle.model.network.NetworkConfig;
import com.cyberlink.youcammakeup.jniproxy.ColorVector;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.primitives.ImmutableIntArray;
import com.pf.common.check.Checks;
import com.pf.common.concurrent.ThreadUtils;
import com.pf.common.rx.RxConsumers;
import com.pf.common.rx.hangup.RxHangUpSingle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.ExceptionUtils;
import com.pf.common.utility.LifecycleHelper;
import com.pf.common.utility.ListUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.engine.FaceInfo;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.YMKApplyBaseEvent;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ads.AdConfig;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.relation.PatternPaletteTable;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.debug.DebugTrace;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.Stylist;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.TestConfigHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.VenusHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuFilter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SupportedMode;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.ImageStateInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.SessionState;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.MakeupSetting;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ExclusiveModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ItemCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.PerfectColorProductHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ModifiedDateCacheUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.VideoConsultationUtility;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.banner.BannerPreferences;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.banner.BannerUtils.DefaultLandingBrand;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPPreferences;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.PurchaseChecker;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.ConsultationCameraPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.OneBrandBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.pattern.PatternQuery;

import io.reactivex.CompletableSource;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SkuUnit has management functions of a set of SKU items, Pattern items, Palette items.
 */
public abstract class SkuUnit2 {
    /**
     * When non-null, getRandomSku returns the first listed SKU with this id before trying a random
     * pick; while it is null that step is skipped and the random pick runs directly.
     */
    private static final String filterSkuId = null;
    /**
     * Static, so all units share it: SKU ids added through addToWhiteList, joined with the mode's
     * extra ids in getWhiteList and passed as the white list to the constructor query and to
     * buildSkuFilter.
     */
    private static final List<String> skuWhiteList = new ArrayList<>();
    /**
     * Palette guids that isPaletteFiltered lets through in white-list mode; while this list is
     * empty no palette is filtered.
     */
    private static final List<String> paletteWhiteList = new ArrayList<>();
    /**
     * Pattern guids that isPatternFiltered lets through in white-list mode; while this list is
     * empty no pattern is filtered.
     */
    private static final List<String> patternWhiteList = new ArrayList<>();
    /**
     * Builder.build sets these listeners. Each notifier copies the field to a local before
     * checking it for null, so a listener cleared between check and call cannot cause a null call.
     */
    private OnSeriesChangeListener seriesListener;
    private OnSeriesChangeDetailListener seriesDetailListener;
    private OnSkuChangeListener skuChangeListener;
    /**
     * Protected so the subclasses can reach them; they are notified through onPatternIndexChanged
     * and onColorIndexChanged.
     */
    protected OnPatternIndexListener patternListener;
    protected OnColorIndexListener colorListener;

    /** Keeps the pattern and palette last used for each sku */
    private final SkuEntryMap skuCache = new SkuEntryMap();
    /**
     * Item subtypes that narrow the SKU query, the palette lookups by subtype and getFeatureMode,
     * which falls back to the NONE subtype when this list is empty.
     */
    protected List<ItemSubType> subTypes = Collections.emptyList();
    /**
     * Filled once by the constructor with the queried SKUs minus purchase-excluded ones;
     * getRandomSku, getBannerSku, hasBannerSku and isSkuListEmpty read this list rather than
     * running a fresh query.
     */
    protected List<SkuMetadata> skus = Collections.emptyList();

    /** extra SKU IDs which are added to sku query */
    private List<String> extraSkuIds = Collections.emptyList();
    /**
     * The brand-list layout the panel shows; FaceContourUnit picks it in its constructor, and
     * setBrandUI changes it and refreshes the panel.
     */
    protected SkuPanel.BrandUI brandUI = SkuPanel.BrandUI.NORMAL;
    /**
     * Starts as the no-SKU marker until a pick or a click sets it; it is read under the read lock
     * and written under the write lock.
     */
    private SkuMetadata currentSku = SkuManager3.noSkuMetadata;
    /**
     * Package-private so GeneralUnit can read them under the lock; both start as the NONE items
     * and resetItems returns them there.
     */
    Pattern2 pattern = Pattern2.NONE;
    Palette palette = Palette.NONE;
    /**
     * Fair mode grants the lock roughly in arrival order, so a stream of reads from background
     * loads does not keep the UI thread's writes waiting indefinitely.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock(true);
    /**
     * A thread holding writeLock may also take readLock, which lets setPattern and setPalette call
     * getPattern and getPalette while setState or resetItems holds the write lock.
     */
    final Lock readLock = rwLock.readLock();
    final Lock writeLock = rwLock.writeLock();
    private final SkuPanel skuPanel;
    /**
     * When false, a pick whose SKU cannot be used clears the items instead of falling back to a
     * banner or vendor SKU.
     */
    private final boolean fillDefaultSku;
    /**
     * When false, default-SKU picks still set the SKU but leave pattern and palette at NONE, and
     * resolvePattern and resolvePalette return NONE unless the setting names an item.
     */
    private final boolean applyDefaultItems;
    /**
     * When false, updateSku stops after clearing the items of an uncached SKU instead of selecting
     * that SKU's default items.
     */
    private final boolean initItemsOnSkuChange;
    /**
     * When true, onSkuClicked stores the outgoing SKU's pattern and palette, so clicking that SKU
     * again restores them through updateSku.
     */
    private final boolean cacheSkuState;
    /**
     * When true, pickSku never uses the setting's SKU and never takes the clear-and-return path;
     * every pick goes to a default SKU.
     */
    private final boolean ignorePickedSku;
    /**
     * Gates adding the current item to lists that lack it: addCurrentPalette, addCurrentPattern
     * and the builtin EyeShadowUnit.getAllPalettes.
     */
    protected final boolean fromPalette;
    /**
     * Optional builder overrides: getDefaultPatternId returns defaultPatternId when non-empty, and
     * getDefaultPalette uses defaultPalleteId for the builtin SKU when non-empty.
     */
    protected final String defaultPatternId;
    protected final String defaultPalleteId;
    /**
     * SKU modes the query accepts; defaults to SupportedMode.DEFAULT_MODES and grows through the
     * builder's enable methods.
     */
    private final Set<SupportedMode> supportedModes;
    /**
     * Builder option read by MultiLayerUnit.getBrandImageUrl; the SKU queries use the static
     * shouldShowNonDeleted instead.
     */
    protected final boolean showNonDeleted;
    /**
     * Taken from the panel in the constructor; featureType is its feature type as text, used in
     * the queries and in log lines.
     */
    protected final BeautyMode beautyMode;
    protected final String featureType;
    /**
     * Decides whether showSingleSkuMode shows the sliders; the builder's default allows them.
     */
    private final ShowChecker showChecker;
    /**
     * Volatile, so a write on one thread is seen by readers on other threads without taking the
     * lock.
     */
    private volatile boolean paletteSelectedByUser;
    /**
     * Unit mode widens GeneralUnit.getPatternByPalette to the ALL and THREE_D texture modes and is
     * passed to PatternQuery.getIds.
     */
    protected final boolean isUnitMode;
    /**
     * The unit's SkuSelection item action; the builder defaults it to SkuSelection.DEFAULT, and
     * pickSkuSet, loadSkuSet and SKU-set clicks go through it.
     */
    private SkuSelection foundationHolder;

    /**
     * Copies the builder's options, then queries the SKUs of this feature type once. The query
     * honours builder.whiteListOnly, which buildSkuFilter does not read for later entry queries.
     */
    private SkuUnit2(Builder builder) {
        skuPanel = builder.skuPanel;
        subTypes = builder.subTypes;
        fillDefaultSku = builder.fillDefaultSku;
        applyDefaultItems = builder.applyDefaultItems;
        initItemsOnSkuChange = builder.initItemsOnSkuChange;
        cacheSkuState = builder.cacheSkuState;
        ignorePickedSku = builder.ignorePickedSku;
        fromPalette = builder.fromPalette;
        defaultPatternId = builder.defaultPatternId;
        defaultPalleteId = builder.defaultPaletteId;
        supportedModes = builder.supportedModes;
        showNonDeleted = builder.showNonDeleted;
        // beautyMode must be read from the panel before featureType, which is derived from it.
        beautyMode = skuPanel.getBeautyMode();
        featureType = beautyMode.getFeatureType().toString();
        extraSkuIds = builder.extraSkuIds;
        showChecker = builder.showChecker;
        isUnitMode = builder.isUnitMode;

        // Joins the builder's extra ids with the static white list; only white-listed SKUs are
        // used in the store's white-list mode or when the builder asked for it.
        final List<SkuMetadata> metas = SkuManager3.getInstance().queryAll(new SkuFilter.SkuQueryBuilder()
                .setType(beautyMode.getFeatureType().toString())
                .setSubTypes(builder.subTypes)
                .setSkuSupportedMode(builder.supportedModes)
                .setWhiteList(ListUtils.concat(builder.extraSkuIds, getWhiteList()))
                .setIncludeNonDeletedSkus(shouldShowNonDeleted())
                .setUseOnlyWhiteListSkus(isWhiteListMode() || builder.whiteListOnly)
                .build());
        // Drops the SKUs the purchase checker excludes, when that filter is enabled.
        skus = filterExcluded(metas);
        // Visibility is judged on the unfiltered metas, so the bar can show while skus ends up
        // empty after exclusions; FaceContourUnit and EyeShadowUnit override hasSkus to return
        // true.
        skuPanel.getBrandBar().setVisibility(hasSkus(metas) ? View.VISIBLE : View.GONE);
        // The builder's two-slot array goes to the panel as is; slots never set stay null and
        // setSeekBarsVisibility skips them.
        skuPanel.setSeekBarUnits(builder.seekBarUnits);
        // Assigned last, so nothing earlier in the constructor can reach the item action.
        foundationHolder = builder.foundationHolder;
    }

    public SkuPanel.BrandUI getBrandUI() {
        return brandUI;
    }

    public void setBrandUI(SkuPanel.BrandUI ui) {
        brandUI = ui;
        skuPanel.updateBrandUI();
        skuPanel.refreshBrandList();
    }

    public final boolean isShowing() {
        return skuPanel.isShowing(true);
    }

    public final int getSelectedIndex() {
        return skuPanel.getSelectedIndex();
    }

    /**
     * The SKU the unit has selected, as found for a filter. The unit lists only SKUs of its own
     * feature type, so the filter's colour type narrows the list no further.
     */
    public final Sku findSku(Filter filter) {
        return new Sku(getSelectedIndex());
    }

    /** A SKU found in the unit's list, by its position there. */
    public static final class Sku {
        /**
         * Position in the panel's list as getSelectedIndex reported it when the Sku was made; it
         * does not follow later selection changes.
         */
        private final int index;

        Sku(int index) {
            this.index = index;
        }

        public int getIndex() {
            return index;
        }
    }

    public final void setColorIndexListener(OnColorIndexListener listener) {
        colorListener = listener;
    }

    public final void setPatternIndexListener(OnPatternIndexListener listener) {
        patternListener = listener;
    }

    public final void setSeriesListener(OnSeriesChangeListener listener) {
        seriesListener = listener;
    }

    private void setSeriesDetailListener(OnSeriesChangeDetailListener listener) {
        seriesDetailListener = listener;
    }

    public final void setSkuChangeListener(OnSkuChangeListener listener) {
        skuChangeListener = listener;
    }

    public boolean isUnitMode() {
        return isUnitMode;
    }

    /** Whether the unit lists the exclusive-mode skus (see the query filter): exclusive mode is active. */
    public boolean isExclusive() {
        return ExclusiveModeUnit.isActive();
    }

    /**
     * Whether this unit recommends items for the face: it does in the editor, where the photo's
     * face is detected (see getDefaultPalette of the units that recommend).
     */
    public boolean hasRecommendation() {
        return skuPanel instanceof SkuPanel.EditorSkuPanel;
    }

    /** The panel shows the items recommended for the face; they are listed on its first (pattern) tab. */
    public void enterRecommendMode() {
        getSkuPanel().setCurrentTab(0);
    }

    /** Whether a one-brand panel has already applied the loaded sku of this unit; see markApplied. */
    public boolean isApplied() {
        return applied;
    }

    /** Records that the loaded sku was applied, so a later load result does not apply it again. */
    public void markApplied() {
        applied = true;
    }

    /**
     * Volatile, so a mark made on one thread is seen by isApplied on another.
     */
    private volatile boolean applied;

    public final SkuPanel getSkuPanel() {
        return skuPanel;
    }

    /**
     * True when the current SKU is the builtin one; read through getSku, so under the read lock.
     */
    public final boolean isBuiltin() {
        return SkuManager3.isPerfectSku(getSku());
    }

    /**
     * False only for the no-SKU marker; the builtin SKU counts as having a SKU.
     */
    public final boolean hasSku() {
        return !SkuManager3.isNoSku(getSku());
    }

    private SkuMetadata readSku() {
        return currentSku;
    }

    /**
     * Reads under the read lock, so a background thread sees the value last committed by setSku or
     * setState.
     */
    public final SkuMetadata getSku() {
        return callLocked(readLock, this::readSku);
    }

    /**
     * UI thread only, checked by an assertion. Only the SKU reference changes; pattern and palette
     * keep their values.
     */
    public void setSku(SkuMetadata sku) {
        ThreadUtils.assertUiThread();
        runLocked(writeLock, () -> setSkuLocked(sku));
    }

    private void setSkuLocked(SkuMetadata sku) {
        currentSku = sku;
    }

    /**
     * Writes SKU, pattern and palette under one write lock, so getState never returns a mix of old
     * and new values; the panel updates made by setPattern and setPalette run while that lock is
     * still held.
     */
    void setState(SkuState state) {
        ThreadUtils.assertUiThread();
        runLocked(writeLock, () -> setStateLocked(state));
    }

    private void setStateLocked(SkuState state) {
        // The SKU goes in first, then the pattern, then the palette; each nested setter takes the
        // write lock again, which the reentrant lock allows for the holding thread.
        setSku(state.sku);
        setPattern(state.pattern);
        setPalette(state.palette);
    }

    /**
     * All three fields are read under one read lock, giving a consistent snapshot for code that
     * runs on background threads.
     */
    private SkuState readState() {
        return new SkuState(currentSku, pattern, palette);
    }

    SkuState getState() {
        return callLocked(readLock, this::readState);
    }

    public void setItemAction(SkuSelection action) {
        foundationHolder = action;
    }

    public SkuSelection getItemAction() {
        return foundationHolder;
    }

    /**
     * Called by pickSku before items are resolved, so a previous SKU set's selection does not
     * carry over.
     */
    public void resetItemAction() {
        SkuSelection action = foundationHolder;
        if (action != null) {
            action.reset();
        }
    }

    /**
     * The item action when it is a SKU set unit (hair dye sku sets), else null.
     */
    public SkuSetUnit getSkuSetUnit() {
        final SkuSelection action = foundationHolder;
        return action instanceof SkuSetUnit ? (SkuSetUnit) action : null;
    }

    /**
     * Whether the unit offers two-color palettes next to single colors. Only hair dye does.
     */
    public boolean isMultiColorSupported() {
        return false;
    }

    /**
     * A SKU set brings the intensities of its own patterns, so its mode hides the unit's
     * sliders; single-SKU mode shows them again.
     */
    public void showSkuSetMode() {
        setSeekBarsVisibility(View.INVISIBLE);
    }

    public void showSingleSkuMode() {
        // The sliders come back only when the show checker allows; otherwise they stay invisible
        // as in SKU-set mode.
        setSeekBarsVisibility(canShow() ? View.VISIBLE : View.INVISIBLE);
    }

    /** The palette was picked by the user (not set up by the unit). */
    public void setPaletteSelectedByUser(boolean selectedByUser) {
        paletteSelectedByUser = selectedByUser;
    }

    public boolean isPaletteSelectedByUser() {
        return paletteSelectedByUser;
    }

    /** The colours can't be changed: the current pattern comes from a locked (premium) collection. */
    public boolean isColorLocked() {
        // Reads through getPattern so the lock covers the read; a premium-sourced pattern locks
        // the colours.
        final Pattern2 pattern = getPattern();
        return pattern != null && pattern.isLocked();
    }

    /** The guid of the SKU's first item (shade), or "" for an unknown SKU or one without items. */
    public static String getSkuItemGuid(String skuGuid) {
        // Passes true as the white-list flag rather than asking isWhiteListed.
        final List<SkuMetadata.SkuMetadataEntry> items = SkuManager3.getInstance().getSku(skuGuid, true).getItems();
        return items.isEmpty() ? "" : items.get(0).getGuid();
    }

    /**
     * The panel may hand back no array or one with empty slots, since the builder array has two
     * slots that need not be set; nulls are skipped.
     */
    private void setSeekBarsVisibility(int visibility) {
        final SeekBarUnit[] units = skuPanel.getSeekBarUnits();
        if (units == null) {
            return;
        }
        for (SeekBarUnit unit : units) {
            if (unit != null) {
                unit.setVisibility(visibility);
            }
        }
    }

    public void showSkuList() {
        skuPanel.showSkuList();
    }

    public void hideSkuList() {
        skuPanel.hideSkuList();
    }

    public List<ItemSubType> getSubTypes() {
        return subTypes;
    }

    public void setSeekBarUnits(SeekBarUnit... units) {
        skuPanel.setSeekBarUnits(units);
    }

    /**
     * Linear scan of getSubTypes comparing by reference.
     */
    boolean hasSubType(ItemSubType subType) {
        for (ItemSubType type : getSubTypes()) {
            if (subType == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sorts the query entries by vendor (when there are two or more) and returns the first cached
     * SKU whose vendor equals that of the first entry; with no match it falls back to the builtin
     * SKU. pickSku uses this instead of the banner SKU in consultation mode.
     */
    SkuMetadata getFirstVendorSku() {
        List<SkuEntry> entries = getSkuEntries();
        if (entries.size() > 1) {
            SkuVendorAdapter.sortByVendor(entries);
        }
        List<SkuMetadata> skusFromServer = getSkus();
        for (SkuMetadata entry : skusFromServer) {
            if (entries.get(0).getVendor().equals(entry.getVendor())) {
                return entry;
            }
        }
        return SkuManager3.perfectMetadata;
    }

    /**
     * Example: with five SKUs, nextInt(5) returns 0 to 4 and that SKU is used; with one SKU index
     * 0 is used without Random, and with none the builtin SKU is returned.
     */
    SkuMetadata getRandomSku() {
        final List<SkuMetadata> skusFromServer = getSkus();

        // Runs only when filterSkuId is set; the first SKU with that id then wins over the random
        // pick, and with no such SKU the random pick still runs.
        if (filterSkuId != null) {
            final List<SkuMetadata> result = FluentIterable.from(skusFromServer)
                    .filter(SkuUnit2::isFilterSku)
                    .toList();
            if (!result.isEmpty()) {
                return result.get(0);
            }
        }

        if (skusFromServer.isEmpty()) {
            return SkuManager3.perfectMetadata;
        }

        final int index;
        if (skusFromServer.size() > 1) {
            index = new Random().nextInt(skusFromServer.size());
        } else {
            index = 0;
        }

        return skusFromServer.get(index);
    }

    private static boolean isFilterSku(SkuMetadata skuEntry) {
        return filterSkuId.equals(skuEntry.getSkuId());
    }

    /**
     * With the purchase filter disabled the same list comes back; otherwise a new mutable list
     * without null entries and without excluded SKU ids.
     */
    private static List<SkuMetadata> filterExcluded(List<SkuMetadata> skus) {
        if (!IAPPreferences.isFilterEnabled()) {
            return skus;
        }

        return Lists.newArrayList(Collections2.filter(skus, SkuUnit2::isNotExcluded));
    }

    private static boolean isNotExcluded(SkuMetadata metadata) {
        return metadata != null
                && !PurchaseChecker.Holder.getInstance().excludedSkuIds.contains(metadata.getSkuId());
    }

    /**
     * Prefers the SKU of the first banner set up for this mode and panel. A missing banner map, an
     * empty banner list, a first banner whose end date is before the current time, or no SKU
     * matching it, each fall back to getRandomSku.
     */
    private SkuMetadata getBannerSku() {
        final List<SkuMetadata> skusFromServer = getSkus();
        Map<String, List<AdConfig.Banner>> bannerMap = BannerPreferences.getLandingBrands();

        if (bannerMap == null) {
            return getRandomSku();
        }

        final List<AdConfig.Banner> banners = getBanners(bannerMap);

        if (CollectionUtils.isEmpty(banners) || banners.get(0).getEndDate() < System.currentTimeMillis()) {
            return getRandomSku();
        }

        final List<SkuMetadata> result = FluentIterable.from(skusFromServer)
                .filter(skuEntry -> isFirstBannerSku(banners, skuEntry))
                .toList();

        if (CollectionUtils.isEmpty(result)) {
            return getRandomSku();
        } else {
            return result.get(0);
        }
    }

    /**
     * Only the first banner's SKU guid is compared; later banners in the list are not consulted.
     */
    private static boolean isFirstBannerSku(List<AdConfig.Banner> dateFiltered, SkuMetadata skuEntry) {
        return skuEntry != null && dateFiltered.get(0).getSKUGUID().equals(skuEntry.getSkuId());
    }

    /**
     * Maps the beauty mode to a landing-brand ad unit id, using the photo-edit id when the panel
     * is the editor panel and the live-camera id otherwise. Face contour, hair dye, wig and the
     * accessory modes have only a photo-edit id; any other mode returns null.
     */
    List<AdConfig.Banner> getBanners(Map<String, List<AdConfig.Banner>> bannerMap) {
        switch (beautyMode) {
            case BLUSH:
                if (getSkuPanel() instanceof SkuPanel.EditorSkuPanel) {
                    return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_BLUSH.getAdUnitId());
                } else {
                    return bannerMap.get(DefaultLandingBrand.LIVE_CAM_BLUSH.getAdUnitId());
                }

            case LIP_STICK:
                if (getSkuPanel() instanceof SkuPanel.EditorSkuPanel) {
                    return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_LIPSTICK.getAdUnitId());
                } else {
                    return bannerMap.get(DefaultLandingBrand.LIVE_CAM_LIPSTICK.getAdUnitId());
                }

            case SKIN_TONER:
                if (getSkuPanel() instanceof SkuPanel.EditorSkuPanel) {
                    return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_FOUNDATION.getAdUnitId());
                } else {
                    return bannerMap.get(DefaultLandingBrand.LIVE_CAM_FOUNDATION.getAdUnitId());
                }

            case EYE_LINES:
                if (getSkuPanel() instanceof SkuPanel.EditorSkuPanel) {
                    return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_EYE_LINER.getAdUnitId());
                } else {
                    return bannerMap.get(DefaultLandingBrand.LIVE_CAM_EYE_LINER.getAdUnitId());
                }

            case FACE_CONTOUR:
                return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_CONTOUR.getAdUnitId());

            case EYE_BROW:
                if (getSkuPanel() instanceof SkuPanel.EditorSkuPanel) {
                    return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_EYE_BROWS.getAdUnitId());
                } else {
                    return bannerMap.get(DefaultLandingBrand.LIVE_CAM_EYE_BROW.getAdUnitId());
                }

            case EYE_SHADOW:
                if (getSkuPanel() instanceof SkuPanel.EditorSkuPanel) {
                    return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_EYE_SHADOW.getAdUnitId());
                } else {
                    return bannerMap.get(DefaultLandingBrand.LIVE_CAM_EYE_SHADOW.getAdUnitId());
                }

            case EYE_CONTACT:
                if (getSkuPanel() instanceof SkuPanel.EditorSkuPanel) {
                    return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_EYE_COLOR.getAdUnitId());
                } else {
                    return bannerMap.get(DefaultLandingBrand.LIVE_CAM_EYE_COLOR.getAdUnitId());
                }

            case HAIR_DYE:
                return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_HAIR_COLOR.getAdUnitId());

            case EYE_LASHES:
                if (getSkuPanel() instanceof SkuPanel.EditorSkuPanel) {
                    return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_EYELASHES.getAdUnitId());
                } else {
                    return bannerMap.get(DefaultLandingBrand.LIVE_CAM_EYELASHES.getAdUnitId());
                }

            case WIG:
                return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_HAIR_STYLE.getAdUnitId());

            case EYE_WEAR:
                return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_EYE_WEAR.getAdUnitId());
            case HAIR_BAND:
                return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_HEADBAND.getAdUnitId());
            case NECKLACE:
                return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_NECKLACE.getAdUnitId());
            case EARRINGS:
                return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_EARRING.getAdUnitId());
            case HAT:
                return bannerMap.get(DefaultLandingBrand.PHOTO_EDIT_HAT.getAdUnitId());
            default:
                return null;
        }
    }

    /**
     * Check if there's any sku matches current banner info.
     */
    public boolean hasBannerSku() {
        final List<SkuMetadata> skusFromServer = getSkus();
        Map<String, List<AdConfig.Banner>> bannerMap = BannerPreferences.getLandingBrands();

        if (bannerMap == null) {
            return false;
        }

        // Same banner checks as getBannerSku, but a miss at any step answers false instead of
        // falling back to a random SKU.
        final List<AdConfig.Banner> banners = getBanners(bannerMap);

        if (CollectionUtils.isEmpty(banners) || banners.get(0).getEndDate() < System.currentTimeMillis()) {
            return false;
        }

        final List<SkuMetadata> result = FluentIterable.from(skusFromServer)
                .filter(skuEntry -> isBannerSku(banners, skuEntry))
                .toList();

        return !CollectionUtils.isEmpty(result);
    }

    /**
     * Matches only against the first banner, like isFirstBannerSku.
     */
    private static boolean isBannerSku(List<AdConfig.Banner> dateFiltered, SkuMetadata skuEntry) {
        return skuEntry != null && dateFiltered.get(0).getSKUGUID().equals(skuEntry.getSkuId());
    }

    /**
     * Returns the list cached by the constructor and logs the unit state with its size on each
     * call.
     */
    List<SkuMetadata> getSkus() {
        logState("SkuUnit", "[getSkus]", "mSkus.size() = " + skus.size());
        return skus;
    }

    /**
     * Rebuilt on each call from the current fields and the static white lists, so later white-list
     * or mode changes reach the entry queries.
     */
    private SkuFilter buildSkuFilter() {
        return new SkuFilter.SkuQueryBuilder()
                .setType(featureType)
                .setSubTypes(subTypes)
                .setSkuSupportedMode(supportedModes)
                .setWhiteList(ListUtils.concat(extraSkuIds, getWhiteList()))
                .setIncludeNonDeletedSkus(shouldShowNonDeleted())
                .setUseOnlyWhiteListSkus(isWhiteListMode())
                .build();
    }

    /**
     * Entries come from SkuManager3 with the current filter; getAllSkuEntries uses the same filter
     * with the manager's all-entries call.
     */
    public List<SkuEntry> getSkuEntries() {
        return SkuManager3.getInstance().getEntries(buildSkuFilter());
    }

    public List<SkuEntry> getAllSkuEntries() {
        return SkuManager3.getInstance().getAllEntries(buildSkuFilter());
    }

    /**
     * Overridable; the base answer is whether the query found any SKU, which sets the brand bar's
     * visibility in the constructor.
     */
    boolean hasSkus(Collection<SkuMetadata> skus) {
        return !skus.isEmpty();
    }

    /**
     * Checks the cached list after purchase exclusions.
     */
    public boolean isSkuListEmpty() {
        return skus.isEmpty();
    }

    /**
     * A pick that is not an auto-fill, so an unusable SKU may fall back to a default SKU when
     * default fill is on.
     */
    public final io.reactivex.Single<Boolean> pickItem(MakeupSetting setting) {
        return pickItemWithFill(setting, false);
    }

    /**
     * The returned Single tells the caller whether to apply the makeup. initItems runs when the
     * chain is subscribed, the item loads it starts move to an I/O thread, results are observed on
     * the main thread, delivery is composed with the activity's lifecycle helper, and
     * onItemsApplied refreshes the panel.
     */
    public final io.reactivex.Single<Boolean> pickItemWithFill(MakeupSetting setting, boolean isFromAutoFill) {
        return io.reactivex.Single.just(true)
                .flatMap(apply -> initItems(setting, isFromAutoFill, apply))
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .compose(RxHangUpSingle.<Boolean>create(LifecycleHelper.from(getSkuPanel().getActivity())))
                .map(apply -> onItemsApplied(apply));
    }

    /**
     * A setting with a non-builtin SKU and a non-empty SKU set id goes through the SKU set path;
     * every other setting is a single-SKU pick.
     */
    private io.reactivex.SingleSource<Boolean> initItems(MakeupSetting setting, boolean isFromAutoFill, Boolean apply) {
        logState("SkuUnit", "[onPickItem] before initItems, ", "pickItem={" + setting + "}");
        if (!SkuManager3.isPerfectSkuId(setting.getSkuId()) && !TextUtils.isEmpty(setting.getSkuSetId())) {
            return pickSkuSet(setting);
        } else {
            return pickSku(setting, isFromAutoFill);
        }
    }

    /**
     * Refreshes the panel's items and the debug text on the main thread, then passes the apply
     * flag through unchanged.
     */
    private Boolean onItemsApplied(Boolean apply) {
        logState("SkuUnit", "[onPickItem]", "apply=" + apply);
        skuPanel.refreshItems();
        updateDebugInfo();
        return apply;
    }

    /**
     * A session restore counts as auto-fill, so unless ignorePickedSku is set an unusable SKU
     * clears the items instead of filling a default SKU.
     */
    public final io.reactivex.Completable applySession(SessionState session) {
        return pickItemWithFill(MakeupSetting.fromSessionMode(session, beautyMode), true).ignoreElement();
    }

    /**
     * Same as applySession, with the session's setting built for the given subtype.
     */
    public final io.reactivex.Completable applySessionWithSubType(SessionState session, ItemSubType eyebrowSubType) {
        return pickItemWithFill(MakeupSetting.fromSessionWithSubType(session, beautyMode, eyebrowSubType), true).ignoreElement();
    }

    /**
     * UI thread only. A null or id-less pattern is logged and marked as an error but still stored;
     * the panel selection and debug text update after the write.
     */
    public final void setPattern(Pattern2 newPattern) {
        ThreadUtils.assertUiThread();
        // Compared by identity: a new Pattern2 with the same id still goes through and refreshes
        // the panel.
        if (getPattern() == newPattern) {
            return;
        }

        checkItem(newPattern);
        callLocked(writeLock, () -> setPatternLocked(newPattern));
        skuPanel.updateSelection();
        updateDebugInfo();
    }

    /**
     * Returns its argument only to fit callLocked's Callable shape.
     */
    private Pattern2 setPatternLocked(Pattern2 newPattern) {
        this.pattern = newPattern;
        return newPattern;
    }

    public final void setPalette(Palette newPalette) {
        ThreadUtils.assertUiThread();
        // Compared by identity, as in setPattern.
        if (getPalette() == newPalette) {
            return;
        }

        checkItem(newPalette);
        callLocked(writeLock, () -> setPaletteLocked(newPalette));
        skuPanel.updateSelection();
        updateDebugInfo();
    }

    private Palette setPaletteLocked(Palette newPalette) {
        this.palette = newPalette;
        return newPalette;
    }

    public final void refreshSelection() {
        skuPanel.updateSelection();
    }

    /**
     * A palette the user picked: the pattern follows it as on a SKU change (the pattern the SKU
     * pairs with the new palette, the current one while it is still paired).
     */
    public final void setPaletteChanged(boolean changed) {
        if (changed) {
            setPattern(getPatternByCurrentPalette(false));
        }
    }

    /** Whether this unit was built to offer 3D SKUs. */
    public final boolean isThreeDSupported() {
        return supportedModes.contains(SupportedMode.THREE_D);
    }

    /**
     * True when either item is not NONE; updateSku uses it to decide whether switching SKU must
     * clear the items.
     */
    boolean hasCustomItems() {
        final SkuState state = getState();
        return state.pattern != Pattern2.NONE || state.palette != Palette.NONE;
    }

    boolean canShow() {
        return showChecker.canShow();
    }

    /**
     * Selects the sku's default items as a sku change does: the leading item (the pattern in
     * pattern-first modes, else the palette) and then its partner.
     */
    public void applyDefaultSelection() {
        // Each second lookup reads the state after the first setter ran, so the partner is the one
        // paired with the newly chosen leading item.
        if (SkuTemplateUtils.isPatternFirstMode(beautyMode)) {
            setPattern(getDefaultPattern(getState()));
            setPalette(getPaletteByCurrentPattern(false));
        } else {
            setPalette(getDefaultPalette(getState()));
            setPattern(getPatternByCurrentPalette(false));
        }
    }

    /**
     * Holds the write lock across both setters, so no reader sees the pattern cleared while the
     * old palette is still set.
     */
    public void resetItems() {
        runLocked(writeLock, () -> resetItemsLocked());
    }

    private void resetItemsLocked() {
        setPattern(Pattern2.NONE);
        setPalette(Palette.NONE);
    }

    /**
     * Chooses the SKU on the calling thread: the setting's SKU when it fits this unit, else a
     * default SKU or a cleared state. Pattern and palette then load on an I/O thread and are
     * committed together on the main thread; the returned flag says whether to apply.
     */
    private io.reactivex.Single<Boolean> pickSku(MakeupSetting setting, boolean isFromAutoFill) {
        final String skuId = setting.getSkuId();
        final String patternId = setting.getPatternId();
        final String paletteId = setting.getPaletteId();
        Log.debug("SkuUnit", "PickItem skuId: " + skuId + ", patternId: " + patternId + ", paletteId: " + paletteId);

        final SkuMetadata sku;
        final boolean useDefault;
        // The setting's SKU is used only when picks are not ignored, the setting is for this
        // beauty mode, the SKU is allowed for the unit's subtypes, and either it is not builtin or
        // the setting names a pattern or palette; a builtin SKU without item ids falls to the
        // default branch.
        if (!ignorePickedSku && setting.getBeautyMode() == beautyMode && isSkuAvailable(skuId)
                && (!SkuManager3.isPerfectSkuId(skuId) || !TextUtils.isEmpty(patternId) || !TextUtils.isEmpty(paletteId))) {
            // Use the sku of the picked item
            sku = SkuManager3.getInstance().getSku(skuId, isWhiteListed(skuId));
            // A mismatch is only logged with a stack trace; the SKU returned by the manager is
            // used anyway.
            if (!sku.getSkuId().equals(skuId)) {
                Log.warn("SkuUnit", "sku " + sku.getSkuId() + " doesn't match the PickItem sku " + skuId, new Throwable());
            }

            // In consultation, a non-builtin SKU without items clears the unit and reports false,
            // so nothing is applied.
            if (QuickLaunchPreferenceHelper.Consultation.isEnabled() && !SkuManager3.isPerfectSkuId(skuId)
                    && CollectionUtils.isEmpty(sku.getItems())) {
                resetItems();
                return io.reactivex.Single.just(false);
            }
            useDefault = false;
        } else {
            // Without default fill, or for an auto-fill such as a session restore, the unit is
            // cleared and reports false; otherwise a default SKU is chosen.
            if (!ignorePickedSku && (!fillDefaultSku || isFromAutoFill)) {
                resetItems();
                resetItemAction();
                return io.reactivex.Single.just(false);
            }
            // Fall back to a default sku
            sku = QuickLaunchPreferenceHelper.Consultation.isEnabled() ? getFirstVendorSku() : getBannerSku();
            useDefault = true;
        }

        // Records whether the pick came from a try-it link before any loading starts.
        skuPanel.setFromTryItUrl(setting.getSource() instanceof SkuTemplateUtils.SkuTryItUrl);

        // The loaders fill these on I/O threads and commitPickedState reads them on the main
        // thread, so the unit's state changes only once, at the end.
        final AtomicReference<SkuMetadata> skuCopy = new AtomicReference<>();
        final AtomicReference<Pattern2> patternCopy = new AtomicReference<>();
        final AtomicReference<Palette> paletteCopy = new AtomicReference<>();

        // Items load when the picked SKU is used, or for a default SKU when applyDefaultItems is
        // set. The result is true for an applied default SKU, for any source that is not a
        // session, or when the setting asks to apply; a session pick of its own SKU with
        // shouldApply false yields false.
        return io.reactivex.Single.just(!useDefault || applyDefaultItems)
                .flatMapCompletable(apply -> applyPickedItems(skuCopy, sku, patternCopy, paletteCopy, setting, useDefault, apply))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .andThen(io.reactivex.Completable.fromRunnable(() -> commitPickedState(skuCopy, patternCopy, paletteCopy)))
                .toSingleDefault(useDefault && applyDefaultItems || !(setting.getSource() instanceof SessionState) || setting.shouldApply());
    }

    /**
     * Seeds the copies with the SKU and NONE items and resets the item action first, so a skipped
     * load still commits the SKU with cleared items. When neither the mode nor the setting is
     * pattern-first, the palette loads and then the pattern for it; otherwise the reverse.
     */
    CompletableSource applyPickedItems(AtomicReference<SkuMetadata> skuCopy, SkuMetadata sku,
            AtomicReference<Pattern2> patternCopy, AtomicReference<Palette> paletteCopy, MakeupSetting setting,
            boolean useDefault, Boolean apply) {
        skuCopy.set(sku);
        patternCopy.set(Pattern2.NONE);
        paletteCopy.set(Palette.NONE);
        resetItemAction();
        if (!apply) {
            return io.reactivex.Completable.complete();
        }
        if (!SkuTemplateUtils.isPatternFirstMode(beautyMode) && !setting.isPatternFirst()) {
            // The palette loads against a state that pairs the new SKU with the unit's current
            // pattern and palette.
            return loadPalette(useDefault, setting, new SkuState(sku, getPattern(), getPalette()))
                    .flatMap(newPalette
                            -> onPaletteLoaded(paletteCopy, useDefault, setting, sku, newPalette))
                    .map(newPattern -> keepPattern(patternCopy, newPattern))
                    .ignoreElement();
        }
        // Pattern-first path; the palette step then sees the newly loaded pattern in its state.
        return loadPattern(useDefault, setting, new SkuState(sku, getPattern(), getPalette()))
                .flatMap(newPattern
                        -> onPatternLoaded(patternCopy, useDefault, setting, sku, newPattern))
                .map(newPalette -> keepPalette(paletteCopy, newPalette))
                .ignoreElement();
    }

    /**
     * Stores the pattern, then loads the palette against a state holding it, so the palette can be
     * the one paired with the new pattern.
     */
    private io.reactivex.SingleSource<Palette> onPatternLoaded(AtomicReference<Pattern2> patternCopy, boolean useDefault,
            MakeupSetting setting, SkuMetadata sku, Pattern2 newPattern) {
        patternCopy.set(newPattern);
        return loadPalette(useDefault, setting, new SkuState(sku, newPattern, getPalette()));
    }

    private static Palette keepPalette(AtomicReference<Palette> paletteCopy, Palette newPalette) {
        paletteCopy.set(newPalette);
        return newPalette;
    }

    /**
     * Stores the palette, then loads the pattern against a state holding it, so the pattern can be
     * the one paired with the new palette.
     */
    private io.reactivex.SingleSource<Pattern2> onPaletteLoaded(AtomicReference<Palette> paletteCopy, boolean useDefault,
            MakeupSetting setting, SkuMetadata sku, Palette newPalette) {
        paletteCopy.set(newPalette);
        return loadPattern(useDefault, setting, new SkuState(sku, getPattern(), newPalette));
    }

    private static Pattern2 keepPattern(AtomicReference<Pattern2> patternCopy, Pattern2 newPattern) {
        patternCopy.set(newPattern);
        return newPattern;
    }

    /**
     * Runs on the main thread after both loads and commits all three values through setState in
     * one locked step.
     */
    private void commitPickedState(AtomicReference<SkuMetadata> skuCopy, AtomicReference<Pattern2> patternCopy,
            AtomicReference<Palette> paletteCopy) {
        setState(new SkuState(skuCopy.get(), patternCopy.get(), paletteCopy.get()));
    }

    /**
     * Switches SKU for a click. A SKU cached by onSkuClicked gets its old pattern and palette
     * back. Otherwise, when defaults apply or custom items exist, the items are cleared and, if
     * initItemsOnSkuChange, the new SKU's defaults are selected; when neither holds, both items
     * are already NONE and stay so.
     */
    private void updateSku(SkuMetadata sku) {
        setSku(sku);
        if (!skuCache.contains(sku)) {
            if (applyDefaultItems || hasCustomItems()) {
                resetItems();
                if (!initItemsOnSkuChange) {
                    return;
                }
                // Same leading-then-partner order as applyDefaultSelection.
                if (SkuTemplateUtils.isPatternFirstMode(beautyMode)) {
                    setPattern(getDefaultPattern(getState()));
                    setPalette(getPaletteByCurrentPattern(false));
                } else {
                    setPalette(getDefaultPalette(getState()));
                    setPattern(getPatternByCurrentPalette(false));
                }
            }
        } else {
            // There's a cache
            setPattern(skuCache.getPattern(sku));
            setPalette(skuCache.getPalette(sku));
        }
    }

    /**
     * Waits for the item action's load to complete, resolves the SKU set's first SKU on an I/O
     * thread, then commits it with NONE items on the main thread; if the set is not found the
     * no-SKU marker is committed.
     */
    private io.reactivex.Single<Boolean> pickSkuSet(MakeupSetting setting) {
        final String skuId = setting.getSkuId();
        final String skuSetId = setting.getSkuSetId();
        Log.debug("SkuUnit", "PickItem skuId: " + skuId + ", skuSetId: " + skuSetId);

        skuPanel.setFromTryItUrl(setting.getSource() instanceof SkuTemplateUtils.SkuTryItUrl);

        final AtomicReference<SkuMetadata> sku = new AtomicReference<>();
        sku.set(SkuManager3.noSkuMetadata);

        final io.reactivex.Completable job = foundationHolder
                .getLoadCompletable()
                .andThen(io.reactivex.Completable.fromAction(() -> loadSkuSet(skuSetId, sku)))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .andThen(io.reactivex.Completable.fromRunnable(() -> commitSkuSet(sku)));
        // Applies for any source that is not a session, or when the session setting asks to apply.
        return job.toSingleDefault(!(setting.getSource() instanceof SessionState) || setting.shouldApply());
    }

    /**
     * Looks the variant up by the SKU set id, then lists SKUs by the set's category; the first
     * becomes the unit's SKU and the variant becomes current. A missing variant or an empty list
     * leaves the no-SKU marker in place.
     */
    private void loadSkuSet(String skuSetId, AtomicReference<SkuMetadata> sku) {
        SkuSelection.SkuVariant entry = foundationHolder.getVariantBySkuId(skuSetId);
        if (entry == null) {
            return;
        }

        final List<SkuMetadata> skuMetadataList = foundationHolder.getMetadataBySkuSetId(entry.getSkuSet().getCategory());
        if (CollectionUtils.isEmpty(skuMetadataList)) {
            return;
        }

        sku.set(skuMetadataList.get(0));
        foundationHolder.setCurrentVariant(foundationHolder.getVariantBySkuId(skuSetId));
    }

    /**
     * SKU sets bring their own pattern intensities, so the unit's pattern and palette are cleared.
     */
    private void commitSkuSet(AtomicReference<SkuMetadata> sku) {
        setState(new SkuState(sku.get(), Pattern2.NONE, Palette.NONE));
    }

    /**
     * Deferred: resolvePattern runs on an I/O thread when the chain subscribes.
     */
    private io.reactivex.Single<Pattern2> loadPattern(boolean useDefault, MakeupSetting setting, SkuState state) {
        return io.reactivex.Single.fromCallable(() -> resolvePattern(setting, useDefault, state))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * No defaults and no ids in the setting give NONE. Otherwise a named pattern in a non-default
     * pick is used directly; else the pattern paired with the state's palette, or the default
     * pattern when that palette is NONE. For example, a default pick with palette P in the state
     * yields getPatternByPalette for P.
     */
    private Pattern2 resolvePattern(MakeupSetting setting, boolean useDefault, SkuState state) {
        if (applyDefaultItems || !TextUtils.isEmpty(setting.getPatternId()) || !TextUtils.isEmpty(setting.getPaletteId())) {
            if (useDefault || TextUtils.isEmpty(setting.getPatternId())) {
                return state.palette != Palette.NONE ? getPatternByPalette(state, false) : getDefaultPattern(state);
            } else {
                return new Pattern2(state.sku, setting.getPatternId());
            }
        } else {
            return Pattern2.NONE;
        }
    }

    /**
     * Deferred: resolvePalette runs on an I/O thread when the chain subscribes.
     */
    private io.reactivex.Single<Palette> loadPalette(boolean useDefault, MakeupSetting setting, SkuState state) {
        return io.reactivex.Single.fromCallable(() -> resolvePalette(setting, useDefault, state))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io());
    }

    /**
     * Mirror of resolvePattern for palettes: NONE without defaults or ids; the paired or default
     * palette for default picks or when no palette id is given; else the named palette.
     */
    private Palette resolvePalette(MakeupSetting setting, boolean useDefault, SkuState state) {
        if (!applyDefaultItems && TextUtils.isEmpty(setting.getPaletteId()) && TextUtils.isEmpty(setting.getPatternId())) {
            return Palette.NONE;
        } else if (useDefault || TextUtils.isEmpty(setting.getPaletteId())) {
            return state.pattern != Pattern2.NONE ? getPaletteByPattern(state, false) : getDefaultPalette(state);
        } else {
            // In video consultation, paired eye shadow indices are kept only when at least one
            // pattern matches the setting's palette and those indices; otherwise they are dropped to
            // an empty string.
            if (setting.getBeautyMode() == BeautyMode.EYE_SHADOW
                    && !TextUtils.isEmpty(setting.getColorIndices())
                    && VideoConsultationUtility.isEnabled()) {
                // The query uses the palette id from the setting, not the palette already in the
                // state.
                List<String> patternIds = PanelDataCenter.queryPatternIds(setting.getPaletteId(),
                        setting.getColorIndices(), Collections.emptyList(), null).getValue();
                return new Palette(Pattern2.NONE, state.sku, setting.getPaletteId(),
                        patternIds.isEmpty() ? "" : setting.getColorIndices());
            } else if (setting.getBeautyMode() == BeautyMode.EYE_SHADOW && TextUtils.isEmpty(setting.getColorIndices())) {
                // With no indices given, an eye shadow palette takes its first colour group, so
                // the pick lands on a concrete sub-palette; a palette without groups falls through
                // to the plain palette below.
                List<String> sortedColorGroup = PanelDataCenter.getColorGroups(setting.getPaletteId(), null).getValue();
                if (!CollectionUtils.isEmpty(sortedColorGroup)) {
                    return new Palette(Pattern2.NONE, state.sku, setting.getPaletteId(), sortedColorGroup.get(0));
                }
            }
            // Any other named palette keeps the setting's indices as given, possibly empty.
            return new Palette(Pattern2.NONE, state.sku, setting.getPaletteId(), setting.getColorIndices());
        }
    }

    /**
     * For a non-builtin SKU: the first SKU item whose guid is an available pattern, then the first
     * pattern linked to the SKU's default palette. Failing those, a builtin, non-NONE current
     * pattern is kept, and anything else gives the mode's default pattern id.
     */
    protected Pattern2 getDefaultPattern(SkuState state) {
        final SkuMetadata sku = state.sku;
        if (!state.isBuiltin()) {
            for (SkuMetadata.ItemInfo detail : sku.getItems()) {
                if (detail == null) {
                    continue;
                }
                if (PanelDataCenter.isPatternAvailable(detail.getItemGuid())) {
                    return new Pattern2(sku, detail.getItemGuid());
                }
            }
            // A sku whose items are shades takes the pattern that its links give its default shade.
            final List<String> linked = PatternPaletteTable.getPatternIds(Globals.getAppContext(),
                    SkuTemplateUtils.getDefaultPaletteId(sku.getSkuId()), null);
            if (!linked.isEmpty()) {
                return new Pattern2(sku, linked.get(0));
            }
        }

        final Pattern2 patternHolder = state.pattern;
        // Example: switching from a SKU's pattern to the builtin SKU replaces it with the mode
        // default, while a builtin pattern already chosen is kept.
        if (!patternHolder.isBuiltin() || patternHolder == Pattern2.NONE) {
            return new Pattern2(sku, getDefaultPatternId());
        }
        return patternHolder;
    }

    /** The pattern the current sku falls back to when nothing else is applied, as a list. */
    public List<Pattern2> getDefaultPatterns() {
        return Collections.singletonList(getDefaultPattern(getState()));
    }

    /**
     * The builder's id wins; else the first of the mode's pattern ids, or NONE's id when the mode
     * has none.
     */
    protected String getDefaultPatternId() {
        if (!TextUtils.isEmpty(defaultPatternId)) {
            return defaultPatternId;
        }

        final List<String> patternIds = PanelDataCenter.getPatternIds(beautyMode);
        return !patternIds.isEmpty() ? patternIds.get(0) : Pattern2.NONE.getId();
    }

    /**
     * Builtin SKU: keep a builtin, non-NONE current palette, else the configured default, else the
     * first one-colour default-source palette, else NONE. Other SKUs: the SKU's default palette
     * id, or NONE with an error logged and marked when it has none.
     */
    protected Palette getDefaultPalette(SkuState state) {
        if (state.isBuiltin()) {
            final Palette current = state.palette;
            if (current.isBuiltin() && current != Palette.NONE) {
                return current;
            }
            if (!TextUtils.isEmpty(defaultPalleteId)) {
                return new Palette(getSku(), defaultPalleteId);
            } else {
                String defaultPaletteId = PanelDataCenter.getFirstPaletteId(beautyMode, YMKPrimitiveData.SourceType.DEFAULT, 1);
                return defaultPaletteId != null ? new Palette(state.sku, defaultPaletteId) : Palette.NONE;
            }
        } else {
            final SkuMetadata sku = state.sku;
            final String defaultPaletteId = SkuTemplateUtils.getDefaultPaletteId(sku.getSkuId());
            if (defaultPaletteId == null) {
                Globals.markError();
                Log.error("SkuUnit", new NullPointerException("getDefaultPalette: paletteGUID == null, skuGUID = " + sku.getSkuId()));
                return Palette.NONE;
            }
            Log.debug("SkuUnit", "getDefaultPalette: paletteGUID = " + defaultPaletteId);
            return new Palette(sku, defaultPaletteId);
        }
    }

    /**
     * Keyed by the feature type and the first subtype; the builtin SKU's thumbnail and icon URLs
     * come from this feature mode.
     */
    public SkuBeautyMode.FeatureMode getFeatureMode() {
        return SkuTemplateUtils.getFeatureMode(beautyMode.getFeatureType().toString(),
               (subTypes.isEmpty() ? ItemSubType.NONE : subTypes.get(0)).getName());
    }

    protected String getCurrentThumbnailUrl() {
        return getThumbnailUrl(getSku());
    }

    /**
     * The large image is the brand image by default; EyelashUnit and EyeShadowUnit choose per tab.
     */
    protected String getCurrentLargeImageUrl() {
        return getCurrentBrandImageUrl();
    }

    /**
     * This is used by sku panel, not accurate, please double check before using this
     */
    protected String getCurrentIconUrl() {
        return getIconUrl(getSku());
    }

    /**
     * The builtin SKU uses the feature mode's default icon; other SKUs ask the manager, passing
     * whether the id is white-listed.
     */
    protected String getIconUrl(SkuMetadata sku) {
        if (SkuManager3.isPerfectSku(sku)) {
            return SkuTemplateUtils.getDefaultIconUrl(getFeatureMode());
        } else {
            return SkuManager3.getInstance().getIconUrl(sku.getSkuId(), isWhiteListed(sku.getSkuId()));
        }
    }

    /**
     * This is used by sku panel, not accurate, please double check before using this
     */
    protected String getCurrentBrandImageUrl() {
        return getBrandImageUrl(getSku());
    }

    protected String getBrandImageUrl(SkuMetadata sku) {
        // When the SKU's icon is the builtin asset image there is no brand image, and an empty
        // string is returned.
        if ("assets://sku/PERFECT_room.png".equals(getIconUrl(sku))) {
            return "";
        }
        return SkuManager3.getInstance().getBrandImageUrl(sku.getSkuId(), isWhiteListed(sku.getSkuId()));
    }

    /**
     * Static, so it passes the white-list flag itself.
     */
    static boolean hasBrandImage(SkuMetadata sku) {
        return SkuManager3.getInstance().hasBrandImage(sku.getSkuId(), isWhiteListed(sku.getSkuId()));
    }

    /**
     * The builtin SKU uses the feature mode's default thumbnail; other SKUs ask the manager with
     * their white-list flag.
     */
    protected String getThumbnailUrl(SkuMetadata sku) {
        if (SkuManager3.isPerfectSku(sku)) {
            return SkuTemplateUtils.getDefaultThumbnailUrl(getFeatureMode());
        } else {
            return SkuManager3.getInstance().getThumbnailUrl(sku.getSkuId(), isWhiteListed(sku.getSkuId()));
        }
    }

    protected String getBannerUrl(SkuMetadata sku) {
        return SkuManager3.getInstance().getBannerUrl(sku.getSkuId(), isWhiteListed(sku.getSkuId()));
    }

    /**
     * The builtin id is accepted and the no-SKU id refused; any other id must resolve to a SKU
     * allowed for the unit's subtypes.
     */
    private boolean isSkuAvailable(String skuId) {
        if (SkuManager3.isPerfectSkuId(skuId)) {
            return true;
        } else if (SkuManager3.isNoSkuId(skuId)) {
            return false;
        }

        final SkuMetadata sku = SkuManager3.getInstance().getSku(skuId, isWhiteListed(skuId));
        return SkuManager3.isSkuAllowedForTypes(sku, subTypes);
    }

    /**
     * Marks this unit's sku as the sku panel's selected one, or with false leaves the panel with no
     * sku selected; the items are kept. The callback hears of the change once it is made.
     */
    public final void setSelected(boolean selected, SelectionCallback callback) {
        skuPanel.setSelectedSku(selected ? getSku() : null);
        skuPanel.updateSelection();
        callback.onSelected();
    }

    /**
     * Clicks the builtin SKU through the panel as the user would; lightUp and the callback go to
     * the panel's click handling.
     */
    public final void selectBuiltinSku(boolean lightUp, SelectionCallback callback) {
        skuPanel.clickSku(SkuManager3.perfectMetadata, lightUp, true, callback);
    }

    /**
     * Same for the banner SKU, which falls back to a random SKU.
     */
    public final void selectBannerSku(boolean lightUp, SelectionCallback callback) {
        skuPanel.clickSku(getBannerSku(), lightUp, true, callback);
    }

    public final void scrollToSku(SkuMetadata sku) {
        skuPanel.scrollToSku(sku);
    }

    public void showNormalBrandUI() {
        setBrandUI(SkuPanel.BrandUI.NORMAL);
    }

    public void showMoreBrandUI() {
        setBrandUI(SkuPanel.BrandUI.MORE);
    }

    public void showCustomBrandUI() {
        setBrandUI(SkuPanel.BrandUI.CUSTOM);
    }

    /**
     * Selects the builtin SKU in the panel and hides the list; EyeShadowUnit overrides this to do
     * nothing.
     */
    protected void resetSkuPanel() {
        skuPanel.setSelectedSku(SkuManager3.perfectMetadata);
        skuPanel.hideSkuList();
    }

    /**
     * The base only notifies the listener; EyelashUnit also adjusts the panel.
     */
    protected void onSkuChanged(SkuMetadata sku) {
        OnSkuChangeListener listener = skuChangeListener;
        if (listener != null) {
            listener.onSkuChanged(this, sku);
        }
    }

    /**
     * A click on the SKU set pseudo-id sets the SKU and hands the change to the item action,
     * leaving pattern and palette as they are. Any other click caches the outgoing state when
     * enabled, switches SKU, then tells both series listeners.
     */
    protected void onSkuClicked(SkuMetadata sku, boolean lightUp, SelectionCallback callback) {
        if ("SKU_SET_SKU_ID".equals(sku.getSkuId())) {
            setSku(sku);
            foundationHolder.notifySeriesChange(sku, lightUp);
            return;
        }
        YMKApplyBaseEvent.clearApplySource();
        // Keep the old sku unit info.
        final SkuState state = getState();
        // Caching must happen before updateSku, which overwrites the state being saved.
        if (cacheSkuState) {
            skuCache.put(state.sku, new SkuEntryMap.SkuEntry(state.pattern, state.palette));
        }

        updateSku(sku);

        OnSeriesChangeListener listener = seriesListener;
        if (listener != null) {
            listener.onSeriesChange(this, sku, lightUp);
        }
        OnSeriesChangeDetailListener detailListener = seriesDetailListener;
        if (detailListener != null) {
            detailListener.onSeriesChange(this, sku, lightUp, callback);
        }
    }

    protected void onPatternIndexChanged(int index) {
        OnPatternIndexListener listener = patternListener;
        if (listener != null) {
            listener.onPatternIndexChanged(this, index);
        }
    }

    protected void onColorIndexChanged(int index) {
        OnColorIndexListener listener = colorListener;
        if (listener != null) {
            listener.onColorIndexChanged(this, index);
        }
    }

    public final void showHint() {
        skuPanel.showHint();
    }

    public final void setHint(String hint) {
        skuPanel.setHint(hint);
    }

    public final void hideHint() {
        skuPanel.hideHint();
    }

    /** The series (a panel's item category) the user picked last, under its event name; "" for none. */
    private String series = "";

    /**
     * Null becomes an empty string, so the field is never null.
     */
    public final void setSeries(String series) {
        this.series = series == null ? "" : series;
    }

    /**
     * Linear search by id, -1 when absent. The trace section closes through try-with-resources,
     * and SneakyThrows lets any checked exception from closing it pass without a throws clause.
     */
    @SneakyThrows
    public static int indexOfId(final List<? extends SkuItem<?>> items, String id) {
        final int size = items.size();
        try (DebugTrace.TraceSection section = DebugTrace.begin("SkuUnit", "indexOf(ID)")) {
            for (int i = 0; i < size; i++) {
                if (items.get(i).getId().equals(id)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Both the palette id and the exact indices string must match; id P with "0,1" does not match
     * an entry P with "1,0".
     */
    @SneakyThrows
    public static int indexOfPairedId(final List<Palette> items, String id, String colorIndices) {
        final int size = items.size();
        try (DebugTrace.TraceSection section = DebugTrace.begin("SkuUnit", "indexOf(ID)")) {
            for (int i = 0; i < size; i++) {
                Palette item = items.get(i);
                if (item.getId().equals(id)) {
                    if (item.getColorIndices().equals(colorIndices)) {
                        return i;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * A palette with indices is matched only by id plus indices, with no further fallback; one
     * without is matched by id, then by comparing colour lists. -1 when nothing matches.
     */
    @SneakyThrows
    public static int indexOfPalette(final List<Palette> items, Palette palette) {
        // Match palette id and color indices first
        final String pairedIndices = palette.getColorIndices();
        if (!TextUtils.isEmpty(pairedIndices)) {
            return indexOfPairedId(items, palette.getId(), pairedIndices);
        }

        final int index = indexOfId(items, palette.getId());
        if (index >= 0) {
            return index;
        }

        // Fall back to comparing the colors
        final int size = items.size();
        try (DebugTrace.TraceSection section = DebugTrace.begin("SkuUnit", "indexOf(List<YMKPrimitiveData.MakeupColor>)")) {
            for (int i = 0; i < size; i++) {
                YMKPrimitiveData.Palette data = items.get(i).getData();
                boolean same = isSameColors(PanelDataCenter.getColors(data), data.getColorCount(),
                        PanelDataCenter.getColors(palette.getData()), palette.getData().getColorCount());
                if (same) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Differing or non-positive counts, or an empty list on either side, mean not the same;
     * otherwise the lists' equals decides, so colour order counts.
     */
    public static boolean isSameColors(List<YMKPrimitiveData.MakeupColor> a, int countA,
            List<YMKPrimitiveData.MakeupColor> b, int countB) {
        if (countA != countB || countA <= 0 || countB <= 0 || a.isEmpty() || b.isEmpty()) {
            return false;
        } else {
            return a.equals(b);
        }
    }

    /**
     * Throws through Checks on a null item or a null id; checkItem catches it.
     */
    private static SkuItem<?> requireItem(SkuItem<?> item) {
        Checks.requireNonNull(item, "item is null");
        Checks.requireNonNull(item.getId(), "item.getID() is null");
        return item;
    }

    /**
     * Failures are logged and marked as errors instead of thrown, so the setters still go on.
     */
    private static void checkItem(SkuItem<?> item) {
        try {
            requireItem(item);
        } catch (Throwable t) {
            Globals.markError();
            Log.error("SkuUnit", t);
        }
    }

    /**
     * Logs and marks an error for an empty list but returns normally; callers still hand the empty
     * list back.
     */
    private static void checkNotEmpty(Collection<? extends Checkable2<?>> items) {
        if (items.isEmpty()) {
            Globals.markError();
            Log.error("SkuUnit", new IllegalStateException("items is empty"));
        }
    }

    /**
     * Appends the current palette to a list that lacks it, so the selection stays visible. Skipped
     * for NONE, for a palette hidden for this SKU type, or when neither its colour count nor its
     * indices count equals colorCount; colorCount 2 with a four-colour palette holding indices
     * "0,2" passes. It is added only with fromPalette and when indexOfPalette finds no match.
     */
    protected void addCurrentPalette(List<Palette> palettes, int colorCount) {
        final Palette current = getPalette();
        if (current == Palette.NONE
                || (current.getData().getColorCount() != colorCount && current.getColorIndexList().size() != colorCount)
                || SkuManager3.getStatus().isPaletteHidden(getSku().getSkuType(), current.getId())) {
            return;
        }

        if (fromPalette && indexOfPalette(palettes, current) == -1) {
            palettes.add(current);
        }
    }

    /**
     * Takes one state snapshot so the log line is consistent; an empty extra adds nothing to it.
     */
    final void logState(String tag, String method, String extra) {
        final SkuState state = getState();
        String stateText = " mBeautyMode=" + beautyMode + ", mSku={" + state.sku + "}, mPattern={" + state.pattern
                + "}, mPalette={" + state.palette + "}, mType={" + featureType + "}, mSubTypes={" + subTypes + "}";
        Log.debug(tag, method + stateText + (TextUtils.isEmpty(extra) ? "" : ", " + extra));
    }

    public final void clearPanel() {
        skuPanel.clear();
    }

    public final void clearCache() {
        skuCache.clear();
    }

    /**
     * Adapts a Runnable to callLocked by returning null.
     */
    void runLocked(Lock lock, Runnable runnable) {
        callLocked(lock, () -> runAndReturnNull(runnable));
    }

    private static Void runAndReturnNull(Runnable runnable) {
        runnable.run();
        return null;
    }

    <T> T callLocked(Lock lock, Callable<T> callable) {
        // Takes the lock, runs the task and releases the lock in finally; checked exceptions come
        // back wrapped by ExceptionUtils.wrap, so callers need no throws clause.
        try {
            lock.lock();
            return callable.call();
        } catch (Throwable e) {
            throw ExceptionUtils.wrap(e);
        } finally {
            lock.unlock();
        }
    }

    /**
     * True when the SKU's customer id equals one of the cached luxury customer ids, compared as
     * numbers; no cache, an empty list or a JSON error gives false.
     */
    public static boolean isLuxury(SkuMetadata skuMetadata) {
        final JSONObject jsonObject = ModifiedDateCacheUtils.LUXURY_STATUS.getCache();
        if (jsonObject == null) {
            return false;
        }

        try {
            JSONArray brandRanks = jsonObject.getJSONArray("luxuryCustomerIds");
            if (brandRanks != null && brandRanks.length() > 0) {
                for (int i = 0; i < brandRanks.length(); i++) {
                    String id = brandRanks.get(i).toString();
                    if (skuMetadata.getCustomerId().longValue() == Long.parseLong(id)) {
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            Log.e("SkuPanel getLuxuryBrands", "error: " + e);
        }

        return false;
    }

    // For sku/palette/pattern debug settings
    private void updateDebugInfo() {
        // Only with the debug setting on: shows the current ids, and in consultation also the
        // names, in the activity's debug text view.
        if (!TestConfigHelper.getInstance().isShowSkuDebugInfo()) {
            return;
        }

        final TextView skuTextView = (TextView) getSkuPanel().getActivity().findViewById(R.id.sku_debug_info_text);
        skuTextView.setVisibility(View.VISIBLE);
        final SkuState state = getState();

        String skuDebugMessage =
                "sku id: " + state.sku.getId() +
                        "\npattern id: " + state.pattern.getId() +
                        "\npalette id: " + state.palette.getId();
        if (QuickLaunchPreferenceHelper.Consultation.isEnabled()) {
            skuDebugMessage +=
                    "\npattern name: " + ConsultationModeUnit.getPatternName(state.pattern) +
                            "\npalette name: " + ConsultationModeUnit.getPaletteName(beautyMode, state.palette);
        }

        skuTextView.setText(skuDebugMessage);
    }

    /**
     * The static SKU white list followed by the current mode's extra ids.
     */
    public static List<String> getWhiteList() {
        return ListUtils.concat(skuWhiteList, getExtraWhiteList());
    }

    /**
     * Two colour sets are the same when their indices match and they hold the same colours in the
     * same order.
     */
    public static boolean isSameColorSet(List<YMKPrimitiveData.ColorEntry> first, int firstIndex,
                                         List<YMKPrimitiveData.ColorEntry> second, int secondIndex) {
        // Example: two lists of three colours with indices 1 and 1 match only when their colour
        // strings agree position by position; indices 1 and 2 fail at once.
        if (firstIndex != secondIndex || first.size() != second.size()) {
            return false;
        }
        for (int i = 0; i < first.size(); i++) {
            if (!first.get(i).getColorString().equals(second.get(i).getColorString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks the combined list, so exclusive-mode and video-consultation ids count as white-listed
     * too.
     */
    public static boolean isWhiteListed(String skuId) {
        return getWhiteList().contains(skuId);
    }

    public static void clearWhiteList() {
        ConsultationModeUnit.log("SkuUnit", "clearWhiteList");
        skuWhiteList.clear();
    }

    /**
     * Ids already in the extra list are not added; an id already in skuWhiteList is added again.
     */
    public static void addToWhiteList(String skuId) {
        ConsultationModeUnit.log("SkuUnit", "addSkuIdToWhiteList " + skuId);
        if (!getExtraWhiteList().contains(skuId)) {
            skuWhiteList.add(skuId);
        }
    }

    public static boolean isInPaletteWhiteList(String paletteGuid) {
        return paletteWhiteList.contains(paletteGuid);
    }

    public static void clearPaletteWhiteList() {
        ConsultationModeUnit.log("SkuUnit", "clearPaletteWhiteList");
        paletteWhiteList.clear();
    }

    public static void addToPaletteWhiteList(String paletteGuid) {
        ConsultationModeUnit.log("SkuUnit", "addSkuItemGuidToPaletteWhiteList " + paletteGuid);
        paletteWhiteList.add(paletteGuid);
    }

    /**
     * Filters only in white-list mode with a non-empty palette white list; then builtin palettes
     * are filtered and the others unless listed. With the list {A}, palette A passes, B is
     * filtered and a builtin palette is filtered.
     */
    public static boolean isPaletteFiltered(String paletteGuid, boolean isBuiltin) {
        return isWhiteListMode() && !paletteWhiteList.isEmpty() && (isBuiltin || !isInPaletteWhiteList(paletteGuid));
    }

    public static boolean isInPatternWhiteList(String patternGuid) {
        return patternWhiteList.contains(patternGuid);
    }

    public static void clearPatternWhiteList() {
        ConsultationModeUnit.log("SkuUnit", "clearPatternWhiteList");
        patternWhiteList.clear();
    }

    public static void addToPatternWhiteList(String patternGuid) {
        ConsultationModeUnit.log("SkuUnit", "addSkuItemGuidToPatternWhiteList " + patternGuid);
        patternWhiteList.add(patternGuid);
    }

    /**
     * Same rule as isPaletteFiltered, applied to pattern guids and the pattern white list.
     */
    private static boolean isPatternFiltered(String patternGuid, boolean isBuiltin) {
        return isWhiteListMode() && !patternWhiteList.isEmpty() && (isBuiltin || !isInPatternWhiteList(patternGuid));
    }

    /**
     * Exclusive mode takes precedence; video consultation ids are used only when exclusive mode is
     * off. A new list on each call.
     */
    public static List<String> getExtraWhiteList() {
        final List<String> concatList = new ArrayList<>();
        if (ExclusiveModeUnit.isActive()) {
            concatList.addAll(ExclusiveModeUnit.getExclusiveSkuGuids());
        } else if (VideoConsultationUtility.isEnabled()) {
            concatList.addAll(VideoConsultationUtility.getInstance().getSkuIds());
        }
        return concatList;
    }

    /**
     * Non-deleted SKUs are included only outside exclusive mode and video consultation; each call
     * also logs both flags.
     */
    public static boolean shouldShowNonDeleted() {
        ConsultationModeUnit.log("SkuUnit",
                "check is need to show NonDeletedSku " +
                        "ExclusiveModeUnit enable " + ExclusiveModeUnit.isActive() +
                        " VideoConsultationUtility enable " + VideoConsultationUtility.isEnabled());
        return !ExclusiveModeUnit.isActive() && !VideoConsultationUtility.isEnabled();
    }

    /**
     * Consultation must be enabled, and either a store id is set or the consultation unit is
     * active.
     */
    public static boolean isWhiteListMode() {
        return QuickLaunchPreferenceHelper.Consultation.isEnabled()
                && (!TextUtils.isEmpty(QuickLaunchPreferenceHelper.Consultation.getStoreId())
                || ConsultationModeUnit.isActive());
    }

    /**
     * The base allows fine tuning; FaceContourUnit, EyeShadowUnit and HairDyeUnit narrow it.
     */
    boolean isFineTuneAvailable() {
        return true;
    }

    protected void onEnter() {
    }

    protected void onLeave() {
    }

    /**
     * Each unit turns its current items into an engine filter, taking the given defaults where
     * nothing is stored.
     */
    public abstract Filter getFilter(Filter defaults);

    /**
     * For a SKU that is not builtin, the intensities stored for the current pattern and palette
     * (colour first, then shape) take the place of the given ones; a value not stored (or -1)
     * keeps the given one.
     */
    public Filter adjustFilter(Filter filter) {
        SkuState state = getState();
        List<Integer> stored = isBuiltin() ? Collections.<Integer>emptyList()
                : PanelDataCenter.getIntensities(state.pattern.getId(), state.palette.getId());
        // Example: stored [40, -1] with a filter of colour 70 and shape 55 gives colour 40 and
        // shape 55; the builtin SKU keeps 70 and 55.
        int color = stored.size() > 0 && stored.get(0) != -1 ? stored.get(0) : filter.getColorIntensity();
        int shape = stored.size() > 1 && stored.get(1) != -1 ? stored.get(1) : filter.getShapeIntensity();
        return copyFilter(filter).setColorIntensity(color).setShapeIntensity(shape).build();
    }

    /** The filter's intensity and size as seek bar values: a set value is held to 0..100. */
    public Filter toUiValues(Filter filter) {
        List<Integer> intensities = new ArrayList<>();
        for (int intensity : filter.getIntensities()) {
            // 130 becomes 100 and -5 becomes 0; -1, meaning not set, passes through unchanged.
            intensities.add(intensity == -1 ? -1 : Math.max(0, Math.min(100, intensity)));
        }
        int size = filter.getSize() == -1 ? -1 : Math.max(0, Math.min(100, filter.getSize()));
        return copyFilter(filter).setIntensities(intensities).setSize(size).build();
    }

    /**
     * Copies every field into a new builder, so callers can override a few and build a new
     * immutable filter.
     */
    private static Filter.FilterBuilder copyFilter(Filter filter) {
        return new Filter.FilterBuilder().setIntensities(filter.getIntensities())
                .setSkinIndex(filter.getSkinIndex()).setShadowIndex(filter.getShadowIndex()).setType(filter.getType())
                .setColorIntensity(filter.getColorIntensity()).setShapeIntensity(filter.getShapeIntensity())
                .setSize(filter.getSize()).setShine(filter.getShine()).setOffset(filter.getOffset())
                .setPatternIntensity(filter.getPatternIntensity());
    }

    public abstract Pattern2 getPattern();

    /**
     * In the shown implementations withSet true also stores the result through setPattern; false
     * only computes it.
     */
    public abstract Pattern2 getPatternByPalette(SkuState state, boolean withSet);

    public abstract Pattern2 getPatternByCurrentPalette(boolean withSet);

    /**
     * Palettes to list for a colour count; the implementations decide whether the current palette
     * is added.
     */
    public abstract List<Palette> getPalettes(int colorCount);

    /** The palettes of every colour count (a count of 0 filters none). */
    public List<Palette> getPalettes() {
        return getPalettes(0);
    }

    public abstract List<Palette> getPalettesWithStyle(int colorCount, YMKPrimitiveData.LipstickStyle.Style style);

    public abstract List<Palette> getSkuPalettes(SkuMetadata sku, int colorCount);

    public abstract Palette getPalette();

    /**
     * In the shown implementations withSet true also stores the result through setPalette; false
     * only computes it.
     */
    public abstract Palette getPaletteByPattern(SkuState state, boolean withSet);

    public abstract Palette getPaletteByCurrentPattern(boolean withSet);

    public abstract List<Pattern2> getPatterns();

    public abstract List<Palette> getAllPalettes();

    public abstract List<Palette> getUserPalettes();

    public abstract int getColorCount();

    /**
     * Collects the options; each constructor picks the panel kind, and build creates the subclass
     * for the panel's beauty mode and wires the listeners.
     */
    public static class Builder {
        private OnSeriesChangeListener seriesListener;
        private OnSeriesChangeDetailListener seriesDetailListener;
        private OnSkuChangeListener skuChangeListener;
        private boolean cacheSkuState;
        private boolean ignorePickedSku;
        private boolean showNonDeleted;
        private boolean isUnitMode;
        private String defaultPatternId;
        private String defaultPaletteId;
        /**
         * Defaults: sliders may show, no subtypes, two empty slider slots, default SKU fill,
         * default items on load and on SKU change, and current items added to lists.
         */
        private ShowChecker showChecker = ShowChecker.DEFAULT;
        private List<ItemSubType> subTypes = Collections.emptyList();
        /**
         * Index 0 or 1; setSeekBarUnit with any other index throws ArrayIndexOutOfBoundsException.
         */
        private final SeekBarUnit[] seekBarUnits = new SeekBarUnit[2];
        private boolean fillDefaultSku = true;
        private boolean applyDefaultItems = true;
        private boolean initItemsOnSkuChange = true;
        private boolean fromPalette = true;
        private Set<SupportedMode> supportedModes = SupportedMode.DEFAULT_MODES;
        private List<String> extraSkuIds = Collections.emptyList();
        private SkuSelection foundationHolder = SkuSelection.DEFAULT;
        private final SkuPanel skuPanel;
        private OnColorIndexListener colorListener;
        private OnPatternIndexListener patternListener;

        /**
         * Live makeup camera: its panel consumes touches while the brush is active and not yet
         * applied, and the camera panel hears colour index changes.
         */
        public Builder(CameraBasePanel cameraBasePanel) {
            skuPanel = new SkuPanel.LiveMakeupSkuPanel(cameraBasePanel);
            skuPanel.setOnTouchListener((view, event) -> shouldConsumeTouch(cameraBasePanel, view, event));
            colorListener = cameraBasePanel;
        }

        /**
         * One-brand camera panel, which also hears colour index changes.
         */
        public Builder(OneBrandBasePanel panel) {
            skuPanel = new SkuPanel.OneBrandSkuPanel(panel);
            colorListener = panel;
        }

        /**
         * Consultation camera panel, which also hears colour index changes.
         */
        public Builder(ConsultationCameraPanel panel) {
            skuPanel = new SkuPanel.LiveCameraSkuPanel(panel);
            colorListener = panel;
        }

        /**
         * Photo editor panel on the given view; here the editing panel hears pattern index changes
         * instead of colour ones.
         */
        public Builder(EditingSessionPanel editingSessionPanel, View view) {
            skuPanel = new SkuPanel.EditorSkuPanel(editingSessionPanel, view);
            patternListener = editingSessionPanel;
        }

        /**
         * Uses the editing panel's own view.
         */
        public Builder(EditingSessionPanel editingSessionPanel) {
            this(editingSessionPanel, editingSessionPanel.getView());
        }

        /**
         * The view and event are not inspected; only the brush state decides.
         */
        private static boolean shouldConsumeTouch(CameraBasePanel cameraBasePanel, View view, MotionEvent event) {
            return cameraBasePanel.brushController.isActive() && !cameraBasePanel.brushController.isApplied();
        }

        public Builder setSeriesListener(OnSeriesChangeListener listener) {
            seriesListener = listener;
            return this;
        }

        public Builder setSeriesDetailListener(OnSeriesChangeDetailListener listener) {
            seriesDetailListener = listener;
            return this;
        }

        public Builder setSkuChangeListener(OnSkuChangeListener listener) {
            skuChangeListener = listener;
            return this;
        }

        /** When the unit's intensity sliders may show (its show checker); a null condition keeps the current one. */
        public Builder setIntensityBarCondition(ShowChecker condition) {
            return setShowChecker(condition);
        }

        /**
         * A null checker keeps the current one, so the checker is never null.
         */
        public Builder setShowChecker(ShowChecker checker) {
            if (checker != null) {
                showChecker = checker;
            }
            return this;
        }

        /**
         * Turns off the fallback to a default SKU when a pick cannot be used.
         */
        public Builder disableDefaultSkuFill() {
            fillDefaultSku = false;
            return this;
        }

        /**
         * Default-SKU picks then leave the items empty, and a SKU change clears only custom items.
         */
        public Builder disableDefaultItems() {
            applyDefaultItems = false;
            return this;
        }

        /** Fills the default items when the unit loads (the default; undoes disableDefaultItems). */
        public Builder applyDefaults() {
            applyDefaultItems = true;
            return this;
        }

        /** Limits the unit to the white-listed skus even outside the store's white list mode. */
        public Builder enableWhiteList() {
            whiteListOnly = true;
            return this;
        }

        /**
         * Read only by the unit constructor's query.
         */
        private boolean whiteListOnly;

        public Builder disableItemInitOnSkuChange() {
            initItemsOnSkuChange = false;
            return this;
        }

        /**
         * Acts on the panel at once, not at build time.
         */
        public Builder setPanelEnabled(boolean enabled) {
            skuPanel.setEnabled(enabled);
            return this;
        }

        /**
         * Every pick then uses a default SKU instead of the one in the setting.
         */
        public Builder ignorePickedSku() {
            ignorePickedSku = true;
            return this;
        }

        public Builder setShowNonDeleted(boolean show) {
            showNonDeleted = show;
            return this;
        }

        public Builder setFromPalette(boolean enabled) {
            fromPalette = enabled;
            return this;
        }

        public Builder setUnitMode() {
            isUnitMode = true;
            return this;
        }

        /**
         * Copies the array, so later changes to it do not reach the builder.
         */
        public Builder setSubTypes(ItemSubType... types) {
            subTypes = ImmutableList.copyOf(types);
            return this;
        }

        public Builder setSeekBarUnit(int index, SeekBarUnit unit) {
            seekBarUnits[index] = unit;
            return this;
        }

        public Builder setDefaultPatternId(String patternId) {
            defaultPatternId = patternId;
            return this;
        }

        /**
         * Replaces the set outright; later setSupportedMode calls add to it.
         */
        public Builder setSupportedModes(Set<SupportedMode> modes) {
            supportedModes = modes;
            return this;
        }

        /** Also offers the skus of this mode, next to those already allowed. */
        public Builder setSupportedMode(SupportedMode mode) {
            // Example: defaults {A} plus mode B give an unmodifiable {A, B}, kept in the enum's
            // declaration order by the EnumSet.
            final Set<SupportedMode> modes = EnumSet.of(mode);
            modes.addAll(supportedModes);
            supportedModes = Collections.unmodifiableSet(modes);
            return this;
        }

        /** Offers the consultation-only skus too. */
        public Builder enableConsultationItems() {
            return setSupportedMode(SupportedMode.CONSULTATION);
        }

        /** Offers the hair-dye-only skus too. */
        public Builder enableHairDye() {
            return setSupportedMode(SupportedMode.HAIR_DYE);
        }

        /** Offers the skus marked for 3D effects too. */
        public Builder enableThreeD() {
            return setSupportedMode(SupportedMode.THREE_D);
        }

        /** Adds the skus of the running video consultation (or exclusive mode) to the query. */
        public Builder enableVideoConsultation() {
            // Takes the ids at call time; a later change of mode does not reach this unit's query.
            extraSkuIds = ListUtils.concat(extraSkuIds, getExtraWhiteList());
            return this;
        }

        public Builder setItemAction(SkuSelection action) {
            foundationHolder = action;
            return this;
        }

        /**
         * Listeners are attached before bind, so they are in place while the panel binds the unit.
         */
        public SkuUnit2 build() {
            final SkuUnit2 unit = create(skuPanel.getBeautyMode());
            unit.setSeriesListener(seriesListener);
            unit.setSeriesDetailListener(seriesDetailListener);
            unit.setSkuChangeListener(skuChangeListener);
            unit.setColorIndexListener(colorListener);
            unit.setPatternIndexListener(patternListener);
            skuPanel.bind(unit);
            return unit;
        }

        /**
         * Accessory modes are checked first; any mode without its own class gets GeneralUnit.
         */
        private SkuUnit2 create(BeautyMode beautyMode) {
            if (beautyMode.isAccessory()) {
                return new AccessoryUnit(this);
            }
            switch (beautyMode) {
                case SKIN_TONER:
                    return new FoundationUnit(this);
                case BLUSH:
                    return new BlushUnit(this);
                case LIP_STICK:
                    return new LipstickUnit(this);
                case EYE_LASHES:
                    return new EyelashUnit(this);
                case EYE_SHADOW:
                    return new EyeShadowUnit(this);
                case EYE_CONTACT:
                    return new EyeContactUnit(this);
                case FACE_CONTOUR:
                    return new FaceContourUnit(this);
                case EYE_BROW:
                    return new EyeBrowUnit(this);
                case HAIR_DYE:
                    return new HairDyeUnit(this);
                case WIG:
                    return new WigUnit(this);
                default:
                    return new GeneralUnit(this);
            }
        }
    }

    /**
     * Blush lists the patterns linked to the SKU's palette.
     */
    private static class BlushUnit extends GeneralUnit {
        BlushUnit(Builder builder) {
            super(builder);
        }

        /**
         * A SKU lists the SKU-source patterns linked to its palette minus those hidden for it,
         * narrowed in consultation to the available ones. If none are left, or the SKU is builtin,
         * the mode's default patterns come first, then downloaded ones in reverse order, then
         * collection and premium ones for entitled users. The current pattern is added and
         * white-list filtering runs last.
         */
        @Override
        public List<Pattern2> getPatterns() {
            final SkuState state = getState();
            List<Pattern2> patterns = new ArrayList<>();
            List<String> patternIds = new ArrayList<>();
            if (!SkuManager3.isPerfectSku(state.sku) && !SkuManager3.isNoSku(state.sku)) {
                patternIds.addAll(Collections2.filter(PatternPaletteTable.getPatternIds(Globals.getAppContext(),
                        state.palette.getId(), YMKPrimitiveData.SourceType.SKU), new Predicate<String>() {
                    @Override
                    public boolean apply(String patternId) {
                        return !SkuManager3.getStatus().isPatternHidden(state.sku.getSkuId(), patternId);
                    }
                }));
            }
            if (QuickLaunchPreferenceHelper.Consultation.isEnabled()
                    && !CollectionUtils.isEmpty(SkuManager3.getStatus().getAvailablePatternIds(state.sku.getSkuType()))) {
                patternIds = Lists.newArrayList(Collections2.filter(patternIds, patternId -> isAvailablePattern(state, patternId)));
            }
            if (patternIds.isEmpty()) {
                patternIds.addAll(PanelDataCenter.getPatternIdsBySource(beautyMode, YMKPrimitiveData.SourceType.DEFAULT));
                List<String> downloaded = PanelDataCenter.getPatternIdsBySource(beautyMode, YMKPrimitiveData.SourceType.DOWNLOAD);
                Collections.reverse(downloaded);
                patternIds.addAll(downloaded);
                if (IAPInfo.getInstance().isEntitled()) {
                    List<String> collection = PanelDataCenter.getPatternIdsBySource(beautyMode, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION);
                    List<String> premium = PanelDataCenter.getPatternIdsBySource(beautyMode, YMKPrimitiveData.SourceType.MAKEUP_PREMIUM);
                    patternIds.addAll(collection);
                    patternIds.addAll(premium);
                }
            }
            addCurrentPattern(patternIds, state.pattern);
            for (String patternId : patternIds) {
                if (isPatternFiltered(patternId, isBuiltin())) {
                    continue;
                }
                patterns.add(new Pattern2(state.palette, state.sku, patternId, beautyMode));
            }
            checkNotEmpty(patterns);
            return patterns;
        }

        private static boolean isAvailablePattern(SkuState state, String patternId) {
            return SkuManager3.getStatus().getAvailablePatternIds(state.sku.getSkuType()).contains(patternId);
        }
    }

    /**
     * Foundation lists colours only and recommends one in the editor.
     */
    private static class FoundationUnit extends GeneralUnit {
        FoundationUnit(Builder builder) {
            super(builder);
        }

        /**
         * Only the editor recommends from the detected face; the other panels use the base
         * default.
         */
        @Override
        protected Palette getDefaultPalette(SkuState state) {
            return getSkuPanel() instanceof SkuPanel.EditorSkuPanel ? getRecommendedPalette() : super.getDefaultPalette(state);
        }

        /**
         * Takes the first colour of each one-colour palette and lets the engine choose; colors
         * follows the order of palettes, so the returned index maps straight back, and -1 gives
         * NONE.
         */
        private Palette getRecommendedPalette() {
            List<Palette> palettes = loadPalettes(1);
            List<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();
            for (int i = 0; i < palettes.size(); i++) {
                colors.add(palettes.get(i).getColors().get(0));
            }
            int recommendIndex = VenusHelper.getInstance().recommendFoundation(colors);
            Log.debug("SkuUnit#Foundation", "getDefaultFoundationPalette, recommendIndex: " + recommendIndex);
            return recommendIndex != -1 ? palettes.get(recommendIndex) : Palette.NONE;
        }

        /**
         * Foundation has no patterns.
         */
        @Override
        public List<Pattern2> getPatterns() {
            return Collections.emptyList();
        }
    }

    /**
     * Eyebrows recommend a builtin colour from the face in the editor.
     */
    private static class EyeBrowUnit extends GeneralUnit {
        EyeBrowUnit(Builder builder) {
            super(builder);
        }

        @Override
        protected Palette getDefaultPalette(SkuState state) {
            // Only the builtin SKU in the editor recommends; a branded SKU keeps its own default.
            if (isBuiltin() && getSkuPanel() instanceof SkuPanel.EditorSkuPanel) {
                return getRecommendedPalette();
            }
            return super.getDefaultPalette(state);
        }

        // Picks the palette whose color is nearest to the eyebrow color of the current face
        private Palette getRecommendedPalette() {
            // Builtin one-colour palettes are compared by their first colour with the detected
            // eyebrow colour of the current face; a missing image state or face list throws
            // through Checks.
            List<String> paletteIds = PanelDataCenter.getBuiltinPaletteIds(beautyMode, 1);
            List<Palette> palettes = new ArrayList<>();
            for (String paletteId : paletteIds) {
                palettes.add(new Palette(Pattern2.NONE, getSku(), paletteId));
            }
            long imageId = StatusManager.getInstance().getCurrentImageId();
            ImageStateInfo info = StatusManager.getInstance().getImageStateInfo(imageId);
            Checks.requireNonNull(info, "current image state is null, imageID = " + imageId);
            Checks.requireNonNull(info.getFaceInfos(), "faceInfo is null, face index = " + info.faceIndex);
            ColorVector eyebrowColor = info.getFaceInfos().get(info.faceIndex).getFaceAttribute().getEyebrowColor();
            // Needs at least three channels; with fewer, NONE is returned.
            if (eyebrowColor.size() > 2L) {
                int bestIndex = 0;
                float minDistance = 442.0F;
                for (int i = 0; i < palettes.size(); i++) {
                    if (palettes.get(i).getData() == YMKPrimitiveData.Palette.NONE) {
                        Log.error("SkuUnit#EyeBrow", new IllegalArgumentException("palette is the NULL object"));
                    }
                    YMKPrimitiveData.MakeupColor color = palettes.get(i).getColors().get(0);
                    int red = color.getRed();
                    int green = color.getGreen();
                    int blue = color.getBlue();
                    // The face colour's channels are read in reverse order: index 2 is red and
                    // index 0 is blue.
                    int faceRed = eyebrowColor.get(2);
                    int faceGreen = eyebrowColor.get(1);
                    int faceBlue = eyebrowColor.get(0);
                    // Red and blue are measured relative to green on both sides, and the green gap
                    // is weighted by 0.1. Palette (100,80,60) against face (90,70,50) gives
                    // redDiff 0, greenDiff 10, blueDiff 0 and a distance of sqrt(10), about 3.16.
                    int redDiff = green - red - (faceGreen - faceRed);
                    int greenDiff = green - faceGreen;
                    int blueDiff = green - blue - (faceGreen - faceBlue);
                    float distance = (float) Math.sqrt((float) (redDiff * redDiff + blueDiff * blueDiff + greenDiff * greenDiff * 0.1));
                    // Only a strictly smaller distance wins, so the earliest of equal distances is
                    // kept; if none is below the starting bound, index 0 is returned.
                    if (minDistance > distance) {
                        bestIndex = i;
                        minDistance = distance;
                    }
                }
                if (!palettes.isEmpty()) {
                    return palettes.get(bestIndex);
                }
            }
            return Palette.NONE;
        }
    }

    /**
     * Eyelashes have a second tab of eyelash SKUs with their own images.
     */
    private static class EyelashUnit extends GeneralUnit {
        EyelashUnit(Builder builder) {
            super(builder);
        }

        /**
         * On the eyelash tab the clicked SKU is selected in the list and the list closes;
         * elsewhere a non-builtin SKU switches the panel to the first tab.
         */
        @Override
        protected void onSkuChanged(SkuMetadata sku) {
            super.onSkuChanged(sku);
            if (isEyelashTab()) {
                getSkuPanel().setSelectedSku(sku);
                getSkuPanel().refreshSkuList();
                hideSkuList();
            } else if (!SkuManager3.isPerfectSku(sku)) {
                getSkuPanel().setCurrentTab(0);
            }
        }

        /**
         * Counts only when the unit has the eyelashes subtype and the second tab is current.
         */
        private boolean isEyelashTab() {
            return hasSubType(ItemSubType.EYELASHES) && getSkuPanel().getCurrentTab() == 1;
        }

        /**
         * The eyelash tab shows icon images instead of thumbnails.
         */
        @Override
        protected String getCurrentThumbnailUrl() {
            return isEyelashTab() ? getCurrentIconUrl() : super.getCurrentThumbnailUrl();
        }

        @Override
        protected String getCurrentLargeImageUrl() {
            return isEyelashTab() ? getCurrentBrandImageUrl() : super.getCurrentLargeImageUrl();
        }
    }

    /**
     * Contour and highlight share palettes expanded per colour group, with patterns filtered by
     * position.
     */
    private static class FaceContourUnit extends MultiLayerUnit {
        /**
         * The state last passed to getDefaultPalette; getPalettes takes its SKU while the unit has
         * none.
         */
        private SkuState lastState;

        FaceContourUnit(Builder builder) {
            super(builder);
            // Without SKUs only the more-brands layout is offered; the editor gets the custom one.
            if (isSkuListEmpty()) {
                brandUI = SkuPanel.BrandUI.MORE;
            } else if (getSkuPanel() instanceof SkuPanel.EditorSkuPanel) {
                brandUI = SkuPanel.BrandUI.CUSTOM;
            } else {
                brandUI = SkuPanel.BrandUI.NORMAL;
            }
        }

        /**
         * Asks for two-colour palettes; getPalettes here lists all of the SKU's colour groups.
         */
        @Override
        public List<Palette> getAllPalettes() {
            return getPalettes(2);
        }

        /**
         * Returns an index into palettes, or -1 for an empty list. If any palette has two colours,
         * both layers are recommended from two-colour candidates; otherwise only the highlight or
         * the contour layer, chosen by subtype.
         */
        private static int recommendPaletteIndex(List<Palette> palettes, boolean highlight) {
            if (palettes.isEmpty()) {
                return -1;
            }
            boolean twoColors = hasTwoColorPalette(palettes);
            ArrayList<YMKPrimitiveData.MakeupColor> colors = new ArrayList<>();
            List<Palette> candidates = new ArrayList<>();
            List<Integer> layers = new ArrayList<>();
            if (twoColors) {
                layers.add(YMKPrimitiveData.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
                layers.add(YMKPrimitiveData.Mask.FaceContourLayerType.CONTOUR.ordinal());
            } else if (highlight) {
                layers.add(YMKPrimitiveData.Mask.FaceContourLayerType.HIGHLIGHT.ordinal());
            } else {
                layers.add(YMKPrimitiveData.Mask.FaceContourLayerType.CONTOUR.ordinal());
            }
            collectColors(palettes, colors, candidates, twoColors);
            // The engine answers with indices into candidates; the first is mapped back to its
            // position in palettes.
            return palettes.indexOf(candidates.get(VenusHelper.getInstance()
                    .recommendContourColors(candidates.size(), twoColors ? 2 : 1, colors, layers).get(0)));
        }

        /**
         * Fills colors and candidates in step. In two-colour mode a palette with exactly two
         * indices gives the colours at them (out-of-range ones skipped), any other palette with
         * two or more colours gives its first two, and the rest are left out; otherwise each
         * palette gives its first colour. A palette with no colours throws.
         */
        private static void collectColors(List<Palette> palettes, List<YMKPrimitiveData.MakeupColor> colors,
                List<Palette> candidates, boolean twoColors) {
            for (Palette item : palettes) {
                List<YMKPrimitiveData.MakeupColor> itemColors = item.getColors();
                if (itemColors.isEmpty()) {
                    throw new IllegalArgumentException("sku palette makeup color is empty");
                }
                if (twoColors) {
                    if (!TextUtils.isEmpty(item.getColorIndices()) && item.getColorIndexList().size() == 2) {
                        for (Integer index : item.getColorIndexList()) {
                            int intValue = index;
                            if (itemColors.size() > intValue) {
                                colors.add(itemColors.get(intValue));
                            }
                        }
                        candidates.add(item);
                        continue;
                    }
                    if (itemColors.size() >= 2) {
                        colors.add(itemColors.get(0));
                        colors.add(itemColors.get(1));
                        candidates.add(item);
                    }
                    continue;
                }
                colors.add(itemColors.get(0));
                candidates.add(item);
            }
        }

        /**
         * Records the state for getPalettes, then: builtin takes the first palette, the editor
         * asks the engine, and other panels take index 0; an index of -1 or past the end gives
         * NONE.
         */
        @Override
        protected Palette getDefaultPalette(SkuState state) {
            logState("SkuUnit#FaceContourPattern", "[getDefaultPalette]", "");
            lastState = state;
            List<Palette> palettes = getAllPalettes();
            boolean builtin = isBuiltin();
            int index = 0;
            if (builtin) {
                return !CollectionUtils.isEmpty(palettes) ? palettes.get(0) : Palette.NONE;
            }
            if (getSkuPanel() instanceof SkuPanel.EditorSkuPanel) {
                index = recommendPaletteIndex(palettes, getSubTypes().contains(ItemSubType.HIGHLIGHT));
            }
            return !CollectionUtils.isEmpty(palettes) && index < palettes.size() && index > -1 ? palettes.get(index) : Palette.NONE;
        }

        /**
         * Like GeneralUnit.getPatterns, but the query is limited to this unit's positions and an
         * empty result is not logged as an error.
         */
        @Override
        public List<Pattern2> getPatterns() {
            SkuState state = getState();
            Palette source;
            if (isFetchByPalette()) {
                source = state.palette;
            } else {
                source = Palette.NONE;
            }
            Pattern2 current = state.pattern;
            logState("SkuUnit#FaceContourPattern", "[getPatterns]",
                    "fetchByPalette=" + isFetchByPalette() + ", palette={" + source + "}, owner={" + getSkuPanel() + "}");
            PatternQuery query = PatternQuery.create(getSkuPanel().getBeautyMode(), source, state.sku, getPatternPositions());
            List<String> patternIds = getPatternIds(query);
            addCurrentPattern(patternIds, current);
            logState("SkuUnit#FaceContourPattern", "[getPatterns]", "fromPalette=" + query.isFromPalette() + ", ids={" + patternIds + "}");
            List<Pattern2> patterns = new ArrayList<>();
            for (int i = 0; i < patternIds.size(); i++) {
                String patternId = patternIds.get(i);
                if (!isPatternFiltered(patternId, isBuiltin())) {
                    patterns.add(new Pattern2(query.isFromPalette() ? state.palette : Palette.NONE, state.sku, patternId, beautyMode));
                }
            }
            return patterns;
        }

        /**
         * Lists the SKU's palettes, or the builtin one- and two-colour ones, and expands each into
         * one palette per colour group.
         */
        @Override
        public List<Palette> getPalettes(int colorCount) {
            logState("SkuUnit#FaceContourPattern", "[getPalettes]",
                    "isBuiltin=" + isBuiltin() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount);
            SkuMetadata sku;
            // Without a SKU, the last state from getDefaultPalette supplies one.
            if (getSku() == SkuManager3.noSkuMetadata) {
                sku = lastState.sku;
            } else {
                sku = getSku();
            }
            List<String> paletteIds;
            if (!isBuiltin()) {
                paletteIds = PanelDataCenter.getSkuPaletteIds(sku.getSkuId());
            } else {
                paletteIds = PanelDataCenter.getBuiltinPaletteIds(beautyMode, 1);
                paletteIds.addAll(PanelDataCenter.getBuiltinPaletteIds(beautyMode, 2));
            }
            List<Palette> palettes = new ArrayList<>();
            for (String paletteId : paletteIds) {
                if (isPaletteFiltered(paletteId, isBuiltin())) {
                    continue;
                }
                List<String> colorGroups = PanelDataCenter.getColorGroups(paletteId, getPatternPositions()).getValue();
                if (!QuickLaunchPreferenceHelper.Consultation.isEnabled()) {
                    // Outside consultation, shorter groups come first: "0" before "0,1" before
                    // "0,1,2".
                    Collections.sort(colorGroups, (first, second) -> compareLength(first, second));
                }
                // A palette without colour groups adds nothing.
                if (!CollectionUtils.isEmpty(colorGroups)) {
                    for (String colorGroup : colorGroups) {
                        palettes.add(new Palette(Pattern2.NONE, sku, paletteId, colorGroup));
                    }
                }
            }
            return palettes;
        }

        private static int compareLength(String first, String second) {
            return Integer.compare(first.length(), second.length());
        }

        /**
         * A NONE palette gives NONE. Otherwise the patterns linked to the palette's indices and
         * positions are read; the current pattern stays if listed, else the first is taken, and an
         * empty result gives the default pattern.
         */
        @Override
        public Pattern2 getPatternByCurrentPalette(boolean withSet) {
            SkuState state = getState();
            if (state.palette == Palette.NONE) {
                return Pattern2.NONE;
            }
            List<String> patternIds = PanelDataCenter.queryPatternIds(state.palette.getId(),
                    state.palette.getColorIndices(), getPatternPositions(), null).getValue();
            logState("SkuUnit#FaceContourPattern", "[getPatternByPalette]", "IDs={" + patternIds + "}, withSet=" + withSet);
            Pattern2 result;
            if (patternIds.isEmpty()) {
                result = getDefaultPattern(state);
            } else {
                boolean keepCurrent = state.pattern != null && patternIds.contains(state.pattern.getId());
                result = new Pattern2(state.palette, state.sku, keepCurrent ? state.pattern.getId() : patternIds.get(0), beautyMode);
            }
            if (withSet) {
                setPattern(result);
            }
            return result;
        }

        /**
         * Same rule, applied to the given state instead of the current one.
         */
        @Override
        public Pattern2 getPatternByPalette(SkuState state, boolean withSet) {
            List<String> patternIds = PanelDataCenter.queryPatternIds(state.palette.getId(),
                    state.palette.getColorIndices(), getPatternPositions(), null).getValue();
            logState("SkuUnit#FaceContourPattern", "[getPatternByPalette]", "IDs={" + patternIds + "}, withSet=" + withSet);
            Pattern2 current = state.pattern;
            Pattern2 result;
            if (patternIds.isEmpty()) {
                result = getDefaultPattern(state);
            } else {
                boolean keepCurrent = current != null && patternIds.contains(current.getId());
                result = new Pattern2(state.palette, state.sku, keepCurrent ? current.getId() : patternIds.get(0), beautyMode);
            }
            if (withSet) {
                setPattern(result);
            }
            return result;
        }

        /**
         * No unit-mode flag here; the query's plain ids are used.
         */
        @Override
        List<String> getPatternIds(PatternQuery query) {
            return query.getIds();
        }

        /**
         * Fine tuning needs at least one SKU.
         */
        @Override
        protected boolean isFineTuneAvailable() {
            return !isSkuListEmpty();
        }

        /**
         * Both the unit's own position (highlight or contour, by subtype) and the combined
         * contour-plus-highlight position, so patterns covering both appear in either unit.
         */
        private List<Integer> getPatternPositions() {
            int position = (getSubTypes().contains(ItemSubType.HIGHLIGHT) ? TemplateConsts.PatternPosition.HIGHLIGHT
                    : TemplateConsts.PatternPosition.CONTOUR).getValue();
            int combined = TemplateConsts.PatternPosition.combine(TemplateConsts.PatternPosition.CONTOUR,
                    TemplateConsts.PatternPosition.HIGHLIGHT);
            return Arrays.asList(new Integer[]{position, combined});
        }

        /**
         * True at the first palette with two or more colours and, when it has indices, at least
         * two of them; a three-colour palette with indices "1" is skipped, while one without
         * indices counts.
         */
        private static boolean hasTwoColorPalette(Iterable<Palette> palettes) {
            for (Palette item : palettes) {
                if (!TextUtils.isEmpty(item.getColorIndices()) && item.getColorIndexList().size() < 2 || item.getColors().size() < 2) {
                    continue;
                }
                return true;
            }
            return false;
        }

        /**
         * Contour lists do not append the current pattern.
         */
        @Override
        void addCurrentPattern(List<String> patternIds, Pattern2 current) {
        }

        /**
         * Keeps the brand bar visible even with no SKUs, when the more-brands layout is used.
         */
        @Override
        protected boolean hasSkus(Collection<SkuMetadata> skus) {
            return true;
        }
    }

    /**
     * Hair dye lists colours only and may offer two-colour palettes.
     */
    private static class HairDyeUnit extends GeneralUnit {
        HairDyeUnit(Builder builder) {
            super(builder);
        }

        /**
         * Offered once the try-fine-tune flag is stored as true.
         */
        @Override
        protected boolean isFineTuneAvailable() {
            return PreferenceHelper.getBoolean("HAS_SHOW_TRY_FINE_TUNE", false);
        }

        /**
         * The builtin sku has two colors when builtin two-color palettes exist; any other sku when
         * one of its palettes has more than one color.
         */
        @Override
        public boolean isMultiColorSupported() {
            if (isBuiltin()) {
                return !PanelDataCenter.getBuiltinPaletteIds(beautyMode, 2).isEmpty();
            }
            for (String paletteId : PanelDataCenter.getSkuPaletteIdsBySubTypes(getSku().getSkuId(), subTypes)) {
                if (new Palette(getSku(), paletteId).getData().getColorCount() > 1) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The builtin SKU lists palettes of the given colour count; other SKUs list theirs by
         * subtype. The NONE id is put in front, and builtin multi-colour lists expand every entry
         * into its hair dye colour groups.
         */
        @Override
        public List<Palette> loadPalettes(int colorCount) {
            List<String> paletteIds;
            if (isBuiltin()) {
                paletteIds = PanelDataCenter.getBuiltinPaletteIds(beautyMode, colorCount);
            } else {
                paletteIds = PanelDataCenter.getSkuPaletteIdsBySubTypes(getSku().getSkuId(), subTypes);
            }
            String noneId = Palette.NONE.getId();
            boolean useColorGroups = false;
            // Put at index 0, so the no-colour entry is the first choice in single-palette lists.
            paletteIds.add(0, noneId);
            logState("SkuUnit#HairDye", "[getPalettes]",
                    "isBuiltin=" + isBuiltin() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount
                            + ", paletteIds.size()=" + paletteIds.size());
            if (isBuiltin() && colorCount > 1) {
                useColorGroups = true;
            }
            List<Palette> palettes = new ArrayList<>();
            for (String paletteId : paletteIds) {
                if (isPaletteFiltered(paletteId, isBuiltin())) {
                    continue;
                }
                if (useColorGroups) {
                    List<String> colorGroups = PanelDataCenter.getHairDyeColorGroups(paletteId).getValue();
                    if (!CollectionUtils.isEmpty(colorGroups)) {
                        for (String colorGroup : colorGroups) {
                            palettes.add(new Palette(Pattern2.NONE, getSku(), paletteId, colorGroup));
                        }
                    }
                    continue;
                }
                palettes.add(new Palette(Pattern2.NONE, getSku(), paletteId));
            }
            return palettes;
        }

        /**
         * Hair dye has no patterns.
         */
        @Override
        public List<Pattern2> getPatterns() {
            return Collections.emptyList();
        }
    }

    /**
     * Eye contacts: lens patterns lead and palettes follow them.
     */
    private static class EyeContactUnit extends PatternBasedUnit {
        EyeContactUnit(Builder builder) {
            super(builder);
        }

        /**
         * Non-builtin SKUs use the pattern link; the builtin SKU pairs the pattern with its mapped
         * palette id.
         */
        @Override
        public Palette getPaletteByCurrentPattern(boolean withSet) {
            if (!isBuiltin()) {
                return super.getPaletteByCurrentPattern(withSet);
            }
            SkuState state = getState();
            Palette result = new Palette(state.pattern, state.sku, PanelDataCenter.getPaletteIdForPattern(state.pattern.getId()));
            setPalette(result);
            return result;
        }

        /**
         * Unlike the base, any current palette with colours is added when missing, whatever
         * colorCount and fromPalette are.
         */
        @Override
        protected void addCurrentPalette(List<Palette> palettes, int colorCount) {
            Palette current = getPalette();
            if (current != Palette.NONE && current.getData().getColorCount() != 0) {
                if (indexOfPalette(palettes, current) == -1) {
                    palettes.add(current);
                }
            }
        }
    }

    /**
     * Wigs take their palette from the wig pattern.
     */
    private static class WigUnit extends PatternBasedUnit {
        WigUnit(Builder builder) {
            super(builder);
        }

        /**
         * A NONE pattern gives NONE; otherwise the palette the stylist maps to the wig pattern's
         * id.
         */
        @Override
        public Palette getPaletteByCurrentPattern(boolean withSet) {
            SkuState state = getState();
            Palette result;
            if (state.pattern.getId().equals(Pattern2.NONE.getId())) {
                result = Palette.NONE;
            } else {
                YMKPrimitiveData.Palette data = PanelDataCenter.getPalette(Stylist.getInstance().getWigPaletteId(state.pattern.getId()));
                result = new Palette(state.pattern, state.sku, data.getGuid());
            }
            logState("SkuUnit#Wig", "[getPaletteByPattern]",
                    "paletteId={" + result.getId() + "}, data={" + String.valueOf(result.getData()) + "}, palette={"
                            + result + "}, withSet=" + withSet);
            if (withSet) {
                setPalette(result);
            }
            return result;
        }
    }

    /**
     * Accessories are pattern-led and start without a palette.
     */
    private static class AccessoryUnit extends PatternBasedUnit {
        AccessoryUnit(Builder builder) {
            super(builder);
        }

        @Override
        protected Palette getDefaultPalette(SkuState state) {
            return Palette.NONE;
        }
    }

    /**
     * Units whose lists are driven by patterns: patterns are not read through the palette, and
     * palettes follow the pattern.
     */
    private static class PatternBasedUnit extends GeneralUnit {
        PatternBasedUnit(Builder builder) {
            super(builder);
        }

        /**
         * Non-builtin: the palettes linked to the current pattern, carrying that pattern; when
         * none are linked, the builtin one- and two-colour palettes without a pattern.
         */
        @Override
        public List<Palette> getAllPalettes() {
            if (isBuiltin()) {
                return super.getAllPalettes();
            }
            SkuState state = getState();
            List<Palette> palettes = new ArrayList<>();
            List<String> paletteIds = PatternPaletteTable.getPaletteIds(Globals.getAppContext(),
                    state.pattern.getData().getGuid(), null);
            boolean fromPattern = !paletteIds.isEmpty();
            if (paletteIds.isEmpty()) {
                paletteIds = PanelDataCenter.getBuiltinPaletteIds(beautyMode, 1);
                paletteIds.addAll(PanelDataCenter.getBuiltinPaletteIds(beautyMode, 2));
            }
            for (String paletteId : paletteIds) {
                if (isPaletteFiltered(paletteId, isBuiltin())) {
                    continue;
                }
                palettes.add(new Palette(fromPattern ? state.pattern : Pattern2.NONE, state.sku, paletteId));
            }
            checkNotEmpty(palettes);
            return palettes;
        }

        /**
         * The builtin SKU keeps a chosen palette, else takes the palette mapped to the current
         * pattern.
         */
        @Override
        protected Palette getDefaultPalette(SkuState state) {
            if (!isBuiltin()) {
                return super.getDefaultPalette(state);
            }
            return state.palette != Palette.NONE ? state.palette
                    : new Palette(state.sku, PanelDataCenter.getPaletteIdForPattern(state.pattern.getId()));
        }

        /**
         * getPatterns then queries with Palette.NONE.
         */
        @Override
        public boolean isFetchByPalette() {
            return false;
        }

        /** Not read by palette, a SKU lists its own patterns (its lenses); the built-in one, or a SKU with none, the mode's. */
        @Override
        List<String> getPatternIds(PatternQuery query) {
            final List<String> ids = new ArrayList<>();
            for (String id : isBuiltin() || !hasSku() ? Collections.<String>emptyList() : PanelDataCenter.getSkuItems(getSku().getGuid())) {
                if (PanelDataCenter.isPatternAvailable(id)) {
                    ids.add(id);
                }
            }
            return ids.isEmpty() ? super.getPatternIds(query) : ids;
        }
    }

    /**
     * Eye shadow palettes are expanded into colour groups and paired with patterns by those
     * groups.
     */
    private static class EyeShadowUnit extends MultiLayerUnit {
        /**
         * Order in which builtin palettes are listed by colour count: three, four, five, two, then
         * one.
         */
        private static final ImmutableIntArray COLOR_COUNTS = ImmutableIntArray.of(3, 4, 5, 2, 1);

        EyeShadowUnit(Builder builder) {
            super(builder);
        }

        /**
         * Builtin: palettes of every colour count in COLOR_COUNTS order, plus the current palette
         * when it is missing from them and not hidden.
         */
        @Override
        public List<Palette> getAllPalettes() {
            logState("SkuUnit#EyeShadow", "[getPalettes]", "isBuiltin=" + isBuiltin());
            if (!isBuiltin()) {
                return super.getAllPalettes();
            }
            List<Palette> palettes = new ArrayList<>();
            for (int i = 0; i < COLOR_COUNTS.length(); i++) {
                palettes.addAll(getBuiltinPalettes(getSku(), COLOR_COUNTS.get(i)));
            }
            Palette current = getPalette();
            if (current != Palette.NONE
                    && !SkuManager3.getStatus().isPaletteHidden(getSku().getSkuType(), current.getId())) {
                if (fromPalette && indexOfPalette(palettes, current) == -1) {
                    palettes.add(current);
                }
                return palettes;
            }
            return palettes;
        }

        /**
         * Always lists for the current SKU.
         */
        @Override
        public List<Palette> getPalettes(int colorCount) {
            return getSkuPalettes(getSku(), colorCount);
        }

        /**
         * A non-builtin SKU lists its palettes by the base rules and expands each into its colour
         * groups, shortest first outside consultation. The builtin SKU lists palettes of the count
         * and adds the current one unless it is user-made.
         */
        @Override
        public List<Palette> getSkuPalettes(SkuMetadata sku, int colorCount) {
            logState("SkuUnit#EyeShadow", "[getPalettes(sku, int)]", "isBuiltin=" + isBuiltin() + ", colorCount=" + colorCount);
            if (!SkuManager3.isPerfectSku(sku)) {
                List<Palette> palettes = new ArrayList<>();
                for (Palette item : super.getPalettes(colorCount)) {
                    List<String> colorGroups = PanelDataCenter.getColorGroups(item.getId(), null).getValue();
                    if (!QuickLaunchPreferenceHelper.Consultation.isEnabled()) {
                        Collections.sort(colorGroups, (first, second) -> compareLength(first, second));
                    }
                    if (!CollectionUtils.isEmpty(colorGroups)) {
                        for (String colorGroup : colorGroups) {
                            palettes.add(new Palette(Pattern2.NONE, sku, item.getId(), colorGroup));
                        }
                    }
                }
                return palettes;
            }
            ArrayList<Palette> palettes = new ArrayList<>(getBuiltinPalettes(SkuManager3.perfectMetadata, colorCount));
            if (getPalette().getData().getSourceType() != YMKPrimitiveData.SourceType.CUSTOM) {
                addCurrentPalette(palettes, colorCount);
            }
            return palettes;
        }

        private static int compareLength(String first, String second) {
            return Integer.compare(first.length(), second.length());
        }

        /**
         * User-made eye shadow palettes from five colours down to one, plus the current user
         * palette when missing.
         */
        @Override
        public List<Palette> getUserPalettes() {
            logState("SkuUnit#EyeShadow", "[getUserPalettes]", "");
            Collection<String> paletteIds = new ArrayList<>();
            for (int count = 5; count > 0; count--) {
                paletteIds.addAll(PanelDataCenter.getPaletteIdsByColorCount(BeautyMode.EYE_SHADOW,
                        YMKPrimitiveData.SourceType.CUSTOM, count));
            }
            ArrayList<Palette> palettes = new ArrayList<>(toPalettes(SkuManager3.perfectMetadata, paletteIds, false));
            addCurrentUserPalette(palettes);
            return palettes;
        }

        private void addCurrentUserPalette(List<Palette> palettes) {
            Palette current = getPalette();
            if (current != Palette.NONE && current.getData().getSourceType() == YMKPrimitiveData.SourceType.CUSTOM) {
                if (indexOfPalette(palettes, current) == -1) {
                    palettes.add(current);
                }
            }
        }

        /**
         * The builtin SKU uses the default eye shadow palette id, others the base default; the
         * first colour group, if any, narrows it to a sub-palette.
         */
        @Override
        protected Palette getDefaultPalette(SkuState state) {
            logState("SkuUnit#EyeShadow", "[getDefaultPalette]", "");
            Palette base;
            if (isBuiltin()) {
                base = new Palette(state.sku, PanelDataCenter.getDefaultEyeShadowPaletteId());
            } else {
                base = super.getDefaultPalette(state);
            }
            List<String> colorGroups = PanelDataCenter.getColorGroups(base.getId(), null).getValue();
            return !CollectionUtils.isEmpty(colorGroups)
                    ? new Palette(base.getPattern(), base.getSku(), base.getId(), colorGroups.get(0)) : base;
        }

        /**
         * With check set, an empty result is logged as an error.
         */
        private static List<Palette> toPalettes(SkuMetadata sku, Iterable<String> paletteIds, boolean check) {
            List<Palette> palettes = new ArrayList<>();
            for (String paletteId : paletteIds) {
                palettes.add(new Palette(sku, paletteId));
            }
            if (check) {
                checkNotEmpty(palettes);
            }
            return palettes;
        }

        private static List<Palette> getBuiltinPalettes(SkuMetadata sku, int colorCount) {
            return toPalettes(sku, getPaletteIdsForColorCount(colorCount), true);
        }

        /**
         * Downloaded palettes first, then defaults; entitled users also get collection and premium
         * palettes.
         */
        private static List<String> getPaletteIdsForColorCount(int colorCount) {
            List<String> paletteIds = new ArrayList<>();
            for (YMKPrimitiveData.SourceType type : IAPInfo.getInstance().isEntitled()
                    ? Arrays.asList(new YMKPrimitiveData.SourceType[]{YMKPrimitiveData.SourceType.DOWNLOAD,
                    YMKPrimitiveData.SourceType.DEFAULT, YMKPrimitiveData.SourceType.MAKEUP_COLLECTION,
                    YMKPrimitiveData.SourceType.MAKEUP_PREMIUM})
                    : Arrays.asList(new YMKPrimitiveData.SourceType[]{YMKPrimitiveData.SourceType.DOWNLOAD,
                    YMKPrimitiveData.SourceType.DEFAULT})) {
                paletteIds.addAll(PanelDataCenter.getPaletteIdsByColorCount(BeautyMode.EYE_SHADOW, type, colorCount));
            }
            return paletteIds;
        }

        /**
         * Like the base lookup but through PanelDataCenter with the palette's indices, so a
         * sub-palette finds its own patterns.
         */
        @Override
        public Pattern2 getPatternByCurrentPalette(boolean withSet) {
            SkuState state = getState();
            if (state.palette == Palette.NONE) {
                return Pattern2.NONE;
            }
            List<String> patternIds = PanelDataCenter.queryPatternIds(state.palette.getId(),
                    state.palette.getColorIndices(), Collections.emptyList(), null).getValue();
            logState("SkuUnit#EyeShadow", "[getPatternByPalette]", "IDs={" + patternIds + "}, withSet=" + withSet);
            Pattern2 result;
            if (patternIds.isEmpty()) {
                result = getDefaultPattern(state);
            } else {
                boolean keepCurrent = state.pattern != null && patternIds.contains(state.pattern.getId());
                result = new Pattern2(state.palette, state.sku, keepCurrent ? state.pattern.getId() : patternIds.get(0), beautyMode);
            }
            if (withSet) {
                setPattern(result);
            }
            return result;
        }

        /**
         * Same rule, applied to the given state instead of the current one.
         */
        @Override
        public Pattern2 getPatternByPalette(SkuState state, boolean withSet) {
            List<String> patternIds = PanelDataCenter.queryPatternIds(state.palette.getId(),
                    state.palette.getColorIndices(), Collections.emptyList(), null).getValue();
            logState("SkuUnit#EyeShadow", "[getPatternByPalette]", "IDs={" + patternIds + "}, withSet=" + withSet);
            Pattern2 current = state.pattern;
            Pattern2 result;
            if (patternIds.isEmpty()) {
                result = getDefaultPattern(state);
            } else {
                boolean keepCurrent = current != null && patternIds.contains(current.getId());
                result = new Pattern2(state.palette, state.sku, keepCurrent ? current.getId() : patternIds.get(0), beautyMode);
            }
            if (withSet) {
                setPattern(result);
            }
            return result;
        }

        /**
         * Non-builtin eye shadow thumbnails are the SKU's icon.
         */
        @Override
        protected String getThumbnailUrl(SkuMetadata sku) {
            if (SkuManager3.isPerfectSku(sku)) {
                return super.getThumbnailUrl(sku);
            }
            return SkuManager3.getInstance().getIconUrl(sku.getSkuId(), isWhiteListed(sku.getSkuId()));
        }

        @Override
        protected String getCurrentThumbnailUrl() {
            return getCurrentIconUrl();
        }

        @Override
        protected String getCurrentLargeImageUrl() {
            return getCurrentBrandImageUrl();
        }

        @Override
        protected boolean isFineTuneAvailable() {
            return !isSkuListEmpty();
        }

        /**
         * Left empty, so the panel keeps its selection.
         */
        @Override
        protected void resetSkuPanel() {
        }

        /**
         * Keeps the brand bar visible even with no SKUs.
         */
        @Override
        protected boolean hasSkus(Collection<SkuMetadata> skus) {
            return true;
        }
    }

    /**
     * Lipsticks add multi-colour and styled builtin palettes.
     */
    private static class LipstickUnit extends GeneralUnit {
        LipstickUnit(Builder builder) {
            super(builder);
        }

        /**
         * Non-builtin: the SKU's palettes. Builtin: one-colour palettes for a count of 1, else the
         * multi-colour lipstick palettes. No style filter applies.
         */
        @Override
        public List<Palette> getPalettes(int colorCount) {
            logState("SkuUnit#Lipstick", "[getPalettes]",
                    "isBuiltin=" + isBuiltin() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount);
            return buildPalettes(!isBuiltin() ? PanelDataCenter.getSkuPaletteIds(getSku().getSkuId())
                            : colorCount == 1 ? PanelDataCenter.getBuiltinPaletteIds(beautyMode, colorCount)
                            : PanelDataCenter.getMultiColorLipstickPaletteIds(), colorCount,
                    YMKPrimitiveData.LipstickStyle.Style.NONE);
        }

        /**
         * A style narrows only builtin two-colour lists; other cases fall back to getPalettes.
         */
        @Override
        public List<Palette> getPalettesWithStyle(int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            logState("SkuUnit#Lipstick", "[getPalettes] with style",
                    "isBuiltin=" + isBuiltin() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount
                            + ", style=" + style.getName());
            if (isBuiltin() && colorCount == 2) {
                return buildPalettes(PanelDataCenter.getLipstickPaletteIds(style), colorCount, style);
            }
            return getPalettes(colorCount);
        }

        /**
         * White-list-filtered palettes plus, when the style allows, the current palette; an empty
         * result is logged.
         */
        private List<Palette> buildPalettes(List<String> paletteIds, int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            List<Palette> palettes = new ArrayList<>();
            for (String paletteId : paletteIds) {
                if (isPaletteFiltered(paletteId, isBuiltin())) {
                    continue;
                }
                palettes.add(new Palette(Pattern2.NONE, getSku(), paletteId));
            }
            if (shouldAddCurrent(colorCount, style)) {
                addCurrentPalette(palettes, colorCount);
            }
            checkNotEmpty(palettes);
            return palettes;
        }

        /**
         * With a style and two or more colours, the current palette is added only if its own style
         * matches; in every other case it may be added.
         */
        private boolean shouldAddCurrent(int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            if (colorCount >= 2 && style != YMKPrimitiveData.LipstickStyle.Style.NONE) {
                YMKPrimitiveData.LipstickStyle currentStyle = PanelDataCenter.getLipstickStyle(getPalette().getId());
                return currentStyle != null && currentStyle.getStyle() == style;
            }
            return true;
        }

        /**
         * The default lipstick pattern is the default-source pattern at the position of the GLOSS
         * type's ordinal.
         */
        @Override
        protected String getDefaultPatternId() {
            List<String> patternIds = PanelDataCenter.getPatternIdsBySource(BeautyMode.LIP_STICK, YMKPrimitiveData.SourceType.DEFAULT);
            return !patternIds.isEmpty() ? patternIds.get(YMKPrimitiveData.LipstickType.GLOSS.ordinal()) : Pattern2.NONE.getId();
        }

        /**
         * Builtin: the palette's colour count, at least 1; SKU palettes report 1.
         */
        @Override
        public int getColorCount() {
            YMKPrimitiveData.Palette data = getPalette().getData();
            boolean builtin = isBuiltin();
            if (builtin) {
                return data.getColorCount() > 1 ? data.getColorCount() : 1;
            }
            return 1;
        }

        /**
         * The builtin SKU ignores the palette link and uses the default pattern.
         */
        @Override
        public Pattern2 getPatternByPalette(SkuState state, boolean withSet) {
            if (state.isBuiltin()) {
                Pattern2 result = getDefaultPattern(state);
                if (withSet) {
                    setPattern(result);
                }
                return result;
            }
            return super.getPatternByPalette(state, withSet);
        }
    }

    /**
     * Units whose SKUs carry separate palette and pattern images.
     */
    private static class MultiLayerUnit extends GeneralUnit {
        MultiLayerUnit(Builder builder) {
            super(builder);
        }

        /**
         * Prefers the SKU's palette icon, then its pattern icon.
         */
        @Override
        protected String getIconUrl(SkuMetadata sku) {
            if (SkuManager3.isPerfectSku(sku)) {
                return super.getIconUrl(sku);
            }
            String iconUrl = SkuManager3.getInstance().getPaletteIconUrl(sku.getSkuId(), isWhiteListed(sku.getSkuId()));
            return TextUtils.isEmpty(iconUrl)
                    ? SkuManager3.getInstance().getPatternIconUrl(sku.getSkuId(), isWhiteListed(sku.getSkuId())) : iconUrl;
        }

        /**
         * Non-builtin SKUs without a brand image show none unless the unit lists non-deleted SKUs.
         */
        @Override
        protected String getBrandImageUrl(SkuMetadata sku) {
            return !SkuManager3.isPerfectSku(sku) && !showNonDeleted && !hasBrandImage(sku) ? ""
                    : SkuManager3.getInstance().getBrandImageUrl(sku.getSkuId(), isWhiteListed(sku.getSkuId()));
        }
    }

    /**
     * Base implementation: palettes by colour count and patterns linked to them.
     */
    private static class GeneralUnit extends SkuUnit2 {
        GeneralUnit(Builder builder) {
            super(builder);
        }

        /**
         * Intensity is the value stored for the pattern-palette pair; if none (-1), the palette's
         * first colour intensity; if that is also -1 or the SKU is builtin, the defaults' first
         * intensity. For a SKU with nothing stored and a first colour of 60 the result is 60; on
         * the builtin SKU it is the default.
         */
        @Override
        public Filter getFilter(Filter defaults) {
            SkuState state = getState();
            List<Integer> intensities = PanelDataCenter.getIntensities(state.pattern.getId(), state.palette.getId());
            int intensity;
            if (!intensities.isEmpty()) {
                intensity = intensities.get(0);
            } else {
                intensity = -1;
            }
            if (intensity == -1) {
                List<YMKPrimitiveData.ColorEntry> colors = PanelDataCenter.getColors(state.palette.getData());
                if (!CollectionUtils.isEmpty(colors)) {
                    intensity = colors.get(0).getIntensity();
                } else {
                    intensity = -1;
                }
                if (intensity == -1 || isBuiltin()) {
                    intensity = defaults.getFirstIntensity();
                }
            }
            int skin = PanelDataCenter.getSkinIndex(state.pattern.getId(), state.palette.getId());
            int skinIndex = skin == -1 ? defaults.getSkinIndex() : skin;
            int shadow = PanelDataCenter.getShadowIndex(state.pattern.getId(), state.palette.getId());
            int shadowIndex = shadow == -1 ? defaults.getShadowIndex() : shadow;
            // Only the intensity and the two indices are set; every other filter field stays -1.
            return new Filter.FilterBuilder().setIntensity(intensity).setSkinIndex(skinIndex).setShadowIndex(shadowIndex).build();
        }

        private Pattern2 readPattern() {
            return pattern;
        }

        /**
         * Reads under the read lock; a thread holding the write lock may read too.
         */
        @Override
        public Pattern2 getPattern() {
            return callLocked(readLock, this::readPattern);
        }

        private Palette readPalette() {
            return palette;
        }

        @Override
        public Palette getPalette() {
            return callLocked(readLock, this::readPalette);
        }

        @Override
        public Pattern2 getPatternByCurrentPalette(boolean withSet) {
            return getPatternByPalette(getState(), withSet);
        }

        /**
         * Unit mode accepts textures for ALL and THREE_D; otherwise no mode list is passed. The
         * current pattern stays if it is among the palette's patterns, else the first is taken;
         * none gives the default pattern.
         */
        @Override
        public Pattern2 getPatternByPalette(SkuState state, boolean withSet) {
            ImmutableList<YMKPrimitiveData.TextureSupportedMode> modes = isUnitMode
                    ? ImmutableList.of(YMKPrimitiveData.TextureSupportedMode.ALL, YMKPrimitiveData.TextureSupportedMode.THREE_D)
                    : null;
            List<String> patternIds = PatternPaletteTable.queryPatternIds(Globals.getAppContext(), state.palette.getId(), "",
                    null, Collections.emptyList(), modes);
            logState("SkuUnit#General", "[getPatternByPalette]", "IDs={" + patternIds + "}, withSet=" + withSet);
            Pattern2 current = state.pattern;
            Pattern2 result;
            if (patternIds.isEmpty()) {
                result = getDefaultPattern(state);
            } else {
                boolean keepCurrent = current != null && patternIds.contains(current.getId());
                result = new Pattern2(state.palette, state.sku, keepCurrent ? current.getId() : patternIds.get(0), beautyMode);
            }
            if (withSet) {
                setPattern(result);
            }
            return result;
        }

        @Override
        public Palette getPaletteByCurrentPattern(boolean withSet) {
            return getPaletteByPattern(getState(), withSet);
        }

        /**
         * Palettes linked to the pattern's guid: the current one stays if listed, else the first
         * is taken; none gives the default palette.
         */
        @Override
        public Palette getPaletteByPattern(SkuState state, boolean withSet) {
            List<String> paletteIds = PatternPaletteTable.getPaletteIds(Globals.getAppContext(),
                    state.pattern.getData().getGuid(), null);
            logState("SkuUnit#General", "[getPaletteByPattern]", "IDs={" + paletteIds + "}, withSet=" + withSet);
            Palette result;
            if (paletteIds.isEmpty()) {
                result = getDefaultPalette(state);
            } else {
                boolean keepCurrent = state.palette != null && paletteIds.contains(state.palette.getId());
                result = new Palette(state.pattern, state.sku, keepCurrent ? state.palette.getId() : paletteIds.get(0));
            }
            if (withSet) {
                setPalette(result);
            }
            return result;
        }

        /**
         * Queries through the palette when the unit fetches by palette, adds the current pattern,
         * drops white-list-filtered ids, and pairs each pattern with the palette only when the
         * query was palette-based.
         */
        @Override
        public List<Pattern2> getPatterns() {
            SkuState state = getState();
            Palette source;
            if (isFetchByPalette()) {
                source = state.palette;
            } else {
                source = Palette.NONE;
            }
            Pattern2 current = state.pattern;
            logState("SkuUnit#General", "[getPatterns]",
                    "fetchByPalette=" + isFetchByPalette() + ", palette={" + source + "}, owner={" + getSkuPanel() + "}");
            PatternQuery query = PatternQuery.create(getSkuPanel().getBeautyMode(), source, state.sku, Collections.emptyList());
            List<String> patternIds = getPatternIds(query);
            addCurrentPattern(patternIds, current);
            logState("SkuUnit#General", "[getPatterns]", "fromPalette=" + query.isFromPalette() + ", ids={" + patternIds + "}");
            List<Pattern2> patterns = new ArrayList<>();
            for (int i = 0; i < patternIds.size(); i++) {
                String patternId = patternIds.get(i);
                if (!isPatternFiltered(patternId, isBuiltin())) {
                    patterns.add(new Pattern2(query.isFromPalette() ? state.palette : Palette.NONE, state.sku, patternId, beautyMode));
                }
            }
            checkNotEmpty(patterns);
            return patterns;
        }

        List<String> getPatternIds(PatternQuery query) {
            return query.getIds(isUnitMode);
        }

        /**
         * Appended at the end, so the current pattern shows after the listed ones.
         */
        void addCurrentPattern(List<String> patternIds, Pattern2 current) {
            if (fromPalette && !patternIds.contains(current.getId()) && PanelDataCenter.isPatternAvailable(current.getId())) {
                patternIds.add(current.getId());
            }
        }

        /**
         * One-colour palettes for the generic units.
         */
        @Override
        public List<Palette> getAllPalettes() {
            return getPalettes(1);
        }

        /**
         * Palette ids from the SKU by subtype, or the builtin ones for the count, without the
         * current palette.
         */
        public List<Palette> loadPalettes(int colorCount) {
            SkuMetadata sku = getSku();
            List<String> paletteIds;
            if (!isBuiltin()) {
                paletteIds = PanelDataCenter.getSkuPaletteIdsBySubTypes(sku.getSkuId(), subTypes);
            } else {
                paletteIds = PanelDataCenter.getBuiltinPaletteIds(beautyMode, colorCount);
            }
            logState("SkuUnit#General", "[getPalettes]",
                    "isBuiltin=" + isBuiltin() + ", mSubTypes={" + subTypes + "}, colorCount=" + colorCount
                            + ", paletteIds.size()=" + paletteIds.size());
            List<Palette> palettes = new ArrayList<>();
            for (String paletteId : paletteIds) {
                if (isPaletteFiltered(paletteId, isBuiltin())) {
                    continue;
                }
                palettes.add(new Palette(Pattern2.NONE, sku, paletteId));
            }
            return palettes;
        }

        /**
         * Adds the current palette and logs an empty result.
         */
        @Override
        public List<Palette> getPalettes(int colorCount) {
            List<Palette> palettes = loadPalettes(colorCount);
            addCurrentPalette(palettes, colorCount);
            checkNotEmpty(palettes);
            return palettes;
        }

        /**
         * Overridden by EyeShadowUnit; other units throw.
         */
        @Override
        public List<Palette> getSkuPalettes(SkuMetadata sku, int colorCount) {
            throw new UnsupportedOperationException();
        }

        /**
         * Overridden by LipstickUnit; other units throw.
         */
        @Override
        public List<Palette> getPalettesWithStyle(int colorCount, YMKPrimitiveData.LipstickStyle.Style style) {
            throw new UnsupportedOperationException();
        }

        /**
         * Overridden by EyeShadowUnit; other units throw.
         */
        @Override
        public List<Palette> getUserPalettes() {
            throw new UnsupportedOperationException();
        }

        /**
         * Overridden by LipstickUnit; other units throw.
         */
        @Override
        public int getColorCount() {
            throw new UnsupportedOperationException();
        }

        /**
         * PatternBasedUnit returns false.
         */
        public boolean isFetchByPalette() {
            return true;
        }
    }

    /**
     * Immutable snapshot of SKU, pattern and palette, passed between the loaders and read by the
     * default lookups.
     */
    private static class SkuState {
        final SkuMetadata sku;
        final Pattern2 pattern;
        final Palette palette;

        SkuState(SkuMetadata sku, Pattern2 pattern, Palette palette) {
            this.sku = sku;
            this.pattern = pattern;
            this.palette = palette;
        }

        final boolean isBuiltin() {
            return SkuManager3.isPerfectSku(sku);
        }
    }

    /**
     * A palette of a SKU, optionally tied to the pattern it was found through and to a colour
     * group given as an indices string; its data loads lazily.
     */
    public static final class Palette extends SkuItem<YMKPrimitiveData.Palette> implements SkuInfo.PaletteInfo {
        /**
         * The builtin SKU with the NONE palette guid; the unit compares against it by identity.
         */
        public static final Palette NONE = new Palette(SkuManager3.perfectMetadata, YMKPrimitiveData.Palette.NONE.getGuid());
        /**
         * Set by lipstick lists; a non-empty value changes the product id used for availability
         * and shopping.
         */
        private String lipstickWrapperType = "";
        private final Pattern2 pattern;
        /** Comma separated color indices paired with this palette */
        private String colorIndices;

        @Override
        YMKPrimitiveData.Palette loadData() {
            return fetchPaletteData();
        }

        /**
         * Indices stay null here and read back as an empty string.
         */
        public Palette(Pattern2 pattern, SkuMetadata sku, String id) {
            super(sku, id);
            this.pattern = pattern;
        }

        public Palette(Pattern2 pattern, SkuMetadata sku, String id, String colorIndices) {
            super(sku, id);
            this.pattern = pattern;
            this.colorIndices = colorIndices;
        }

        public Palette(SkuMetadata sku, String id) {
            this(Pattern2.NONE, sku, id);
        }

        /** The product's colour number of this palette, or "" when the palette is unknown. */
        /** The palette's guid (its id). */
        public String getPaletteGuid() {
            return getId();
        }

        /** The guid of the SKU item (shade) this palette belongs to. */
        public String getSkuItemGuid() {
            return getItemGuid();
        }

        /**
         * Reads the palette-info row for this id from the readable database on the calling thread.
         */
        public String getColorNumber() {
            face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao.PaletteInfo info =
                    face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao.get(
                            face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor.getReadableDatabase3(), getId());
            return info == null ? "" : info.colorNumber;
        }

        public String getColorIndices() {
            return TextUtils.isEmpty(colorIndices) ? "" : colorIndices;
        }

        /**
         * Volatile for visibility across threads; null is stored as an empty string.
         */
        private volatile String colorKey = "";

        /** The texture colour key the list shows this palette with (holographic lipsticks). */
        public void setColorKey(String colorKey) {
            this.colorKey = colorKey == null ? "" : colorKey;
        }

        public String getColorKey() {
            return colorKey;
        }

        public String getSubGuid() {
            return getData().getSubGuid();
        }

        public boolean hasSubPalette() {
            return getData().hasSubPalette();
        }

        public boolean hasOverlay() {
            return getData().hasOverlay();
        }

        public boolean hasPattern() {
            return getData().hasPattern();
        }

        public YMKPrimitiveData.ColorSetData getColorSetData() {
            return getData().getColorSetData();
        }

        public List<YMKPrimitiveData.ColorEntry> getColorEntries() {
            return getData().getColorEntries();
        }

        /**
         * The indexes, in the full palette, of the colours a sub palette picks: the colour group
         * this palette was made with, else the palette data's own; empty for a whole palette.
         */
        public List<Integer> getSubPaletteIndices() {
            List<Integer> paired = getColorIndexList();
            return paired.isEmpty() ? getData().getColorIndexes() : paired;
        }

        /** The same indexes as getColorIndexList, under the name the consultation panels use. */
        public List<Integer> getColorIndexes() {
            return getColorIndexList();
        }

        /**
         * Parses the indices string: "0, 2" gives [0, 2] and empty tokens are skipped, so "1,,3"
         * gives [1, 3]; a non-numeric token throws NumberFormatException.
         */
        public List<Integer> getColorIndexList() {
            List<Integer> out = new ArrayList<>();
            if (!TextUtils.isEmpty(colorIndices)) {
                for (String token : colorIndices.split(",")) {
                    if (!TextUtils.isEmpty(token)) {
                        out.add(Integer.parseInt(token.trim()));
                    }
                }
            }
            return out;
        }

        /**
         * Lipsticks with a wrapper type and foundations have their own product ids; any other
         * palette uses its id.
         */
        @Override
        public boolean isProductAvailable() {
            if (!TextUtils.isEmpty(lipstickWrapperType) && getData().getBeautyMode() == BeautyMode.LIP_STICK) {
                return PerfectColorProductHelper.getInstance().getProducts().contains(getLipstickProductId());
            }
            if (getData().getBeautyMode() == BeautyMode.SKIN_TONER) {
                return PerfectColorProductHelper.getInstance().getProducts().contains(getFoundationProductId());
            }
            return PerfectColorProductHelper.getInstance().getProducts().contains(getId());
        }

        /**
         * True when the palette was found through a pattern; getItem then asks for the paired
         * item.
         */
        @Override
        public boolean hasPairedItem() {
            return pattern != Pattern2.NONE;
        }

        public Pattern2 getPattern() {
            return pattern;
        }

        YMKPrimitiveData.Palette fetchPaletteData() {
            return PanelDataCenter.getPalette(getId());
        }

        private List<YMKPrimitiveData.MakeupColor> loadColors() {
            return getColors();
        }

        /**
         * Deferred: getColors runs on whichever scheduler subscribes.
         */
        public io.reactivex.Observable<List<YMKPrimitiveData.MakeupColor>> getColorsAsync() {
            return io.reactivex.Observable.fromCallable(this::loadColors);
        }

        @Deprecated
        public List<YMKPrimitiveData.MakeupColor> getColors() {
            // For non-builtin palettes the SKU's hex list takes precedence; otherwise the stored
            // entries are wrapped. "FF0000,00FF00" gives two colours parsed as "#FF0000" and
            // "#00FF00".
            List<YMKPrimitiveData.MakeupColor> paletteColors = PanelDataCenter.getColors(getData());
            String hexColors;
            List<YMKPrimitiveData.MakeupColor> colors;
            if (!isBuiltin() && !TextUtils.isEmpty(hexColors = SkuManager3.getInstance()
                    .getColorHex(getSkuId(), getId(), isWhiteListed(getSkuId())))) {
                // Colors defined by the sku take precedence
                colors = new ArrayList<>();
                for (String token : hexColors.split(",")) {
                    colors.add(new YMKPrimitiveData.MakeupColor(Color.parseColor("#" + token)));
                }
                if (colors.isEmpty()) {
                    Log.debug("SkuUnit", "[getSkuColors] colors is empty", new Throwable());
                }
            } else {
                // The palette's stored colors are plain color entries; they are returned as makeup colors.
                colors = new ArrayList<>();
                for (YMKPrimitiveData.ColorEntry color : (List<? extends YMKPrimitiveData.ColorEntry>) paletteColors) {
                    colors.add(new YMKPrimitiveData.MakeupColor(color));
                }
            }
            Log.debug("SkuUnit", "[getSkuColors] PaletteID=" + getId() + ", isBuiltin=" + isBuiltin()
                    + ", colorCount=" + paletteColors.size());
            return colors;
        }

        /**
         * Id "p1" with wrapper "w" gives "p1_w".
         */
        private String getLipstickProductId() {
            return getId() + "_" + lipstickWrapperType;
        }

        /**
         * The low 24 bits of the first colour as six lowercase hex digits after the fixed prefix:
         * colour 0xFFAA3311 ends in "aa3311".
         */
        private String getFoundationProductId() {
            YMKPrimitiveData.ColorEntry color = PanelDataCenter.getColors(getData()).get(0);
            return "perfect_" + String.format("%06X", color.getColor() & 0xFFFFFF).toLowerCase();
        }

        @Override
        public String toString() {
            return "PaletteHolder [" + super.toString() + "]";
        }

        /**
         * Builtin palettes link to the product URL prefix plus their product id when available and
         * the prefix is set, else an empty URI; SKU palettes use their item's shopping URI.
         */
        @Override
        public URI getShoppingUri() {
            if (isBuiltin()) {
                final String prefix = NetworkConfig.getProductUrlPrefix();
                if (isProductAvailable() && !TextUtils.isEmpty(prefix)) {
                    if (!TextUtils.isEmpty(lipstickWrapperType) && getData().getBeautyMode() == BeautyMode.LIP_STICK) {
                        return URI.create(prefix + getLipstickProductId());
                    }
                    if (getData().getBeautyMode() == BeautyMode.SKIN_TONER) {
                        return URI.create(prefix + getFoundationProductId());
                    }
                    return URI.create(prefix + getId());
                }
                return EMPTY_URI;
            }

            final SkuMetadata.ItemInfo detail = getItem();
            return detail != null ? detail.getShoppingUri() : EMPTY_URI;
        }

        public void setLipstickWrapperType(String lipstickWrapperType) {
            this.lipstickWrapperType = lipstickWrapperType;
        }

        public String getLipstickWrapperType() {
            return lipstickWrapperType;
        }

        /** A palette the user made (custom source). */
        public boolean isCustom() {
            return getData().getSourceType() == YMKPrimitiveData.SourceType.CUSTOM;
        }

        /** A palette fetched from the store (download source). */
        public boolean isDownloaded() {
            return getData().getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD;
        }

        /** A palette from a premium collection. */
        public boolean isPremium() {
            return getData().getSourceType() == YMKPrimitiveData.SourceType.MAKEUP_PREMIUM;
        }
    }

    /**
     * A pattern of a SKU, optionally tied to the palette it was found through; the beauty mode
     * lets its data fall back to the bundled catalogue.
     */
    public static final class Pattern2 extends SkuItem<YMKPrimitiveData.Pattern> implements SkuInfo.PatternInfo {
        /**
         * NONE and PLACEHOLDER use the builtin SKU and are compared by identity.
         */
        public static final Pattern2 NONE = new Pattern2(SkuManager3.perfectMetadata, YMKPrimitiveData.Pattern.NONE.getGuid());
        public static final Pattern2 PLACEHOLDER = new Pattern2(SkuManager3.perfectMetadata, YMKPrimitiveData.Pattern.PLACEHOLDER.getGuid());
        private final Palette palette;
        private final BeautyMode beautyMode;

        @Override
        YMKPrimitiveData.Pattern loadData() {
            return fetchPatternData();
        }

        /**
         * Mode UNDEFINED is still non-null, so the catalogue fallback is tried.
         */
        public Pattern2(SkuMetadata sku, String id) {
            this(Palette.NONE, sku, id, BeautyMode.UNDEFINED);
        }

        public Pattern2(SkuMetadata sku, String id, BeautyMode beautyMode) {
            this(Palette.NONE, sku, id, beautyMode);
        }

        public Pattern2(Palette palette, SkuMetadata sku, String id, BeautyMode beautyMode) {
            super(sku, id);
            this.palette = palette;
            this.beautyMode = beautyMode;
        }

        /**
         * Store data first, then a catalogue item when a mode is set; a miss on both gives the
         * NONE pattern data, so the result is never null.
         */
        YMKPrimitiveData.Pattern fetchPatternData() {
            YMKPrimitiveData.Pattern data = PanelDataCenter.getPattern(getId());
            if (data == null && beautyMode != null) {
                data = createBuiltinPattern();
            }
            return data == null ? YMKPrimitiveData.Pattern.NONE : data;
        }

        /** Whether the pattern carries a tag naming its palette (see PanelDataCenter.getPatternTag). */
        public boolean isTagged() {
            return !TextUtils.isEmpty(PanelDataCenter.getPatternTag(getId()));
        }

        /** A pattern from a premium collection. */
        public boolean isLocked() {
            return getData().getSourceType() == YMKPrimitiveData.SourceType.MAKEUP_PREMIUM;
        }

        /** A pattern fetched from the store (download source). */
        public boolean isDownloaded() {
            return getData().getSourceType() == YMKPrimitiveData.SourceType.DOWNLOAD;
        }

        /** A pattern marked hidden in the feature room. */
        public boolean isHidden() {
            return getData().getHiddenInRoom() == YMKPrimitiveData.HiddenInRoom.YES;
        }

        /** An accessory pattern with more than one mask colour to choose (its panel's colour tab). */
        public boolean hasColorOption() {
            return PanelDataCenter.getMaskColors(getId()).getMaskCount() > 1;
        }

        /** A pattern that carries a lipstick style to choose. */
        public boolean hasStyleOption() {
            return getData().getLipstickSpec() != null;
        }

        /** A pattern whose size can be set (eye contacts). */
        public boolean hasSizeOption() {
            return getData().getBeautyMode() == BeautyMode.EYE_CONTACT;
        }

        // Builds pattern data for items bundled in the assets
        private YMKPrimitiveData.Pattern createBuiltinPattern() {
            // A missing catalogue item returns null, and fetchPatternData then uses NONE.
            final ItemCatalog.BeautyItem beautyItem = ItemCatalog.findItem(getId(), beautyMode);
            if (beautyItem == null) {
                return null;
            }
            // Built from the catalogue's thumbnail path under the makeup assets, with a coloured
            // wig model for coloured items; the other arguments are fixed.
            return new YMKPrimitiveData.Pattern(
                    "",
                    Float.valueOf(1.0F),
                    beautyMode,
                    YMKPrimitiveData.SourceType.DEFAULT,
                    Boolean.valueOf(false),
                    "assets://makeup/" + beautyItem.getThumbPath(),
                    null,
                    null,
                    null,
                    YMKPrimitiveData.EyebrowMode.NONE,
                    "",
                    YMKPrimitiveData.TextureSupportedMode.TWO_D,
                    YMKPrimitiveData.HiddenInRoom.NO,
                    Boolean.valueOf(true),
                    YMKPrimitiveData.WigColoringMode.NONE,
                    YMKPrimitiveData.FaceArtLayer2.NO,
                    beautyItem.isColored() ? YMKPrimitiveData.WigModelMode.COLORED : YMKPrimitiveData.WigModelMode.NONE,
                    YMKPrimitiveData.EyebrowMode.NONE,
                    YMKPrimitiveData.HairDyePatternType.NONE,
                    -1.0F,
                    -1.0F
            );
        }

        @Override
        public boolean hasPairedItem() {
            return palette != Palette.NONE;
        }

        @Override
        public String toString() {
            return "PatternHolder [" + super.toString() + "]";
        }

        /** The photo editor draws 2D textures: a 3D-only pattern is not supported here. */
        public boolean isSupported() {
            return getData().getSupportMode() != YMKPrimitiveData.TextureSupportedMode.THREE_D;
        }
    }

    /**
     * Immutable engine parameters; -1 marks any scalar not set, and the intensity list may be
     * empty.
     */
    public static final class Filter {
        final List<Integer> intensities;
        final int skinIndex;
        final int shadowIndex;

        private Filter(FilterBuilder builder) {
            // Copied into an immutable list, so the filter cannot change after build.
            intensities = ImmutableList.copyOf(builder.intensities);
            skinIndex = builder.skinIndex;
            shadowIndex = builder.shadowIndex;
            type = builder.type;
            colorIntensity = builder.colorIntensity;
            shapeIntensity = builder.shapeIntensity;
            size = builder.size;
            offset = builder.offset;
            patternIntensity = builder.patternIntensity;
            shine = builder.shine;
        }

        // The hair dye shine intensity; -1 marks a value not set.
        final int shine;

        public int getShine() {
            return shine;
        }

        // The pattern-palette offset and pattern intensity; -1 marks a value not set.
        final int offset;
        final int patternIntensity;

        public int getOffset() {
            return offset;
        }

        public int getPatternIntensity() {
            return patternIntensity;
        }

        // Colour type, eyebrow colour/shape intensities and pattern size; -1 marks a value not set.
        final int type;
        final int colorIntensity;
        final int shapeIntensity;
        final int size;

        public int getType() {
            return type;
        }

        public int getColorIntensity() {
            return colorIntensity;
        }

        public int getShapeIntensity() {
            return shapeIntensity;
        }

        public int getSize() {
            return size;
        }

        public List<Integer> getIntensities() {
            return intensities;
        }

        /**
         * -1 when there is no intensity.
         */
        public int getFirstIntensity() {
            return !intensities.isEmpty() ? intensities.get(0) : -1;
        }

        public int getSkinIndex() {
            return skinIndex;
        }

        public int getShadowIndex() {
            return shadowIndex;
        }

        /**
         * Starts with no intensities and every scalar at -1.
         */
        public static class FilterBuilder {
            private Collection<Integer> intensities = Collections.emptyList();
            private int skinIndex = -1;
            private int shadowIndex = -1;

            public FilterBuilder setIntensities(Collection<Integer> all) {
                intensities = ImmutableList.copyOf(all);
                return this;
            }

            /**
             * Replaces any earlier list with a single value.
             */
            public FilterBuilder setIntensity(int intensity) {
                return setIntensities(Collections.singleton(intensity));
            }

            public FilterBuilder setSkinIndex(int skinIndex) {
                this.skinIndex = skinIndex;
                return this;
            }

            public FilterBuilder setShadowIndex(int shadowIndex) {
                this.shadowIndex = shadowIndex;
                return this;
            }

            private int type = -1;
            private int colorIntensity = -1;
            private int shapeIntensity = -1;
            private int size = -1;

            public FilterBuilder setType(int type) {
                this.type = type;
                return this;
            }

            public FilterBuilder setColorIntensity(int colorIntensity) {
                this.colorIntensity = colorIntensity;
                return this;
            }

            public FilterBuilder setShapeIntensity(int shapeIntensity) {
                this.shapeIntensity = shapeIntensity;
                return this;
            }

            public FilterBuilder setSize(int size) {
                this.size = size;
                return this;
            }

            private int offset = -1;
            private int patternIntensity = -1;

            public FilterBuilder setOffset(int offset) {
                this.offset = offset;
                return this;
            }

            public FilterBuilder setPatternIntensity(int patternIntensity) {
                this.patternIntensity = patternIntensity;
                return this;
            }

            private int shine = -1;

            public FilterBuilder setShine(int shine) {
                this.shine = shine;
                return this;
            }

            public Filter build() {
                return new Filter(this);
            }
        }

        /** The name the panels build filters under; the same builder as FilterBuilder. */
        public static class Builder extends FilterBuilder {
        }
    }

    /**
     * Shared base of palettes and patterns: a SKU plus an item id, lazily loaded data, and lookups
     * of the SKU's item details and links.
     */
    public abstract static class SkuItem<T> implements Checkable2<T> {
        /**
         * Marks no link; the enabled checks compare against it with equals.
         */
        static final URI EMPTY_URI = URI.create("");
        /**
         * The volatile field and dataLock give double-checked lazy loading: loadData runs once per
         * item unless it returns null, in which case the next call loads again.
         */
        private volatile T data;
        private final Object dataLock = new Object();
        private final SkuMetadata sku;
        private final String id;

        SkuItem(SkuMetadata sku, String id) {
            this.sku = sku;
            this.id = id;
        }

        public SkuMetadata getSku() {
            return sku;
        }

        public final T getData() {
            if (data == null) {
                synchronized (dataLock) {
                    if (data == null) {
                        data = loadData();
                    }
                }
            }
            return data;
        }

        /**
         * Cached data is emitted on an I/O thread; otherwise the load itself runs on one.
         */
        public final io.reactivex.Single<T> getDataAsync() {
            if (data == null) {
                return io.reactivex.Single.fromCallable(this::fetchData).subscribeOn(io.reactivex.schedulers.Schedulers.io()).observeOn(io.reactivex.schedulers.Schedulers.io());
            }
            return io.reactivex.Single.just(data).observeOn(io.reactivex.schedulers.Schedulers.io());
        }

        private T fetchData() {
            return getData();
        }

        public String getId() {
            return id;
        }

        public String getSkuId() {
            return sku.getSkuId();
        }

        /** The entry's guid (its id), as the live palette and pattern lists hand it out. */
        public String getGuid() {
            return id;
        }

        public String getSkuGuid() {
            return getSkuId();
        }

        public String getSkuType() {
            return sku.getSkuType();
        }

        /** The GUID of the sku's item for this entry, or null when the sku has no such item. */
        public String getItemGuid() {
            final SkuMetadata.ItemInfo detail = getItem();
            return detail != null ? detail.getItemGuid() : null;
        }

        /** The name of the sku's item for this entry, or null when the sku has no such item. */
        public String getName() {
            final SkuMetadata.ItemInfo detail = getItem();
            return detail != null ? detail.getName() : null;
        }

        /** The sku marks its item for this entry as hot; builtin items never are. */
        public boolean isHot() {
            final SkuMetadata.ItemInfo detail = isBuiltin() ? null : getItem();
            return detail != null && detail.isHot();
        }

        /**
         * Items found through a partner use the manager's paired lookup, the others the plain one;
         * callers treat a null detail as no item.
         */
        public SkuMetadata.ItemInfo getItem() {
            if (hasPairedItem()) {
                return SkuManager3.getInstance().getPairedItem(getSkuId(), getId(), isWhiteListed(getSkuId()));
            }
            return SkuManager3.getInstance().getItem(getSkuId(), getId(), isWhiteListed(getSkuId()));
        }

        /**
         * Video consultation hides every button action.
         */
        public SkuInfo.ButtonAction getButtonAction() {
            if (VideoConsultationUtility.isEnabled()) {
                return SkuInfo.ButtonAction.UNDEFINED;
            }
            return SkuManager3.getInstance().getButtonAction(getSkuId(), isWhiteListed(getSkuId()));
        }

        public SkuInfo.ButtonImage getButtonImage() {
            return SkuManager3.getInstance().getButtonImage(getSkuId(), isWhiteListed(getSkuId()));
        }

        /**
         * Index of the button image within the feature mode derived from the SKU's type and
         * subtype.
         */
        public int getButtonImageIndex() {
            final BeautyMode mode = SkuTemplateUtils.toBeautyMode(getSku().getSkuType());
            return SkuTemplateUtils.getButtonImageIndex(
                    SkuBeautyMode.FeatureMode.of(mode.getFeatureType(), ItemSubType.of(mode, sku.getSubType())),
                    getButtonImage().name());
        }

        public boolean isBuiltin() {
            return SkuManager3.isPerfectSku(getSku());
        }

        public boolean isProductAvailable() {
            return PerfectColorProductHelper.getInstance().getProducts().contains(getId());
        }

        /**
         * Builtin items are never deleted; a SKU item is when its detail says so.
         */
        public boolean isDeleted() {
            boolean builtin = isBuiltin();
            if (builtin) {
                return false;
            }
            SkuMetadata.ItemInfo detail = getItem();
            return detail != null && detail.isDeleted();
        }

        /** The item has a long description to show (its long name from the sku). */
        public boolean hasDescription() {
            return !TextUtils.isEmpty(SkuManager3.getInstance().getItemLongName(getSkuId(), getId(), isWhiteListed(getSkuId())));
        }

        /**
         * Builtin items need an available product; SKU items need an item, the shopping action and
         * a non-empty link.
         */
        public boolean isShoppingEnabled() {
            if (isBuiltin()) {
                return isProductAvailable();
            }
            return hasItem() && hasButtonAction(SkuInfo.ButtonAction.SHOPPING) && !EMPTY_URI.equals(getShoppingUri());
        }

        public URI getShoppingUri() {
            if (isBuiltin()) {
                final String prefix = NetworkConfig.getProductUrlPrefix();
                if (isProductAvailable() && !TextUtils.isEmpty(prefix)) {
                    return URI.create(prefix + getId());
                }
                return EMPTY_URI;
            }
            final SkuMetadata.ItemInfo detail = getItem();
            return detail != null ? detail.getShoppingUri() : EMPTY_URI;
        }

        /** An item sold in the in-app shop: its shopping link points at the shop's site. */
        public boolean isShopItem() {
            // Checks whether the shopping link's text contains the shop's host name.
            return getShoppingUri().toString().contains("youcamshop.com");
        }

        /** Whether this install can open the in-app shop. */
        public boolean isShopEnabled() {
            return com.pf.common.android.PackageUtils.isShopSupported();
        }

        public boolean isFreeSampleEnabled() {
            return hasItem() && hasButtonAction(SkuInfo.ButtonAction.FREE_SAMPLE) && !getFreeSampleUri().equals(EMPTY_URI);
        }

        public URI getFreeSampleUri() {
            if (isBuiltin()) {
                return EMPTY_URI;
            }
            final SkuMetadata.ItemInfo detail = getItem();
            return detail != null ? detail.getFreeSampleUri() : EMPTY_URI;
        }

        public boolean isMoreInfoEnabled() {
            return hasItem() && hasButtonAction(SkuInfo.ButtonAction.MORE_INFO) && !getMoreInfoUri().equals(EMPTY_URI);
        }

        public URI getMoreInfoUri() {
            if (isBuiltin()) {
                return EMPTY_URI;
            }
            final SkuMetadata.ItemInfo detail = getItem();
            return detail != null ? detail.getMoreInfoUri() : EMPTY_URI;
        }

        /** The item has a product page (its more-info page, opened in the community module). */
        public boolean hasProductPage() {
            return !isBuiltin() && !EMPTY_URI.equals(getMoreInfoUri());
        }

        /**
         * Needs an item, no video consultation, a reorderable status and a reorder time.
         */
        public boolean isReorderable() {
            return getItem() != null
                    && !VideoConsultationUtility.isEnabled()
                    && SkuManager3.getStatus().isReorderable(getSkuId(), getItem().getItemGuid())
                    && getReorderTime() != null;
        }

        /**
         * Builtin items have none.
         */
        public Long getReorderTime() {
            if (isBuiltin()) {
                return null;
            }
            return SkuManager3.getStatus().getReorderTime(getSkuId());
        }

        private boolean hasButtonAction(SkuInfo.ButtonAction action) {
            // Builtin items have no button actions.
            return !isBuiltin() && action == getButtonAction();
        }

        private boolean hasItem() {
            return getItem() != null;
        }

        @Override
        public String toString() {
            // If the data is not loaded yet, starts a background load with errors ignored, so a
            // later toString can show it.
            StringBuilder out = new StringBuilder("mSku={" + getSku() + "}, mID='" + id + "'");
            if (data == null) {
                out.append(", mData=null, fetch later...");
                getDataAsync().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxConsumers.IGNORE_ERROR);
            } else {
                out.append(", mData=" + data);
            }
            return out.toString();
        }

        /**
         * Subclass loader used by getData.
         */
        abstract T loadData();
    }

    /**
     * Whether an item is tied to a partner item; drives the paired lookup in getItem.
     */
    interface Checkable2<T> {
        boolean hasPairedItem();
    }

    @FunctionalInterface
    public interface ShowChecker {
        /**
         * The default allows showing.
         */
        ShowChecker DEFAULT = () -> true;

        boolean canShow();
    }

    public interface SelectionCallback {
        /**
         * NONE does nothing on either call.
         */
        SelectionCallback NONE = new SelectionCallback() {
            @Override
            public void onSelected() {
            }

            @Override
            public void onCanceled() {
            }
        };

        void onSelected();

        void onCanceled();
    }

    /**
     * Receives the unit and the new index.
     */
    public interface OnColorIndexListener {
        void onColorIndexChanged(SkuUnit2 sender, int newIndex);
    }

    public interface OnPatternIndexListener {
        void onPatternIndexChanged(SkuUnit2 sender, int newIndex);
    }

    public interface OnSkuChangeListener {
        void onSkuChanged(SkuUnit2 sender, SkuMetadata newSku);
    }

    /**
     * The detail form also carries the selection callback passed with the click.
     */
    public interface OnSeriesChangeDetailListener {
        void onSeriesChange(SkuUnit2 sender, SkuMetadata newSku, boolean enabled, SelectionCallback callback);
    }

    public interface OnSeriesChangeListener {
        void onSeriesChange(SkuUnit2 sender, SkuMetadata newSku, boolean enabled);
    }
}
