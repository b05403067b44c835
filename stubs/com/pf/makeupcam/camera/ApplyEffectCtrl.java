// Stand-in for the camera library's effect controller: builds effect jobs and applies them to the live session.
package com.pf.makeupcam.camera;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

public class ApplyEffectCtrl {
    /** Every makeup mode the live camera shows. */
    public static final Set<BeautyMode> CAMERA_MODES = ImmutableSet.copyOf(BeautyMode.values());
    /** Modes left out of the camera's makeup list. */
    public static final Set<BeautyMode> EXCLUDED_MODES = ImmutableSet.of();
    /** Modes that count as makeup on the live camera. */
    public static final Set<BeautyMode> LIVE_CAM_MAKEUPS = CAMERA_MODES;
    /** Modes the beauty slider sets. */
    public static final Set<BeautyMode> BEAUTY_MODES = CAMERA_MODES;
    /** Every effect kind a reset can clear. */
    public static final Set<BeautyMode> ALL_EVENTS = CAMERA_MODES;
    /** Effect kinds a reset keeps. */
    public static final Set<BeautyMode> REMOVED_EVENTS = ImmutableSet.of();

    /**
     * One effect change. Applying it records its settings as the session's effect for its mode
     * (or removes that effect); the plain stand-in draws nothing.
     */
    public static class EffectJob {
        final EffectJobBuilder settings;

        public EffectJob() {
            this(null);
        }

        EffectJob(EffectJobBuilder settings) {
            this.settings = settings;
        }

        public void apply() throws Exception {
            if (settings != null && settings.ctrl != null) {
                settings.ctrl.record(settings);
            }
        }

        public YMKPrimitiveData.PrimitiveKind getLook() {
            return settings == null ? null : settings.look;
        }
    }

    public static class ApplyEffectJob extends EffectJob {
        ApplyEffectJob(EffectJobBuilder settings) {
            super(settings);
        }
    }

    public static class Parameter extends ApplyEffectJob {
        Parameter(EffectJobBuilder settings) {
            super(settings);
        }
    }

    public static class ColorJob extends Parameter {
        ColorJob(EffectJobBuilder settings) {
            super(settings);
        }
    }

    /** Jobs applied in order. */
    public static class CombinedJob extends EffectJob {
        private final List<EffectJob> jobs;

        public CombinedJob(List<EffectJob> jobs) {
            this.jobs = ImmutableList.copyOf(jobs);
        }

        @Override
        public void apply() throws Exception {
            for (EffectJob job : jobs) {
                job.apply();
            }
        }
    }

    /** Collects the settings of one effect job; plain data that keeps what it is given. */
    public static class EffectJobBuilder {
        final ApplyEffectCtrl ctrl;
        final boolean remove;
        YMKPrimitiveData.PrimitiveKind look;
        Function<Object, Object> resolver;
        BeautyMode beautyMode;
        String patternGuid;
        String paletteGuid;
        String patternId;
        String paletteId;
        String colorPatternId;
        String categoryGuid;
        String skuGuid;
        String skuSetGuid;
        Object patternKey;
        List<?> colors = Collections.emptyList();
        List<?> colorEntries = Collections.emptyList();
        int intensity = -1;
        int index;
        boolean skipLog;
        boolean suspended;
        Object effectSetting;
        Object cameraMode;
        Object effectMode;
        Object eyebrowParams;
        Object eyebrowSetting;
        Object hairDyeSetting;
        Object makeupColor;
        Object spec;
        Object faceData;
        boolean lookApplied;
        int shineIntensity;
        final Map<BeautyMode, Object> lastEffectItems = new EnumMap<>(BeautyMode.class);

        EffectJobBuilder(ApplyEffectCtrl ctrl, BeautyMode beautyMode, boolean remove) {
            this.ctrl = ctrl;
            this.beautyMode = beautyMode;
            this.remove = remove;
        }

        public EffectJobBuilder setBeautyMode(BeautyMode beautyMode) {
            this.beautyMode = beautyMode;
            return this;
        }

        public EffectJobBuilder setMode(BeautyMode beautyMode) {
            return setBeautyMode(beautyMode);
        }

        public EffectJobBuilder setPatternGuid(String patternGuid) {
            this.patternGuid = patternGuid;
            return this;
        }

        public EffectJobBuilder setPaletteGuid(String paletteGuid) {
            this.paletteGuid = paletteGuid;
            return this;
        }

        public EffectJobBuilder setPatternId(String patternId) {
            this.patternId = patternId;
            return this;
        }

        public EffectJobBuilder setPaletteId(String paletteId) {
            this.paletteId = paletteId;
            return setPaletteGuid(paletteId);
        }

        public EffectJobBuilder setColorPatternId(String colorPatternId) {
            this.colorPatternId = colorPatternId;
            return this;
        }

        public EffectJobBuilder setCategoryGuid(String categoryGuid) {
            this.categoryGuid = categoryGuid;
            return this;
        }

        public EffectJobBuilder setSkuSetGuid(String skuSetGuid) {
            this.skuSetGuid = skuSetGuid;
            return this;
        }

        public EffectJobBuilder setSkuGuid(String skuGuid) {
            this.skuGuid = skuGuid;
            return this;
        }

        public EffectJobBuilder setPatternKey(Object patternKey) {
            this.patternKey = patternKey;
            return this;
        }

        public EffectJobBuilder setColors(List<?> colors) {
            this.colors = colors == null ? Collections.emptyList() : colors;
            return this;
        }

        public EffectJobBuilder setColorEntries(List<?> colorEntries) {
            this.colorEntries = colorEntries == null ? Collections.emptyList() : colorEntries;
            return this;
        }

        public EffectJobBuilder setIntensity(int intensity) {
            this.intensity = intensity;
            return this;
        }

        public EffectJobBuilder setIndex(int index) {
            this.index = index;
            return this;
        }

        public EffectJobBuilder setSkipLog(boolean skipLog) {
            this.skipLog = skipLog;
            return this;
        }

        public EffectJobBuilder setSuspended(boolean suspended) {
            this.suspended = suspended;
            return this;
        }

        public EffectJobBuilder setEffectSetting(Object effectSetting) {
            this.effectSetting = effectSetting;
            return this;
        }

        public EffectJobBuilder setCameraMode(Object cameraMode) {
            this.cameraMode = cameraMode;
            return this;
        }

        public EffectJobBuilder setEffectMode(Object effectMode) {
            this.effectMode = effectMode;
            return this;
        }

        public EffectJobBuilder setEyebrowParams(Object eyebrowParams) {
            this.eyebrowParams = eyebrowParams;
            return this;
        }

        public EffectJobBuilder setEyebrowSetting(Object eyebrowSetting) {
            this.eyebrowSetting = eyebrowSetting;
            return this;
        }

        public EffectJobBuilder setHairDyeSetting(Object hairDyeSetting) {
            this.hairDyeSetting = hairDyeSetting;
            return this;
        }

        public EffectJobBuilder setMakeupColor(Object makeupColor) {
            this.makeupColor = makeupColor;
            return this;
        }

        public EffectJobBuilder setSpec(Object spec) {
            this.spec = spec;
            return this;
        }

        public EffectJobBuilder setLastEffectItem(BeautyMode beautyMode, Object item) {
            lastEffectItems.put(beautyMode, item);
            return this;
        }

        public EffectJobBuilder setPattern(String patternId) {
            return setPatternId(patternId);
        }

        public EffectJobBuilder setPalette(String paletteId) {
            return setPaletteId(paletteId);
        }

        public EffectJobBuilder setLookApplied(boolean lookApplied) {
            this.lookApplied = lookApplied;
            return this;
        }

        public EffectJobBuilder setShineIntensity(int shineIntensity) {
            this.shineIntensity = shineIntensity;
            return this;
        }

        public EffectJobBuilder setFaceData(Object faceData) {
            this.faceData = faceData;
            return this;
        }

        public EffectJobBuilder setSettings(Object settings) {
            return setEffectSetting(settings);
        }

        public EffectJobBuilder setEffectParams(Object effectParams) {
            return setEffectSetting(effectParams);
        }

        public EffectJobBuilder setApplyRequest(Object applyRequest) {
            return setEffectSetting(applyRequest);
        }

        public EffectJobBuilder setHairDyeParam(HairDyeParam hairDyeParam) {
            this.hairDyeSetting = hairDyeParam;
            return this;
        }

        public EffectJobBuilder setMakeupParams(MakeupParams makeupParams) {
            this.hairDyeSetting = makeupParams;
            return this;
        }

        /** The colour given for a slot, or null. */
        public Object getEffectItem(int index) {
            return index >= 0 && index < colors.size() ? colors.get(index) : null;
        }

        public Object getEffectParam(int index) {
            return getEffectItem(index);
        }

        public EffectJobBuilder beautyMode(BeautyMode beautyMode) {
            return setBeautyMode(beautyMode);
        }

        public EffectJobBuilder patternGuid(String patternGuid) {
            return setPatternGuid(patternGuid);
        }

        public EffectJobBuilder paletteGuid(String paletteGuid) {
            return setPaletteGuid(paletteGuid);
        }

        public EffectJobBuilder colors(List<?> colors) {
            return setColors(colors);
        }

        public EffectJobBuilder faceInfo(Object faceInfo) {
            return setFaceData(faceInfo);
        }

        public EffectJobBuilder effectParams(Object effectParams) {
            return setEffectParams(effectParams);
        }

        public Object effectParamsAt(int index) {
            return getEffectItem(index);
        }

        public Object createPattern(int index) {
            return getEffectItem(index);
        }

        public Object createSetting(int index) {
            return getEffectItem(index);
        }

        public Object effectAt(int index) {
            return getEffectItem(index);
        }

        public Object getEffectParams(int index) {
            return getEffectItem(index);
        }

        public Object getEffectPattern(int index) {
            return getEffectItem(index);
        }

        public Object getLayer(int index) {
            return getEffectItem(index);
        }

        public Object getPattern(int index) {
            return getEffectItem(index);
        }

        public Object getEffectAt(int index) {
            return getEffectItem(index);
        }

        public Object getEffectSetting(int index) {
            return getEffectItem(index);
        }

        public Object createEffectEntry(int index) {
            return getEffectItem(index);
        }

        public Object getEffect(int index) {
            return getEffectItem(index);
        }

        /** The palette the job applies. */
        public EffectJobBuilder setGuid(String paletteGuid) {
            return setPaletteGuid(paletteGuid);
        }

        public EffectJobBuilder setSession(Object session) {
            return setEffectSetting(session);
        }

        public Parameter build() {
            return new Parameter(this);
        }

        public EffectJob createJob() {
            return build();
        }
    }

    public static class ParameterBuilder extends EffectJobBuilder {
        ParameterBuilder(ApplyEffectCtrl ctrl) {
            super(ctrl, null, false);
        }
    }

    /** The colour job builder: mode, pattern id, colour id, colours and effect setting; buildJob builds. */
    public static class ColorJobBuilder extends ParameterBuilder {
        ColorJobBuilder(ApplyEffectCtrl ctrl) {
            super(ctrl);
        }

        public ColorJobBuilder withBeautyMode(BeautyMode beautyMode) {
            setBeautyMode(beautyMode);
            return this;
        }

        public ColorJobBuilder withPatternId(String patternId) {
            setPatternId(patternId);
            return this;
        }

        public ColorJobBuilder withColorPatternId(String colorPatternId) {
            setColorPatternId(colorPatternId);
            return this;
        }

        public ColorJobBuilder withColors(List<?> colors) {
            setColors(colors);
            return this;
        }

        public ColorJobBuilder withEffectSetting(Object effectSetting) {
            setEffectSetting(effectSetting);
            return this;
        }

        /** The settings of the job as built so far (the index is the colour slot). */
        public EffectJobBuilder withIndex(int index) {
            setIndex(index);
            return this;
        }

        public ColorJob buildJob() {
            return new ColorJob(this);
        }
    }

    /** Effect parameters from a mode, a palette guid and a pattern guid, built by ParamsBuilder. */
    public static class PaletteEffectParams extends EffectParams {
        PaletteEffectParams(EffectParams params) {
            super(params.getPaletteColors(), params.getPaletteId(), params.getBeautyMode());
        }

        public static class ParamsBuilder extends EffectParams.Builder {
            public ParamsBuilder withBeautyMode(BeautyMode beautyMode) {
                setBeautyMode(beautyMode);
                return this;
            }

            public ParamsBuilder withPaletteGuid(String paletteGuid) {
                setPaletteId(paletteGuid);
                return this;
            }

            public ParamsBuilder withPatternGuid(String patternGuid) {
                setPatternId(patternGuid);
                return this;
            }

            public PaletteEffectParams buildParams() {
                return new PaletteEffectParams(build());
            }
        }
    }

    /** The parameters of an effect: its palette colours, palette and mode; plain data. */
    public static class EffectParams {
        public static class Builder {
            private List<MakeupColor.PaletteColor> paletteColors = Collections.emptyList();
            private String paletteId;
            private BeautyMode beautyMode;
            private String sourceType;
            private String patternId;

            public Builder beautyMode(BeautyMode beautyMode) {
                return setBeautyMode(beautyMode);
            }

            public Builder paletteGuid(String paletteGuid) {
                return setPaletteId(paletteGuid);
            }

            public Builder patternGuid(String patternGuid) {
                return setPatternId(patternGuid);
            }

            public Builder setSourceType(String sourceType) {
                this.sourceType = sourceType;
                return this;
            }

            public Builder setPatternId(String patternId) {
                this.patternId = patternId;
                return this;
            }

            public Builder setPaletteColors(List<? extends MakeupColor.PaletteColor> paletteColors) {
                this.paletteColors = ImmutableList.copyOf(paletteColors);
                return this;
            }

            public Builder setPaletteId(String paletteId) {
                this.paletteId = paletteId;
                return this;
            }

            public Builder setBeautyMode(BeautyMode beautyMode) {
                this.beautyMode = beautyMode;
                return this;
            }

            // The eyebrow's 3D values.
            private final EyebrowEffectParams.Builder eyebrow = new EyebrowEffectParams.Builder();

            public Builder setX(float x) {
                eyebrow.setX(x);
                return this;
            }

            public Builder setY(float y) {
                eyebrow.setY(y);
                return this;
            }

            public Builder setShape(float shape) {
                eyebrow.setShape(shape);
                return this;
            }

            public Builder setThickness(float thickness) {
                eyebrow.setThickness(thickness);
                return this;
            }

            public Builder setStrength(float strength) {
                eyebrow.setStrength(strength);
                return this;
            }

            public Builder setDx(float dx) {
                eyebrow.setDx(dx);
                return this;
            }

            public Builder setDy(float dy) {
                eyebrow.setDy(dy);
                return this;
            }

            public EffectParams build() {
                EffectParams params = new EffectParams(paletteColors, paletteId, beautyMode);
                params.eyebrowParams = eyebrow.build();
                return params;
            }
        }

        public static class EffectParamsBuilder extends Builder {
        }

        private final List<MakeupColor.PaletteColor> paletteColors;
        private final String paletteId;
        private final BeautyMode beautyMode;

        EffectParams(List<MakeupColor.PaletteColor> paletteColors, String paletteId, BeautyMode beautyMode) {
            this.paletteColors = paletteColors;
            this.paletteId = paletteId;
            this.beautyMode = beautyMode;
        }

        public List<MakeupColor.PaletteColor> getPaletteColors() {
            return paletteColors;
        }

        public String getPaletteId() {
            return paletteId;
        }

        public BeautyMode getBeautyMode() {
            return beautyMode;
        }

        private EyebrowEffectParams eyebrowParams;

        /** The eyebrow's 3D values set on the builder. */
        public EyebrowEffectParams getEyebrowParams() {
            return eyebrowParams;
        }
    }

    /** Shows hints from the consultation session. */
    public interface ConsultationMessenger {
        void showHint(int messageResId);
    }

    private final CameraFlags session;
    private final List<ListenableFuture<EffectJob>> pendingEffects = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<BeautyMode, EffectJobBuilder> applied = new EnumMap<>(BeautyMode.class);
    /** The colour effect mode of the last job that carried one (null before any). */
    private volatile Object effectMode;

    ApplyEffectCtrl(CameraFlags session) {
        this.session = session;
    }

    /** The colour effect mode the session draws with: that of the last applied job carrying one. */
    public Object getEffectMode() {
        return effectMode;
    }

    synchronized void record(EffectJobBuilder settings) {
        if (settings.effectMode != null) {
            effectMode = settings.effectMode;
        }
        if (settings.look != null) {
            // A look job makes its look the spec's current look.
            MakeupSpecManager.getInstance().setLook(settings.look);
        }
        if (settings.beautyMode == null) {
            return;
        }
        if (settings.remove) {
            applied.remove(settings.beautyMode);
            // A removal takes the mode's palette and pattern off the spec again, so the spec follows
            // the jobs in the order they run (an apply that ran just before it does not outlast it).
            MakeupSpecManager.getInstance().setPaletteGuid(settings.beautyMode, null);
            MakeupSpecManager.getInstance().setPatternGuid(settings.beautyMode, null);
        } else {
            applied.put(settings.beautyMode, settings);
            // A mode's job makes its palette and pattern the spec's palette and pattern of the mode.
            MakeupSpecManager.getInstance().setPaletteGuid(settings.beautyMode, settings.paletteGuid);
            MakeupSpecManager.getInstance().setPatternGuid(settings.beautyMode, settings.patternGuid != null ? settings.patternGuid : settings.patternId);
            if (settings.spec != null) {
                // A job that carries a whole spec (face contour) makes it the mode's spec.
                MakeupSpecManager.getInstance().setSpec(settings.beautyMode, settings.spec);
            }
        }
    }

    /** The consultation session's messenger; none is attached to a plain camera session. */
    public ConsultationMessenger getConsultationMessenger() {
        return null;
    }

    /**
     * The item action the effect view offers, typed as the caller needs it; the plain session has
     * no effect view, so there is none and panels choose their own.
     */
    public <T> T getEffectView() {
        return null;
    }

    /** Keeps an effect being applied until it is done. */
    public void addPendingEffect(ListenableFuture<EffectJob> future) {
        pendingEffects.add(future);
        future.addListener(() -> pendingEffects.remove(future), com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }

    public LiveMakeupCtrl getLiveCtrl() {
        return session.getLiveMakeupCtrl();
    }

    public LiveMakeupCtrl getLiveSession() {
        return getLiveCtrl();
    }

    public LiveFilterProvider getFilterProvider() {
        return getLiveCtrl();
    }

    public LiveMakeupCtrl getLiveFilterHolder() {
        return getLiveCtrl();
    }

    public LiveMakeupCtrl liveMakeupCtrl() {
        return getLiveCtrl();
    }

    public EffectSettings getSettings() {
        return session.getEffectSettings();
    }

    public EffectJobBuilder newJobBuilder() {
        return new EffectJobBuilder(this, null, false);
    }

    public EffectJobBuilder newEffectJobBuilder() {
        return newJobBuilder();
    }

    public EffectJobBuilder newEffectBuilder() {
        return newJobBuilder();
    }

    public EffectJobBuilder newEffectBuilder(BeautyMode beautyMode) {
        return new EffectJobBuilder(this, beautyMode, false);
    }

    public EffectJobBuilder createEffectBuilder(BeautyMode beautyMode) {
        return newEffectBuilder(beautyMode);
    }

    public EffectJobBuilder newBuilder(BeautyMode beautyMode) {
        return newEffectBuilder(beautyMode);
    }

    /** One job that applies the session's current settings of each mode again. */
    public synchronized CombinedJob buildEffectTask(List<BeautyMode> modes) {
        List<EffectJob> jobs = new java.util.ArrayList<>();
        for (BeautyMode mode : modes) {
            EffectJobBuilder settings = applied.get(mode);
            if (settings != null) {
                jobs.add(new EffectJob(settings));
            }
        }
        return new CombinedJob(jobs);
    }

    public EffectJobBuilder newJob(BeautyMode beautyMode) {
        return newEffectBuilder(beautyMode);
    }

    public EffectJobBuilder builder() {
        return newJobBuilder();
    }

    public EffectJobBuilder createBuilder() {
        return newJobBuilder();
    }

    public EffectJobBuilder createJobBuilder(BeautyMode beautyMode) {
        return newEffectBuilder(beautyMode);
    }

    public ParameterBuilder newParameterBuilder() {
        return new ParameterBuilder(this);
    }

    public ColorJobBuilder newColorJobBuilder() {
        return new ColorJobBuilder(this);
    }

    /** A job that removes the mode's effect. */
    public EffectJobBuilder removeEffect(BeautyMode beautyMode) {
        return new EffectJobBuilder(this, beautyMode, true);
    }

    /** A job that applies a look, its effects worked out by the resolver. */
    public EffectJobBuilder builder(YMKPrimitiveData.PrimitiveKind look, Function<Object, Object> resolver) {
        EffectJobBuilder builder = new EffectJobBuilder(this, null, false);
        builder.look = look;
        builder.resolver = resolver;
        return builder;
    }

    /** Applies the job on the session's camera thread. */
    @SuppressWarnings("unchecked")
    public <T extends EffectJob> ListenableFuture<T> apply(T job) {
        return (ListenableFuture<T>) (ListenableFuture<?>) session.applyEffect(job);
    }

    /** Applies a look's job for a panel. */
    public ListenableFuture<EffectJob> applyConfiguration(Class<?> source, EffectJob job) {
        return session.applyEffect(source, job);
    }

    public <T extends EffectJob> ListenableFuture<T> applyEffect(T job) {
        return apply(job);
    }

    public <T extends EffectJob> ListenableFuture<T> applyJob(T job) {
        return apply(job);
    }

    public <T extends EffectJob> ListenableFuture<T> applyAsync(T job) {
        return apply(job);
    }

    public <T extends EffectJob> ListenableFuture<T> submit(T job) {
        return apply(job);
    }

    public <T extends EffectJob> ListenableFuture<T> submitJob(T job) {
        return apply(job);
    }
}
