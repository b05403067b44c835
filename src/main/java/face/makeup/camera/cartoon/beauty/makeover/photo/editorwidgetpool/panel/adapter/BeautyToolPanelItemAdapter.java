/*
 * Builds the ordered list of pattern GUIDs that a beauty tool panel shows for one beauty mode,
 * palette and SKU. The static factory derives the palette id and SKU name, and the constructor
 * runs initItems once. That fills three lists: special items (eyebrow only), deletable downloaded
 * or premium items, and default items, falling back to other pattern sources whenever a source
 * yields nothing. Callers then read getItemGuids, which concatenates the lists and, for a SKU that
 * is not built-in, drops hidden, purchase-excluded and off-brand GUIDs. The lists are built only
 * during construction and are never refreshed afterwards.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.adapter;

import android.text.TextUtils;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData.PaletteGUID;
import com.pf.ymk.model.YMKPrimitiveData.PatternData;
import com.pf.ymk.model.YMKPrimitiveData.SourceType;
import com.pf.ymk.template.TemplateConsts;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.status.StatusManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.SkuTemplateUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.ItemCatalog;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.IAPPreferences;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.iap.PurchaseChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;

@Deprecated
public final class BeautyToolPanelItemAdapter
{
    private static final String TAG = "BeautyToolPanelItemAdapter";

    private final BeautyMode beautyMode;
    private final String paletteGuid;
    private final SkuMetadata sku;
    /**
     * Three buckets that getItemGuids concatenates in special, deletable, default order; each
     * holds only patterns whose PatternData was found.
     */
    private final List<PanelItem> specialItems = new ArrayList<>();
    private final List<PanelItem> defaultItems = new ArrayList<>();
    private final List<PanelItem> deletableItems = new ArrayList<>();
    /**
     * Becomes true when items come from a palette-specific lookup (a non-ORIGINAL built-in
     * palette, an eye-shadow palette, or a SKU palette other than NONE); nothing resets it to
     * false.
     */
    private boolean customized;
    /**
     * Passed only to the intensity-based SKU pattern query in initItemsBySku.
     */
    private final List<Integer> filterIds;
    /**
     * Empty rather than null when no palette was given; used by the eye-shadow download lookup and
     * the SKU intensity lookup.
     */
    private final String skuName;


    @Deprecated
    public static BeautyToolPanelItemAdapter create(final BeautyMode mode,
                                                    final SkuUnit2.Palette palette,
                                                    final SkuMetadata metadata,
                                                    final List<Integer> _filterIds)
    {
        // A null palette yields a null paletteGuid and an empty SKU name; a null paletteGuid is
        // neither ORIGINAL nor NONE, so both init paths treat it as a specific palette.
        return new BeautyToolPanelItemAdapter(
                mode,
                (palette != null) ? palette.getId() : null,
                metadata,
            (palette != null) ?  palette.getSku().getName(): "",
                _filterIds);
    }

    private BeautyToolPanelItemAdapter(final BeautyMode mode,
                                       final String paletteGuid,
                                       final SkuMetadata metadata,
                                       final String _skuName,
                                       final List<Integer> _filterIds)
    {

        this.beautyMode = mode;
        this.paletteGuid = paletteGuid;
        this.sku = metadata;
        this.skuName = _skuName;
        this.filterIds = _filterIds;

        Log.debug(TAG, "[BeautyToolPanelItemAdapter] mBeautyMode={" + beautyMode +
                "}, mPaletteGUID='" + paletteGuid + "', mSku={" + metadata + "}");

        // Any failure while loading, including errors, is only logged, so the adapter can exist
        // with partly filled lists holding whatever was collected before the throw.
        try
        {
            initItems();
        }
        catch (Throwable throwable)
        {
            Log.error(TAG, throwable.getMessage(), throwable);
        }

        Log.debug(TAG, "[BeautyToolPanelItemAdapter] mSpecialItems={" + specialItems + "}");
        Log.debug(TAG, "[BeautyToolPanelItemAdapter] mDefaultItems={" + defaultItems + "}");
        Log.debug(TAG, "[BeautyToolPanelItemAdapter] mDeletableItems={" + deletableItems + "}");
    }

    //the returned guid list consists of the special, deletable and default items, in that order
    public List<String> getItemGuids(boolean checkAvailable)
    {
        List<PanelItem> deletableItems = this.deletableItems;
        List<PanelItem> defaultItems_ = this.defaultItems;
        List<String> itemGuidList;

        {
            // Concatenation fixes display order: special items first, then deletable, then
            // default; a GUID present in two lists appears twice.
            List<PanelItem> itemList = new ArrayList<>();
            itemList.addAll(this.specialItems);
            itemList.addAll(deletableItems);
            itemList.addAll(defaultItems_);

            final List<String> idList = new ArrayList<>();
            for (PanelItem item : itemList)
            {
                // With checkAvailable set, an item whose pattern status was not available when the
                // adapter was built is skipped; without it every GUID passes.
                if (!checkAvailable || item.available)
                {
                    idList.add(item.guid);
                }
            }
            itemGuidList = idList;
        }

        // Uses the same built-in test as initItems, so built-in SKUs get the unfiltered list and
        // only other SKUs go through the hidden, purchase and brand filters below.
        if(SkuManager3.isNoSku(sku) || SkuManager3.isPerfectSku(sku))
        {
            return itemGuidList;
        }else
        {
            // Order: drop GUIDs the SKU marks hidden, then purchase-excluded GUIDs; each
            // Collections2.filter view is copied into a new list so the result is independent of
            // its source.
            final List<String> filterHidden = filterHidden(Lists.newArrayList(Collections2.filter(itemGuidList, s-> isNotHiddenBySku(s))));
            // When brand preference is on and the SKU lists item GUIDs, only listed GUIDs survive;
            // an empty SKU list skips this step instead of emptying the panel.
            if(QuickLaunchPreferenceHelper.BrandPreference.isEnabled() && !CollectionUtils.isEmpty(SkuManager3.getInstance().getItemGuids(sku.getGuid())))
                return Lists.newArrayList(Collections2.filter(filterHidden, s-> isInSkuList(s)));
            else
                return filterHidden;
        }

    }

    private boolean isNotHiddenBySku(String guid)
    {
        return !SkuManager3.getInstance().isHiddenItem(sku.getGuid(), guid);
    }

    private boolean isInSkuList(String s)
    {
        // Asks SkuManager3 for the SKU's list again for every GUID tested.
        return SkuManager3.getInstance().getItemGuids( sku.getGuid() ).contains(s);
    }

    /**
     * Only the default items, with no availability, SKU-hiding or purchase filtering.
     */
    public List<String> getDefaultGuids()
    {
        final List<String> guids = new ArrayList<>();
        for (PanelItem item : defaultItems)
        {
            guids.add(item.guid);
        }

        return guids;
    }

    private List<String> filterHidden(List<String> itemGuidList)
    {
        // When the IAP filter is off the input list is returned as is, not copied.
        if(!IAPPreferences.isFilterEnabled())
        {
            return itemGuidList;
        }

        return Lists.newArrayList(Collections2.filter(itemGuidList, s -> isNotExcluded(s)));
    }

    private static boolean isNotExcluded(String s)
    {
        return !PurchaseChecker.Holder.getInstance().excludedGuids.contains(s);
    }

    private void refreshDeletableItems(final BeautyMode mode, final String paletteGuid)
    {
        // Cleared first so the call replaces the deletable items rather than appending to them.
        this.deletableItems.clear();

        List<String> patternGUIDs;
        // Only an eye-shadow palette gets palette-specific downloaded patterns; a null palette or
        // any other mode uses every downloaded pattern of the mode.
        if (paletteGuid != null && mode == BeautyMode.EYE_SHADOW)
        {
            Log.debug(TAG, "[refreshDeletableItems] EYE_SHADOW");
            this.customized = true;
            // With a SKU name the lookup also passes it and an empty filter list; otherwise only
            // the palette and source type are used.
            if(!TextUtils.isEmpty(skuName))
                patternGUIDs = PanelDataCenter.getPatternIds(this.paletteGuid, skuName, Collections.<Integer>emptyList(), SourceType.DOWNLOAD);
            else
                patternGUIDs = PanelDataCenter.getPatternIds(paletteGuid, SourceType.DOWNLOAD);

            // Drops downloaded GUIDs already present as default items, so it only removes anything
            // if defaultItems is filled beforehand; e.g. downloads [a, b] with default b leave
            // [a].
            final List<String> newPatternGUIDs = new ArrayList<>();
            for (String s : patternGUIDs)
            {
                boolean finded = false;
                for (PanelItem item : this.defaultItems)
                {
                    if (s.equals(item.guid))
                    {
                        finded = true;
                        break;
                    }
                }
                if (!finded)
                    newPatternGUIDs.add(s);
            }

            //在本地匹配特殊的mode来生成DeletableItem，目前属于EYE_SHADOW
            patternGUIDs = newPatternGUIDs;
        }
        else
        {
            Log.debug(TAG, "[refreshDeletableItems] not EYE_SHADOW");
            patternGUIDs = PanelDataCenter.getPatternIdsByMode(mode, SourceType.DOWNLOAD);
        }

        // Non-eye-shadow lists are reversed, e.g. [p1, p2, p3] becomes [p3, p2, p1]; eye shadow
        // keeps the order the query returned.
        if (mode != BeautyMode.EYE_SHADOW)
        {
            Collections.reverse(patternGUIDs);
        }

        // Entitled users with no palette also get collection and premium patterns, appended after
        // the reversal so they keep their query order.
        if(IAPInfo.getInstance().isEntitled() && TextUtils.isEmpty(this.paletteGuid))
        {
            patternGUIDs.addAll(PanelDataCenter.getPatternIdsByMode(mode, SourceType.MAKEUP_COLLECTION));
            patternGUIDs.addAll(PanelDataCenter.getPatternIdsByMode(mode, SourceType.MAKEUP_PREMIUM));
        }

        Log.debug(TAG, "[refreshDeletableItems] patternGUIDs={" + patternGUIDs + "}");

        for (String patternGUID : patternGUIDs)
        {
            final PatternData patternData = PanelDataCenter.getPatternData(patternGUID);
            if (patternData != null)
            {
                // Exclude predefined items
                if (ItemCatalog.findItem(patternGUID, mode) == null)
                {
                    this.deletableItems.add(new PanelItem(patternData));
                }
            }
        }

        Log.debug(TAG, "[refreshDeletableItems] mDeletableItems={" + deletableItems + "}");
    }

    public boolean isCustomized()
    {
        return customized;
    }

    private void initItems()
    {

        // Built-in path: no SKU or the perfect SKU loads patterns from local pattern stores; any
        // other SKU goes to initItemsBySku.
        if(SkuManager3.isNoSku(sku) || SkuManager3.isPerfectSku(sku))
        {
            Log.debug(TAG, "[initItems] isBuiltin");
            List<String> patternIds;
            // A null paletteGuid is not ORIGINAL, so it takes the palette-specific branch.
            final boolean isOriginal = PaletteGUID.ORIGINAL.getGuid().equals(this.paletteGuid);
            if (!isOriginal)
            {
                Log.debug(TAG, "[initItems] !isOriginal");
                this.customized = true;
                // For every mode except LIP_STICK, the palette's CUSTOM GUIDs come first and
                // DEFAULT ones are appended unless present, e.g. [c1, d1] plus [d1, d2] gives [c1,
                // d1, d2]; LIP_STICK gets an empty list and is left to the fallback at the end.
                if (beautyMode != BeautyMode.LIP_STICK) {
                    patternIds = LipstickDao.getPatternGuids(DatabaseAccessor.getReadableDatabase3(), paletteGuid, SourceType.CUSTOM);
                    Log.debug(TAG, "[initItems] getPatternIds::patternGUIDs={" + patternIds + "}");
                    for (SourceType type : new SourceType[]{SourceType.DEFAULT}) {
                        List<String> ids = LipstickDao.getPatternGuids(DatabaseAccessor.getReadableDatabase3(), paletteGuid, type);
                        Log.debug(TAG, "[initItems] sourceType=" + type + ", Guids={" + ids + "}");

                        for (String id : ids) {
                            if (!patternIds.contains(id))
                                patternIds.add(id);
                        }
                        Log.debug(TAG, "[initItems] sourceType=" + type + ", patternGUIDs={" + patternIds + "}");
                    }
                }else
                    patternIds = Collections.emptyList();
            }
            else
            {
                Log.debug(TAG, "[initItems] isOriginal");
                // Eye lines and lashes start from the mode's pattern list and then append DEFAULT
                // ones; other modes start from an empty list.
                final boolean isEyeLines = beautyMode == BeautyMode.EYE_LINES || beautyMode == BeautyMode.EYE_LASHES;

                patternIds = isEyeLines ? PanelDataCenter.getPatternIdsForMode(beautyMode) : new ArrayList<String>();
                Log.debug(TAG, "[initItems] isEyeLines::patternGUIDs={" + patternIds + "}");

                patternIds.addAll(PanelDataCenter.getPatternIdsByMode(beautyMode, SourceType.DEFAULT));
                Log.debug(TAG, "[initItems] getPatternIds::patternGUIDs={" + patternIds + "}");

                // For eye contact, the pattern currently applied in the data editor is appended
                // when its palette carries a non-empty SKU GUID, so that selection appears among
                // the defaults.
                if(beautyMode ==  BeautyMode.EYE_CONTACT && StatusManager.getInstance().getDataEditor() != null && StatusManager.getInstance().getDataEditor().getEyeContact() != null && PanelDataCenter.getPalette(StatusManager.getInstance().getDataEditor().getEyeContact().getPaletteGuid()).getSkuGuid()!=null && !"".equals(PanelDataCenter.getPalette(StatusManager.getInstance().getDataEditor().getEyeContact().getPaletteGuid()).getSkuGuid()))
                {
                    patternIds.add(StatusManager.getInstance().getDataEditor().getEyeContact().getPatternGuid());
                    Log.debug(TAG, "[initItems] isEyeColor::patternGUIDs={" + patternIds + "}");
                }else if(beautyMode == BeautyMode.WIG && StatusManager.getInstance().getDataEditor()!=null && StatusManager.getInstance().getDataEditor().getWig() !=null && StatusManager.getInstance().getDataEditor().getWig().getPaletteGuid() != null && PanelDataCenter.getPalette(StatusManager.getInstance().getDataEditor().getWig().getPaletteGuid()).getSkuGuid()!=null && !PanelDataCenter.getPalette(StatusManager.getInstance().getDataEditor().getWig().getPaletteGuid()).getSkuGuid().isEmpty() && (Objects.requireNonNull(PanelDataCenter.getPatternData(StatusManager.getInstance().getDataEditor().getWig().getPatternGuid())).getColors() == null || Objects.requireNonNull(PanelDataCenter.getPatternData(StatusManager.getInstance().getDataEditor().getWig().getPatternGuid())).getColors().isEmpty()))
                {
                    // The wig case also requires the applied wig pattern to have no colors; if
                    // that pattern's data is missing, requireNonNull throws and the constructor
                    // only logs it.
                    patternIds.add(StatusManager.getInstance().getDataEditor().getWig().getPatternGuid());
                    Log.debug(TAG, "[initItems] isWig::patternGUIDs={" + patternIds + "}");
                }
            }

            // GUIDs without pattern data are skipped; the rest keep the order of patternIds.
            for (int i = 0; i < patternIds.size(); ++i)
            {
                final PatternData patternData = PanelDataCenter.getPatternData(patternIds.get(i));
                if (patternData != null)
                {
                    this.defaultItems.add(new PanelItem(patternData));
                }
            }

            Log.debug(TAG, "[initItems] mDefaultItems={" + defaultItems + "}");

            switch (beautyMode)
            {
                case EYE_BROW:
                    // Only EYE_BROW has special items, taken from the fixed special eyebrow GUID
                    // list and shown ahead of everything else.
                    for (String patternId : TemplateConsts.SPECIAL_EYE_BROW_GUIDS)
                    {
                        final PatternData patternData = PanelDataCenter.getPatternData(patternId);
                        if (patternData != null)
                        {
                            this.specialItems.add(new PanelItem(patternData));
                        }
                    }
                    break;
                default:
                    break;
            }

            // Runs after defaultItems is filled so the eye-shadow branch can drop downloads that
            // are already defaults.
            refreshDeletableItems(beautyMode, paletteGuid);
        }
        else
        {
            Log.debug(TAG, "[initItems] !isBuiltin");
            initItemsBySku();
        }

        // Fallback for any path that left no default items, except eye shadow, which may stay
        // empty; it uses the mode's DEFAULT patterns, with the mode pattern list appended only for
        // EYE_LINES.
        if (this.defaultItems.isEmpty() && beautyMode != BeautyMode.EYE_SHADOW)
        {
            Log.debug(TAG, "[initItems] mDefaultItems empty and not EYE_SHADOW");
            List<String> patterns = PanelDataCenter.getPatternIdsByMode(beautyMode, SourceType.DEFAULT);
            if (beautyMode == BeautyMode.EYE_LINES) {
                patterns.addAll(PanelDataCenter.getPatternIdsForMode(beautyMode));
            }

            Log.debug(TAG, "[initItems] patterns={" + patterns + "}");
            for (String patternId : patterns)
            {
                final PatternData patternData = PanelDataCenter.getPatternData(patternId);
                if (patternData != null)
                {
                    switch (beautyMode)
                    {
                        case EYE_BROW:
                            // Special eyebrow GUIDs are never added as defaults here.
                            if (!TemplateConsts.SPECIAL_EYE_BROW_GUIDS.contains(patternData.getGuid()))
                                this.defaultItems.add(new PanelItem(patternData));
                            break;
                        default:
                            this.defaultItems.add(new PanelItem(patternData));
                            break;
                    }
                }
            }

            Log.debug(TAG, "[initItems] mDefaultItems={" + defaultItems + "}");
        }
    }

    private void initItemsBySku()
    {

        // A null paletteGuid also counts as not NONE and takes this branch.
        if(!SkuUnit2.Palette.NONE.getId().equals(paletteGuid))
        {
            Log.debug(TAG, "[initItemsBySku] !isNull");
            this.customized = true;
            final List<String> finalJudgedGuids = new ArrayList<>();
            final SourceType[] sourceTypes = new SourceType[]{SourceType.SKU};
            for (SourceType type : sourceTypes)
            {
                // Only the SKU source type is queried; the loop removes duplicates while keeping
                // first-seen order.
                List<String> Guids = PanelDataCenter.getPatternIdsByIntensityAsync(paletteGuid, skuName, filterIds, type).getResult();
                Log.debug(TAG, "[initItemsBySku] Guids={" + Guids + "}");
                for (String guid : Guids)
                {
                    if (!finalJudgedGuids.contains(guid))
                        finalJudgedGuids.add(guid);
                }
            }
            Log.debug(TAG, "[initItemsBySku] patternGUIDs={" + finalJudgedGuids + "}");

            // When the SKU palette yields nothing, deletable items are loaded and the mode's
            // DEFAULT patterns become defaults; defaultItems is still empty here, so the
            // eye-shadow de-duplication in refreshDeletableItems removes nothing.
            if (finalJudgedGuids.isEmpty())
            {
                refreshDeletableItems(beautyMode, paletteGuid);
                List<String> ids = PanelDataCenter.getPatternIdsByMode(beautyMode, SourceType.DEFAULT);
                Log.debug(TAG, "[initItemsBySku] patternGUIDs#isEmpty()={" + ids + "}");
                finalJudgedGuids.addAll(ids);
            }
            for (String id : finalJudgedGuids)
            {
                final PatternData patternData = PanelDataCenter.getPatternData(id);
                if (patternData != null)
                {
                    this.defaultItems.add(new PanelItem((patternData)));
                }
            }

            Log.debug(TAG, "[initItemsBySku] mDefaultItems={" + defaultItems + "}");
        }
        else
        {
            Log.debug(TAG, "[initItemsBySku] isNull");
            // With the NONE palette, defaults are the SKU's own item GUIDs in getItems order; if
            // none resolve to pattern data, the template fallback below is used.
            final Collection<SkuMetadata.SkuMetadataEntry> skuItems = sku.getItems();
            Log.debug(TAG, "[initItemsBySku] skuItems={" + skuItems + "}");
            for (SkuMetadata.SkuMetadataEntry item : skuItems)
            {
                final PatternData patternData = PanelDataCenter.getPatternData(item.getGuid());
                if (patternData != null)
                {
                    this.defaultItems.add(new PanelItem(patternData));
                }
            }

            Log.debug(TAG, "[initItemsBySku] mDefaultItems={" + defaultItems + "}");
            if (this.defaultItems.isEmpty())
            {
                this.defaultItems.addAll(buildSkuFallbackItems());
            }
        }
    }

    private Collection<PanelItem> buildSkuFallbackItems()
    {
        final Collection<PanelItem> items = new ArrayList<>();
        // No template for the SKU type yields an empty collection, leaving defaultItems empty; the
        // final fallback in initItems may then fill it unless the mode is eye shadow.
        final String templateGuid  = SkuTemplateUtils.getTemplateGuid( sku.getType() );
        if( null == templateGuid ) {
            return items;
        }
        for (String item : PanelDataCenter.getPatternIds(templateGuid, (SourceType) null))
        {
            final PatternData patternData = PanelDataCenter.getPatternData(item);
            if (patternData != null)
            {
                items.add(new PanelItem(patternData));
            }
        }
        return items;
    }

    /**
     * Snapshot of a pattern at build time: its GUID and whether its status was available then;
     * later status changes are not seen by this adapter.
     */
    private static final class PanelItem
    {
        public final String guid;
        public final boolean available;

        public PanelItem(final PatternData patternData)
        {
            this.guid = patternData.getGuid();
            this.available = patternData.getStatus().isAvailable();
        }
    }
}
