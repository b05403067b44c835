/*
 * A live-camera fragment for the face contour effect, built from a palette list and a pattern
 * list. On creation it loads palette items for the current pattern positions, restores the
 * selection and slider values from the stored FACE_CONTOUR spec, and then asynchronously loads
 * that spec's pattern list. Picking a palette fetches its pattern ids, replaces the pattern list
 * and selects the first entry. Picking a pattern (or that step) runs refreshEffect, which fetches
 * colors, builds a MakeupSpec, syncs the sliders, saves the spec and applies it to the camera. The
 * "none" palette clears the spec and removes the effect. Slider moves by the user send intensity
 * straight to the camera.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.MakeupSpec;
import com.pf.makeupcam.camera.MakeupSpec.ColorTarget;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKFeatures;
import com.pf.ymk.model.YMKPrimitiveData;
import com.pf.ymk.model.YMKPrimitiveData.ColorEntry;
import com.pf.ymk.template.TemplateConsts.PatternPosition;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.clflurry.LiveCamFeatureRoomPageView;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit.PrimarySeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit.SecondarySeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.FaceContourCameraPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.facecontour.FaceContourPanel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class FaceContourEffectPanel extends LiveBaseFragment {
    private View rootView;

    private ContourPatternAdapter patternAdapter;
    private ContourPaletteAdapter paletteAdapter;

    private RecyclerView paletteRecycler;
    private RecyclerView patternRecycler;

    private SeekBarUnit highlightSeekBar;
    private SeekBarUnit contourSeekBar;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // The view is kept in a field because onActivityCreated looks up the recyclers through it,
        // which requires onCreateView to have run first.
        rootView = inflater.inflate(R.layout.panel_camera_livemakeup_contour,
                container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        paletteRecycler = (RecyclerView) rootView.findViewById(R.id.cameraContourPaletteRecyclerView);
        patternRecycler = (RecyclerView) rootView.findViewById(R.id.cameraContourPatternRecyclerView);

        paletteAdapter = new ContourPaletteAdapter(getActivity());
        patternAdapter = new ContourPatternAdapter(this, patternRecycler);

        paletteAdapter
                .setOnTriggerListener(ContourPaletteAdapter.ViewType.PALETTE.ordinal(), new RecyclerAdapter.TriggerListener() {
                    @Override
                    public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                        // The position must be set before getSelectedItem, which reads the item at
                        // the selected position.
                        paletteAdapter.setSelectedPosition(event.getPosition());

                        final SkuUnit2.Palette set = paletteAdapter.getSelectedItem().getPalette();
                        addDisposable(
                                PanelDataCenter
                                        .getPatternIdsSingle(set.getId(), (YMKPrimitiveData.SourceType) null)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(createPatternConsumer(set), this::onPatternIdsError)
                        );


                        return false;
                    }

                    @NonNull
                    private Consumer<List<String>> createPatternConsumer(@NonNull final SkuUnit2.Palette set) {
                        // Each pattern id is paired with the chosen palette, the list is replaced,
                        // and index 0 is selected before refreshEffect, so the effect always
                        // starts from the first pattern of a newly picked palette.
                        return ids -> {
                            Collection<SkuUnit2.Pattern2> newPatterns = new ArrayList<>();
                            for (String id : ids) {
                                newPatterns.add(
                                        new SkuUnit2.Pattern2(
                                                set,
                                                SkuManager3.perfectMetadata,
                                                id,
                                                getBeautyMode()
                                        )
                                );
                            }

                            patternAdapter.setPatterns(newPatterns);
                            patternAdapter.setSelectedPosition(0);

                            refreshEffect();
                        };
                    }

                    private void onPatternIdsError(final Throwable t) throws Exception {
                        Log.e("ContourEffectPanel", "getPatternIdsSingle " + t);
                    }
                });
        paletteAdapter
                .setOnTriggerListener(ContourPaletteAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
                    @Override
                    public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                        // Choosing "none" empties the pattern list, drops the stored spec and
                        // builds a job that removes this beauty mode's effect from the camera.
                        paletteAdapter.setSelectedPosition(event.getPosition());
                        patternAdapter.setPatterns(Collections.emptyList());

                        MakeupSpecManager.getInstance().setSpec(getBeautyMode(), null);
                        ApplyEffectCtrl.EffectJob effectJob = applyEffectCtrl.removeEffect(getBeautyMode()).createJob();
                        camera.getApplyEffectCtrl().applyJob(effectJob);
                        return false;
                    }
                });

        patternAdapter.setOnItemTriggerListener(new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                // Selecting a pattern keeps the current palette and rebuilds the effect with the
                // new pattern.
                patternAdapter.setSelectedPosition(event.getPosition());
                refreshEffect();
                return false;
            }
        });

        paletteRecycler.setAdapter(paletteAdapter);
        patternRecycler.setAdapter(patternAdapter);

        final List<String> patternGroups = PanelDataCenter.getCategoryIds(getBeautyMode(), 1);
        // Category ids of kind 1 and then kind 2 are joined into one list by adding to the list
        // returned for kind 1, which sets the order of the palettes shown.
        patternGroups.addAll(PanelDataCenter.getCategoryIds(getBeautyMode(), 2));

        Collection<SkuUnit2.Palette> palettes = new ArrayList<>();

        for (String categoryId : patternGroups) {
            // blockingGet waits on the calling thread for each category; each returned id becomes
            // a palette with no pattern attached, and categories with no ids add nothing.
            List<String> patterns = PanelDataCenter.getIdsByPositions(categoryId, getPatternPositions()).blockingGet();
            if (!CollectionUtils.isEmpty(patterns)) {
                for (String patternId : patterns) {
                    palettes.add(new SkuUnit2.Palette(
                            SkuUnit2.Pattern2.NONE,
                            SkuManager3.perfectMetadata,
                            categoryId,
                            patternId
                    ));
                }
            }
        }

        paletteAdapter.setItems(palettes);

        setupSeekBars();
        final MakeupSpec theSpec =
                (MakeupSpec) MakeupSpecManager.getInstance().getSpec(BeautyMode.FACE_CONTOUR);

        updateSelection(palettes, theSpec);
        // A position above 0 means a stored palette was found (0 is the "none" entry and the
        // not-found or cleared cases are not above 0), so the sliders and pattern list are only
        // restored for a real palette.
        if (paletteAdapter.getSelectedPosition() > 0 && theSpec != null) {
            final ColorTarget target;
            if (hideCloseButton() == ItemSubType.HIGHLIGHT) {
                target = theSpec.getHighlight();
            } else {
                target = theSpec.getContour();
            }

            // Sliders are set from the stored target's colors right away, while the pattern list
            // arrives later through the asynchronous fetch below.
            syncSeekBars(target.getColors(), theSpec);
            addDisposable(
                    PanelDataCenter
                            .getPatternIdsSingle(target.getPaletteId(), (YMKPrimitiveData.SourceType) null)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(createTargetPatternConsumer(target), this::logPatternIdsError)
            );
        }

        setCameraDeepLinkFlag(true);
    }

    @NonNull
    private Consumer<List<String>> createTargetPatternConsumer(@NonNull final ColorTarget target) {
        // Patterns are built against the palette selected during onActivityCreated, and the stored
        // pattern id picks the selection; if the id is not among the fetched ones, indexOf yields
        // -1.
        return ids -> {
            Collection<SkuUnit2.Pattern2> newPatterns = new ArrayList<>();
            for (String id : ids) {
                newPatterns.add(
                        new SkuUnit2.Pattern2(
                                paletteAdapter.getSelectedItem().getPalette(),
                                SkuManager3.perfectMetadata,
                                id,
                                getBeautyMode()
                        )
                );
            }

            patternAdapter.setPatterns(newPatterns);
            int position = ids.indexOf(target.getPatternId());
            patternAdapter.setSelectedPosition(position);
        };
    }

    private void logPatternIdsError(final Throwable t) throws Exception {
        Log.e("ContourEffectPanel", "getPatternIdsSingle " + t);
    }

    private void updateSelection(@NonNull final Iterable<SkuUnit2.Palette> palettes,
                                 @Nullable final MakeupSpec theSpec) {
        // No stored spec, or a spec with neither target, selects the "none" entry at position 0.
        if (theSpec == null || (theSpec.getHighlight() == null && theSpec.getContour() == null)) {
            paletteAdapter.setSelectedPosition(0);
        } else {
            ColorTarget highlight = theSpec.getHighlight();
            ColorTarget contour = theSpec.getContour();

            // If both targets share a palette, that combined palette is selected, e.g. highlight
            // and contour both on "P" with palettes [A, P] select position 2. Otherwise a
            // single-color target of the subtype this panel edits is selected. In any other case
            // nothing is selected.
            if (highlight != null && contour != null
                    && highlight.getPaletteId().equals(contour.getPaletteId())) {
                paletteAdapter.setSelectedPosition(indexOfPattern(palettes, highlight.getPaletteId()));
            } else if (highlight != null
                    && highlight.getColors().size() == 1
                    && hideCloseButton() == ItemSubType.HIGHLIGHT) {
                paletteAdapter.setSelectedPosition(indexOfPattern(palettes, highlight.getPaletteId()));
            } else if (contour != null
                    && contour.getColors().size() == 1
                    && hideCloseButton() == ItemSubType.CONTOUR) {
                paletteAdapter.setSelectedPosition(indexOfPattern(palettes, contour.getPaletteId()));
            } else {
                paletteAdapter.setSelectedPosition(RecyclerAdapter.NO_POSITION);
            }
        }
    }

    // Positions start at 1 because the first adapter item is the "none" entry.
    private static int indexOfPattern(@NonNull final Iterable<SkuUnit2.Palette> palettes,
                                      @NonNull final String code) {
        // Returns -1 when the code is not among the palettes, e.g. [A, B, C] with B gives 2 and
        // with D gives -1.
        int i = 1;
        for (SkuUnit2.Palette palette : palettes) {
            if (palette.getId().equals(code)) {
                return i;
            }

            ++i;
        }

        return -1;
    }

    private void refreshEffect() {
        // The refresh is skipped only when neither list has a selection; if just one of them has a
        // selection, it goes on.
        if (patternAdapter.getSelectedPosition() == RecyclerAdapter.NO_POSITION && paletteAdapter.getSelectedPosition() == RecyclerAdapter.NO_POSITION) {
            return;
        }

        // The local named pattern takes the selected palette item's id and the local named palette
        // takes the selected pattern's id; these are passed on in this order to getColorsSingle,
        // applyEffect and buildEffect.
        String pattern = paletteAdapter.getSelectedItem().getPalette().getId();
        String palette = patternAdapter.getSelectedItem().getPattern().getId();

        // The colors are read from the palette item before the fetch, so the callback works on the
        // list of the palette that was selected when the refresh started.
        final List<ColorEntry> oldColors =
                paletteAdapter.getSelectedItem().getColorEntries();

        addDisposable(
                PanelDataCenter
                        .getColorsSingle(palette, pattern)
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(colors -> applyEffect(oldColors, pattern, palette, colors),
                                t -> Log.e("ContourEffectPanel", "getColorsSingle " + t))
        );
    }

    private void applyEffect(final List<ColorEntry> oldColors, String pattern,
                             String palette, final List<ColorEntry> colors) throws Exception {
        // The fetched colors are passed with the palette item's list to updateColors; after that
        // only oldColors feeds the spec and the sliders.
        FaceContourPanel.updateColors(oldColors, colors);

        MakeupSpec spec = buildEffect(pattern, palette, oldColors);
        syncSeekBars(oldColors, spec);

        ApplyEffectCtrl.EffectJobBuilder jobBuilder = this.camera.getApplyEffectCtrl()
                .newJobBuilder()
                .setBeautyMode(BeautyMode.FACE_CONTOUR)
                .setSpec(spec);

        // The spec is saved before the job is applied, so the stored spec and the camera effect
        // stay the same.
        PanelDataCenter.saveSpec(BeautyMode.FACE_CONTOUR, spec);

        this.camera.getApplyEffectCtrl().applyJob(jobBuilder.build());
    }

    @Nullable
    public MakeupSpec buildEffect(@NonNull final String palette,
                                  @NonNull final String pattern,
                                  @NonNull final List<ColorEntry> colors) {
        // Targets start from the stored spec, so a single-color update replaces only its own
        // target and keeps the other one.
        MakeupSpec theSpec = (MakeupSpec) MakeupSpecManager.getInstance().getSpec(BeautyMode.FACE_CONTOUR);
        ColorTarget highlight = theSpec == null ? null : theSpec.getHighlight();
        ColorTarget contour = theSpec == null ? null : theSpec.getContour();

        // Two colors always mean a combined highlight-and-contour target; otherwise the subtype
        // from hideCloseButton decides which target is rebuilt, and any other subtype leaves both
        // as stored.
        ItemSubType type = colors.size() == 2 ? ItemSubType.HIGHLIGHT_CONTOUR :
                hideCloseButton();

        switch (type) {
            case HIGHLIGHT: {
                highlight = TextUtils.isEmpty(palette) ? null :
                        new ColorTarget(
                                pattern,
                                palette,
                                colors,
                                ItemSubType.HIGHLIGHT,
                                0, 0,
                                true
                        );
                break;
            }

            case CONTOUR: {
                contour = TextUtils.isEmpty(palette) ? null :
                        new ColorTarget(
                                pattern,
                                palette,
                                colors,
                                ItemSubType.CONTOUR,
                                0, 0,
                                true
                        );
                break;
            }

            case HIGHLIGHT_CONTOUR: {
                // In the combined case highlight gets 0, 0 and contour 1, 1, which lines up with
                // syncSeekBars reading entry 0 for the highlight bar and entry 1 for the contour
                // bar when there are two colors.
                highlight = TextUtils.isEmpty(palette) ? null :
                        new ColorTarget(
                                pattern,
                                palette,
                                colors,
                                ItemSubType.HIGHLIGHT,
                                0, 0,
                                true
                        );

                contour = TextUtils.isEmpty(palette) ? null :
                        new ColorTarget(
                                pattern,
                                palette,
                                colors,
                                ItemSubType.CONTOUR,
                                1, 1,
                                true
                        );
                break;
            }
        }

        return new MakeupSpec
                .MakeupSpecBuilder()
                .setHighlight(highlight)
                .setContour(contour)
                .setIntensity(theSpec != null ? theSpec.getIntensity() : 50)
                .build();
    }

    private void setupSeekBars() {
        highlightSeekBar = new PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean isTracking) {
                Log.d("ContourEffectPanel", "[onProgressChanged] progress:" + progress
                        + " fromUser:" + fromUser
                        + " isTracking:" + isTracking);

                // Only user drags reach the camera, so setProgress calls made while syncing the
                // sliders do not reapply intensity; this bar passes its value in the first slot
                // and -1 in the second.
                if (fromUser == true) {
                    FaceContourCameraPanel.applyIntensity(progress, -1, camera);
                }
            }
        };

        highlightSeekBar.setTitleText(R.string.beautifier_face_highlight);

        contourSeekBar = new SecondarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean isTracking) {

                Log.d("ContourEffectPanel", "[onProgressChanged] progress:" + progress
                        + " fromUser:" + fromUser
                        + " isTracking:" + isTracking);


                // Mirrors the highlight bar but passes the value in the second slot and -1 in the
                // first.
                if (fromUser == true) {
                    FaceContourCameraPanel.applyIntensity(-1, progress, camera);
                }
            }
        };

        contourSeekBar.setTitleText(R.string.beautifier_contour_face);

        MakeupSpec theSpec =
                (MakeupSpec) MakeupSpecManager.getInstance().getSpec(BeautyMode.FACE_CONTOUR);

        if (theSpec != null) {
            ColorTarget highlight = theSpec.getHighlight();
            ColorTarget contour = theSpec.getContour();

            // The index is range-checked before get, so a stored target whose color index is out
            // of its color list leaves the slider at its current value instead of throwing.
            if (highlight != null && hasValidIndex(highlight)) {
                int progress = highlight.getColors().get(highlight.getColorIndex()).getIntensity();
                highlightSeekBar.setProgress(progress);
            }

            if (contour != null && hasValidIndex(contour)) {
                int progress = contour.getColors().get(contour.getColorIndex()).getIntensity();
                contourSeekBar.setProgress(progress);
            }
        }
    }

    private static boolean hasValidIndex(@NonNull final ColorTarget target) {
        return target.getColorIndex() >= 0 && target.getColorIndex() < target.getColors().size();
    }

    private void syncSeekBars(final List<ColorEntry> oldColors,
                              final MakeupSpec spec) {
        // With two colors, entry 0 drives the highlight bar and entry 1 the contour bar, and both
        // are shown; with one subtype only its bar is shown, set from the color at that target's
        // index.
        if (oldColors.size() == 2) {
            highlightSeekBar.setProgress(oldColors.get(0).getIntensity());
            contourSeekBar.setProgress(oldColors.get(1).getIntensity());

            highlightSeekBar.setVisibility(View.VISIBLE);
            contourSeekBar.setVisibility(View.VISIBLE);
        } else if (hideCloseButton() == ItemSubType.HIGHLIGHT
                && !CollectionUtils.isEmpty(oldColors)) {

            ColorTarget highlight = spec.getHighlight();
            highlightSeekBar.setProgress(oldColors.get(highlight.getColorIndex()).getIntensity());

            highlightSeekBar.setVisibility(View.VISIBLE);
            contourSeekBar.setVisibility(View.GONE);
        } else if (hideCloseButton() == ItemSubType.CONTOUR
                && !CollectionUtils.isEmpty(oldColors)) {

            ColorTarget contour = spec.getContour();
            contourSeekBar.setProgress(oldColors.get(contour.getColorIndex()).getIntensity());

            highlightSeekBar.setVisibility(View.GONE);
            contourSeekBar.setVisibility(View.VISIBLE);
        }
    }

    public void reset() {

    }

    public boolean isAvailable() {
        return true;
    }

    @Override
    public void show() {
        // Does nothing before onCreateView has created the root view.
        if (rootView != null) {
            rootView.setVisibility(View.VISIBLE);
        }
    }

    /** Shown while the fragment is added and its view is on screen. */
    @Override
    public boolean isShowing() {
        return isAdded() && isVisible();
    }

    @Override
    public void onFling(FlingGestureListener.Direction direction) {

    }

    @Override
    public String getLogTag() {
        return null;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A page-view event for the face contour pattern feature is sent on every resume, not only
        // on first display.
        LiveCamFeatureRoomPageView contourPageView
                = new LiveCamFeatureRoomPageView(YMKFeatures.EventFeature.FaceContourPattern);
        contourPageView.send();
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.FACE_CONTOUR;
    }

    @Override
    public View getPanelView() {
        return null;
    }

    private List<Integer> getPatternPositions() {
        PatternPosition currentPosition;
        // The list holds the position of the subtype this panel edits and the combined
        // contour-plus-highlight position, so palettes of both kinds are loaded.
        if (hideCloseButton() == ItemSubType.HIGHLIGHT) {
            currentPosition = PatternPosition.HIGHLIGHT;
        } else {
            currentPosition = PatternPosition.CONTOUR;
        }

        return Arrays.asList(
                currentPosition.getValue(),
                PatternPosition.combine(
                        PatternPosition.CONTOUR,
                        PatternPosition.HIGHLIGHT
                )
        );
    }

    /**
     * Every check in this class that chooses between highlight and contour reads this value, and
     * here it always returns CONTOUR.
     */
    public ItemSubType hideCloseButton() {
        return ItemSubType.CONTOUR;
    }
}
