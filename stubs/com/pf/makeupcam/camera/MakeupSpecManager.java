// Stand-in for the camera library's makeup spec store (the current look and each mode's makeup); plain data.
package com.pf.makeupcam.camera;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MakeupSpecManager {
    /** The intensity a mode starts at. */
    private static final int DEFAULT_INTENSITY = 50;

    private static final MakeupSpecManager instance = new MakeupSpecManager();
    private static final MakeupSpecManager editing = new MakeupSpecManager();
    private static final List<Object> listeners = new ArrayList<>();
    private static volatile String controlKey;

    /** The makeup of one mode. */
    private static final class ModeSpec {
        String patternGuid;
        String patternId;
        String paletteGuid;
        String firstPaletteId;
        String secondPaletteId;
        String skuItemGuid;
        String skuSetGuid;
        Object spec;
        Object effectParams;
        Integer intensity;
        Integer level;
        String makeupGuid;
        String makeupItemGuid;
        boolean changed;
        boolean fromDeepLink;
        List<YMKPrimitiveData.ColorEntry> colors;
        String sourceType;
    }

    /** Set while the makeup is bypassed (shown without the store's makeup). */
    public volatile boolean bypassed;

    private final Map<BeautyMode, ModeSpec> modes = new EnumMap<>(BeautyMode.class);
    private final Set<BeautyMode> beautyModes = new LinkedHashSet<>();
    private final Set<BeautyMode> disabledEffects = EnumSet.noneOf(BeautyMode.class);
    private final Map<String, Boolean> colorSwitched = new HashMap<>();
    private final Map<Object, String> makeupSpecs = new HashMap<>();
    private String lookGuid;
    private String lookMode;
    private YMKPrimitiveData.PrimitiveKind look;
    private String collectionTitle;
    private boolean modified;
    private String skinCareBrandId;
    private String skinCareProdId;

    public static MakeupSpecManager getInstance() {
        return instance;
    }

    /** The makeup being shown now. */
    public static MakeupSpecManager getCurrent() {
        return instance;
    }

    /** The store being edited before it is applied. */
    public static MakeupSpecManager getEditingInstance() {
        return editing;
    }

    /** Names who controls the live settings. */
    public static void setControlKey(String key) {
        controlKey = key;
    }

    public static void clearControlKey() {
        controlKey = null;
    }

    public static synchronized void register(Object listener) {
        listeners.add(listener);
    }

    /** Clears the current makeup and the registered listeners. */
    public static synchronized void reset() {
        listeners.clear();
        instance.clearAll();
    }

    /** Keeps the current store only: the editing store is cleared. */
    public static void releaseOthers() {
        editing.clearAll();
    }

    /** The primary store (the makeup being shown). */
    public static MakeupSpecManager getPrimary() {
        return instance;
    }

    public static boolean isEmptyLook(List<?> effects) {
        return effects == null || effects.isEmpty();
    }

    public static int getDefaultIntensity(BeautyMode mode) {
        return DEFAULT_INTENSITY;
    }

    /** The colour type of a mode (all modes share type 0). */
    public static int getType(BeautyMode mode) {
        return 0;
    }

    private synchronized ModeSpec mode(BeautyMode mode) {
        ModeSpec spec = modes.get(mode);
        if (spec == null) {
            spec = new ModeSpec();
            modes.put(mode, spec);
        }
        return spec;
    }

    private synchronized ModeSpec find(BeautyMode mode) {
        return modes.get(mode);
    }

    private synchronized void clearAll() {
        modes.clear();
        beautyModes.clear();
        disabledEffects.clear();
        colorSwitched.clear();
        makeupSpecs.clear();
        clearLook();
        modified = false;
        skinCareBrandId = null;
        skinCareProdId = null;
    }

    public synchronized void reset(BeautyMode mode) {
        modes.remove(mode);
        beautyModes.remove(mode);
    }

    public void setPatternGuid(BeautyMode mode, String guid) {
        mode(mode).patternGuid = guid;
    }

    public String getPatternGuid(BeautyMode mode) {
        ModeSpec spec = find(mode);
        return spec == null ? null : spec.patternGuid;
    }

    public void setPatternId(BeautyMode mode, String id) {
        mode(mode).patternId = id;
    }

    public String getPatternId(BeautyMode mode) {
        ModeSpec spec = find(mode);
        return spec == null ? null : spec.patternId != null ? spec.patternId : spec.patternGuid;
    }

    /** The palette the mode's effect was last applied with (see ApplyEffectCtrl's jobs). */
    public void setPaletteGuid(BeautyMode mode, String guid) {
        mode(mode).paletteGuid = guid;
    }

    public String getPaletteGuid(BeautyMode mode) {
        ModeSpec spec = find(mode);
        return spec == null ? null : spec.paletteGuid != null ? spec.paletteGuid : spec.firstPaletteId;
    }

    public String getPaletteId(BeautyMode mode) {
        return getPaletteGuid(mode);
    }

    public String getSubPaletteId(BeautyMode mode) {
        ModeSpec spec = find(mode);
        return spec == null ? null : spec.secondPaletteId;
    }

    public String getColorId(BeautyMode mode) {
        return getSubPaletteId(mode);
    }

    public void setFirstPaletteId(BeautyMode mode, String id) {
        mode(mode).firstPaletteId = id;
    }

    public void setSecondPaletteId(BeautyMode mode, String id) {
        mode(mode).secondPaletteId = id;
    }

    public void setSkuItemGuid(BeautyMode mode, String guid) {
        mode(mode).skuItemGuid = guid;
    }

    public String getSkuItemGuid(BeautyMode mode) {
        ModeSpec spec = find(mode);
        return spec == null ? null : spec.skuItemGuid;
    }

    public void setSkuSetGuid(BeautyMode mode, String guid) {
        mode(mode).skuSetGuid = guid;
    }

    public String getSelectedGuid(BeautyMode mode) {
        ModeSpec spec = find(mode);
        return spec == null ? null : spec.skuSetGuid != null ? spec.skuSetGuid : spec.skuItemGuid;
    }

    public String getSavedId(BeautyMode mode) {
        return getSkuItemGuid(mode);
    }

    public void setSpec(BeautyMode mode, Object spec) {
        mode(mode).spec = spec;
    }

    public Object getSpec(BeautyMode mode) {
        ModeSpec spec = find(mode);
        return spec == null ? null : spec.spec;
    }

    public void setEffectParams(BeautyMode mode, Object params) {
        mode(mode).effectParams = params;
    }

    public void setIntensity(BeautyMode mode, int intensity) {
        mode(mode).intensity = intensity;
    }

    public int getIntensity(BeautyMode mode) {
        ModeSpec spec = find(mode);
        return spec == null || spec.intensity == null ? DEFAULT_INTENSITY : spec.intensity;
    }

    public void markFromDeepLink(BeautyMode mode) {
        mode(mode).fromDeepLink = true;
    }

    public synchronized void addBeautyMode(BeautyMode mode) {
        beautyModes.add(mode);
    }

    public synchronized Set<BeautyMode> getBeautyModes() {
        return new LinkedHashSet<>(beautyModes);
    }

    /** True when the mode has makeup (a pattern, palette or spec). */
    public synchronized boolean hasEffect(BeautyMode mode) {
        ModeSpec spec = modes.get(mode);
        return spec != null && (spec.patternGuid != null || spec.patternId != null || spec.paletteGuid != null
                || spec.firstPaletteId != null || spec.spec != null);
    }

    public boolean isApplied(BeautyMode mode) {
        return hasEffect(mode);
    }

    /** The modes that have makeup. */
    public synchronized Collection<BeautyMode> getAppliedFeatures() {
        List<BeautyMode> applied = new ArrayList<>();
        for (BeautyMode mode : modes.keySet()) {
            if (hasEffect(mode)) {
                applied.add(mode);
            }
        }
        return applied;
    }

    public List<BeautyMode> getEffects() {
        return new ArrayList<>(getAppliedFeatures());
    }

    public boolean hasTemplate(BeautyMode mode) {
        return getSkuItemGuid(mode) != null;
    }

    public String getSkuTemplateName(BeautyMode mode) {
        return getSkuItemGuid(mode);
    }

    public String getEffectName(BeautyMode mode) {
        return mode == null ? null : mode.name();
    }

    public synchronized boolean isEffectEnabled(BeautyMode mode) {
        return !disabledEffects.contains(mode);
    }

    public boolean isEnabled(BeautyMode mode) {
        return isEffectEnabled(mode);
    }

    /** False while another screen holds the live settings. */
    public boolean isEnabled() {
        return controlKey == null;
    }

    /** The colours set for a mode, or an empty list. */
    public List<YMKPrimitiveData.ColorEntry> getColors(BeautyMode mode) {
        ModeSpec spec = find(mode);
        return spec == null || spec.colors == null ? new ArrayList<>() : new ArrayList<>(spec.colors);
    }

    public void setColors(BeautyMode mode, List<YMKPrimitiveData.ColorEntry> colors) {
        mode(mode).colors = colors == null ? null : new ArrayList<>(colors);
    }

    /** Where the mode's setting came from (e.g. "ai_product"). */
    public void setSourceType(BeautyMode mode, String sourceType) {
        mode(mode).sourceType = sourceType;
    }

    public String getSourceType(BeautyMode mode) {
        ModeSpec spec = find(mode);
        return spec == null ? null : spec.sourceType;
    }

    public List<YMKPrimitiveData.ColorEntry> getColorList(BeautyMode mode) {
        return getColors(mode);
    }

    public List<YMKPrimitiveData.ColorEntry> getSavedColors(BeautyMode mode) {
        return getColors(mode);
    }

    public YMKPrimitiveData.ColorEntry getColor(BeautyMode mode) {
        List<YMKPrimitiveData.ColorEntry> colors = getColors(mode);
        return colors.isEmpty() ? null : colors.get(0);
    }

    public YMKPrimitiveData.ColorEntry getSavedColor(BeautyMode mode) {
        return getColor(mode);
    }

    public String getDefaultPatternId(BeautyMode mode) {
        return getPatternId(mode);
    }

    public String getDefaultPaletteId(BeautyMode mode) {
        return getPaletteId(mode);
    }

    /** The palette setting of a mode, when its spec is one. */
    public PaletteSetting getSetting(BeautyMode mode) {
        Object spec = getSpec(mode);
        return spec instanceof PaletteSetting ? (PaletteSetting) spec : null;
    }

    public synchronized void setColorSwitched(String paletteGuid, boolean switched) {
        colorSwitched.put(paletteGuid, switched);
    }

    public synchronized boolean isColorSwitched(String paletteGuid) {
        return Boolean.TRUE.equals(colorSwitched.get(paletteGuid));
    }

    /** The makeup spec id saved for a palette. */
    public synchronized String getMakeupSpec(String paletteId) {
        return makeupSpecs.get(paletteId);
    }

    /** The makeup spec id saved for a mode. */
    public synchronized String getMakeupSpec(BeautyMode mode) {
        return makeupSpecs.get(mode);
    }

    public EffectSettings getMakeupSettings() {
        EffectSettings settings = new EffectSettings();
        EffectSettings.Builder builder = settings.edit();
        return builder.buildForFeatures(getAppliedFeatures(), this);
    }

    public EffectSettings getSettings() {
        return getMakeupSettings();
    }

    public void setSkinCare(String brandId, String prodId) {
        this.skinCareBrandId = brandId;
        this.skinCareProdId = prodId;
    }

    public String getSkinCareBrandId() {
        return skinCareBrandId;
    }

    public String getSkinCareProdId() {
        return skinCareProdId;
    }

    public void setLookGuid(String lookGuid) {
        this.lookGuid = lookGuid;
    }

    public String getLookGuid() {
        return lookGuid;
    }

    public String getGuid() {
        return lookGuid;
    }

    /** The look shown; EMPTY when none. */
    public YMKPrimitiveData.PrimitiveKind getLook() {
        return look == null ? YMKPrimitiveData.PrimitiveKind.EMPTY : look;
    }

    /** The look shown; NONE when none. */
    public YMKPrimitiveData.PrimitiveKind getLookKind() {
        return look == null ? YMKPrimitiveData.PrimitiveKind.NONE : look;
    }

    public YMKPrimitiveData.PrimitiveKind getUsingLook() {
        return getLook();
    }

    public YMKPrimitiveData.PrimitiveKind getPrimitiveKind() {
        return look == null ? YMKPrimitiveData.PrimitiveKind.NONE : look;
    }

    public String getLookMode() {
        return lookMode;
    }

    public boolean isLookApplied() {
        return look != null || (lookGuid != null && !lookGuid.isEmpty());
    }

    public void clearLook() {
        look = null;
        lookGuid = null;
        lookMode = null;
    }

    public void setCollectionTitle(String title) {
        this.collectionTitle = title;
    }

    /** The collection of the look shown (the store keeps none). */
    public String getCollectionGuid() {
        return null;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public boolean isCustomized() {
        return modified;
    }

    /** A look can be saved as the user's own when some makeup is on. */
    public boolean canBeMyLook() {
        return !getAppliedFeatures().isEmpty();
    }

    public YMKPrimitiveData.MakeupMode getMakeupMode() {
        if (isLookApplied()) {
            return YMKPrimitiveData.MakeupMode.LOOKS;
        }
        return getAppliedFeatures().isEmpty() ? YMKPrimitiveData.MakeupMode.NONE : YMKPrimitiveData.MakeupMode.SINGLE;
    }

    public String getMakeupId() {
        return lookGuid;
    }

    public String getVersion() {
        return null;
    }

    /** The eyebrow's shape strength: the number set as its effect params, or 0 when none is set. */
    public float getEyebrowParams() {
        ModeSpec spec = find(BeautyMode.EYE_BROW);
        return spec != null && spec.effectParams instanceof Number ? ((Number) spec.effectParams).floatValue() : 0f;
    }

    public Object getEyeContactParams() {
        ModeSpec spec = find(BeautyMode.EYE_CONTACT);
        return spec == null ? null : spec.effectParams;
    }

    /** Marks the makeup as changed by the user. */
    public void applyChanges(boolean changed) {
        modified = modified || changed;
    }

    /** Makes the editing store the current one. */
    public void commit() {
        if (this == editing) {
            synchronized (instance) {
                instance.modes.clear();
                instance.modes.putAll(editing.modes);
            }
        }
    }

    public void apply() {
        commit();
    }

    /** Marks one mode changed and commits the editing settings. */
    public void apply(BeautyMode mode) {
        mode(mode).changed = true;
        commit();
    }

    private String specName;
    private boolean specEnabled = true;

    public void setLevel(BeautyMode mode, int level) {
        mode(mode).level = level;
    }

    public int getLevel(BeautyMode mode) {
        ModeSpec spec = find(mode);
        return spec == null || spec.level == null ? 0 : spec.level;
    }

    public void setMakeupGuid(BeautyMode mode, String guid) {
        mode(mode).makeupGuid = guid;
    }

    public void setMakeupItemGuid(BeautyMode mode, String guid) {
        mode(mode).makeupItemGuid = guid;
    }

    public void markChanged(BeautyMode mode) {
        mode(mode).changed = true;
        modified = true;
    }

    /** The makeup state of a mode (its spec). */
    public Object getMakeupState(BeautyMode mode) {
        return getSpec(mode);
    }

    /** The default item of a mode: its SKU item. */
    public String getDefaultItem(BeautyMode mode) {
        return getSkuItemGuid(mode);
    }

    public String getCurrentGuid() {
        return lookGuid;
    }

    public EffectSettings getCurrentSpec() {
        return getMakeupSettings();
    }

    public EffectSettings getSpecs() {
        return getMakeupSettings();
    }

    public EffectSettings getLookState() {
        return getMakeupSettings();
    }

    public void setLook(YMKPrimitiveData.PrimitiveKind look) {
        this.look = look;
        this.lookGuid = look == null ? null : look.getGuid();
    }

    public void setPrimitiveKind(YMKPrimitiveData.PrimitiveKind kind) {
        setLook(kind);
    }

    public void setSpecName(String name) {
        this.specName = name;
    }

    public void setSpecEnabled(boolean enabled) {
        this.specEnabled = enabled;
    }
}
