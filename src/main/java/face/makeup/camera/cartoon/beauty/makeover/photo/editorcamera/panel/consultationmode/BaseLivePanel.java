/*
 * Base for live consultation panels that show a palette list in the main recycler and a pattern
 * list in a sub menu, which a button opens and closes. setupPanel calls loadPanel, which rebuilds
 * both adapters, fills the palette right away and loads the patterns off the main thread, then
 * applies the selected palette and runs the filter. A palette tap stores the color in skuUnit,
 * reloads the patterns for it, selects a default pattern and reruns the filter, while a pattern
 * tap stores the pattern and reruns the filter. Show and hide animations raise a barrier that
 * takes all touches, and changes to the button's visibility and layout are reported to the camera
 * when it implements CameraEventListener.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pf.common.rx.RxObservers;
import com.pf.common.utility.ActivityGuard;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.AccessibilityUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraEventListener;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import java.util.Objects;
import java.util.concurrent.Callable;

import w.BarrierView;

/**
 * Subclasses supply the main recycler and the palette adapter through findMainRecycler and
 * createPaletteAdapter, while the sub menu recycler is always found by the id
 * livePanelSubMenuRecyclerView.
 */
public abstract class BaseLivePanel extends LivePanelBase {
    /**
     * Both adapters are replaced with new instances on every initViews call, which runs both at
     * panel creation and in loadPanel.
     */
    protected MultiBrandPatternAdapter patternAdapter;
    protected ColorItemAdapter<?, ?> paletteAdapter;
    RecyclerView subMenuRecyclerView;

    RecyclerView mainRecyclerView;

    View showPatternButton;
    View productInfoView;

    private BarrierView barrierView;
    /**
     * Kept in a field so that the same instance can be removed from the button when the root view
     * detaches.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> BaseLivePanel.this.onLayoutChange(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    /**
     * Remembers the button visibility from the last layout pass, starting at VISIBLE, and acts
     * only when it changes. A change to INVISIBLE or GONE reports the button with visible true,
     * and a change back to VISIBLE only updates the stored value. Example: VISIBLE to INVISIBLE
     * notifies, INVISIBLE to GONE notifies again, GONE to VISIBLE notifies nothing.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        private int visibility = View.VISIBLE;

        @Override
        public void onGlobalLayout() {
            if (showPatternButton.getVisibility() != visibility) {
                visibility = showPatternButton.getVisibility();
                if (visibility != View.VISIBLE) {
                    BaseLivePanel.this.notifyPatternToggled(showPatternButton, true);
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(getLayoutResId(), container, false);
        // The listener removes itself on the first detach, so it covers a single attach and detach
        // cycle of this root view.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Looked up from the attached view instead of the field, because the field is only
                // set once bindShowPatternButton has run.
                View liveCamShowPatternButton = v.findViewById(R.id.liveCamShowPatternButton);
                if (liveCamShowPatternButton != null) {
                    BaseLivePanel.this.notifyPatternToggled(liveCamShowPatternButton, false);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // Only when the button was bound is it reported with visible true and are the
                // listeners added in bindShowPatternButton taken off again.
                if (BaseLivePanel.this.showPatternButton != null) {
                    BaseLivePanel.this.notifyPatternToggled(showPatternButton, true);
                    showPatternButton.removeOnLayoutChangeListener(layoutChangeListener);
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
                rootView.removeOnAttachStateChangeListener(this);
            }
        });
        return rootView;
    }

    @Override
    protected void onPanelCreated() {
        super.onPanelCreated();
        // Binds the barrier, the product info view and the pattern button with their listeners
        // before initViews creates the recyclers and adapters.
        bindShowPatternButton();
        initViews();
    }

    /** Loads the palette and the patterns and shows them. */
    protected io.reactivex.Completable loadPanel() {
        // initViews runs again here, so each load works on new adapter instances; the palette is
        // filled synchronously and only the pattern load is asynchronous.
        initViews();
        setupPaletteAdapter();
        return loadPatterns();
    }

    void setupPaletteAdapter() {
        // Binds the new palette adapter to a fresh SkuUnit over the current SkuPanel, replaces its
        // items with skuUnit's palettes and attaches it to the main recycler before its trigger
        // listeners are set.
        new SkuUnit(skuUnit.getSkuPanel()).bindItem(paletteAdapter);
        paletteAdapter.clear();
        paletteAdapter.setItems(skuUnit.getPalettes());
        mainRecyclerView.setAdapter(paletteAdapter);
        setupPaletteListeners();
    }

    io.reactivex.Completable loadPatterns() {
        patternAdapter.clear();
        // Patterns load asynchronously, and the steps after that are moved to the main thread
        // because they change views.
        return patternAdapter.loadPatterns(skuUnit.getPatterns())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .ignoreElement()
                .andThen(io.reactivex.Completable.fromCallable(() -> {
                    // With zero or one pattern the button stays hidden, since a single pattern
                    // leaves nothing to choose, and the sub menu is then collapsed below. The
                    // button's activation mirrors whether the sub menu is shown right now.
                    showPatternButton.setVisibility(patternAdapter.getDataCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
                    showPatternButton.setActivated(subMenuRecyclerView.getVisibility() == View.VISIBLE);
                    subMenuRecyclerView.setAdapter(patternAdapter);
                    setupPatternListener();
                    if (showPatternButton.getVisibility() != View.VISIBLE) {
                        hideSubMenu();
                    }
                    return io.reactivex.Completable.complete();
                }));
    }

    /**
     * Always deactivates the button but only animates when the sub menu is visible. The barrier
     * takes touches for the length of the animation, and the camera is told that patterns are
     * hidden at the start and the palette at the end.
     */
    void hideSubMenu() {
        showPatternButton.setActivated(false);
        if (subMenuRecyclerView.getVisibility() ==  View.VISIBLE) {
            final Animator animator = ConsultationPanelBase.Animations.hide(subMenuRecyclerView, showPatternButton, productInfoView);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    showBarrier();
                    notifyPatternVisible(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    notifyPaletteVisible(false);
                    hideBarrier();
                }
            });
            animator.start();
        }
    }

    private void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Every layout pass of the pattern button reports it to the camera with visible false.
        notifyPatternToggled(v, false);
    }

    private void bindShowPatternButton() {
        barrierView = (BarrierView) findChildView(R.id.showAnimBarrierView);
        barrierView.setOnBarrierTouchListener(BaseLivePanel::onBarrierTouch);
        productInfoView = findChildView(R.id.product_item_info);
        showPatternButton = findChildView(R.id.liveCamShowPatternButton);
        // These listeners are removed again in onViewDetachedFromWindow.
        showPatternButton.setOnClickListener(v -> toggleSubMenu(v));
        showPatternButton.addOnLayoutChangeListener(layoutChangeListener);
        showPatternButton.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Hides only when the button is activated and the sub menu is visible; any other case, such as
     * a visible menu with an inactive button, runs the show animation. visible is read before the
     * animation starts, so the start and end callbacks report the new state as !visible. The
     * button is disabled while the animation runs so it cannot be toggled a second time, and after
     * a show the first child gets accessibility focus.
     */
    private void toggleSubMenu(View button) {
        final boolean visible = subMenuRecyclerView.getVisibility() == View.VISIBLE;
        Animator animator;
        if (button.isActivated() && visible) {
            animator = ConsultationPanelBase.Animations.hide(subMenuRecyclerView, showPatternButton, productInfoView);
        } else {
            animator = ConsultationPanelBase.Animations.show(subMenuRecyclerView, showPatternButton, productInfoView);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                showBarrier();
                notifyPatternVisible(!visible);
                button.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                notifyPaletteVisible(!visible);
                hideBarrier();
                button.setEnabled(true);
                if (!visible) {
                    AccessibilityUtils.sendFocusEvent(subMenuRecyclerView.getChildAt(0));
                }
                layoutViews(getActivity());
            }
        });

        animator.start();
        // Activation flips as soon as the animation starts, not at its end, so it already shows
        // the target state.
        button.setActivated(!button.isActivated());

        // The description names the next action: after a hide (visible was true) the button reads
        // as show pattern, and after a show it reads as hide pattern.
        final String contentDescription;
        if (visible) {
            contentDescription = getResources().getString(R.string.content_desc_app_camera_show_pattern);
        }
        else {
            contentDescription = getResources().getString(R.string.content_desc_app_camera_hide_pattern);
        }
        showPatternButton.setContentDescription(contentDescription);
    }

    // Consumes every touch on the barrier while the sub menu animates.
    private static boolean onBarrierTouch(View v, MotionEvent event, boolean mine) {
        return true;
    }

    private void showBarrier() {
        barrierView.setVisibility(View.VISIBLE);
    }

    private void hideBarrier() {
        barrierView.setVisibility(View.GONE);
    }

    /**
     * The pattern adapter is built for the sub menu recycler, so that recycler has to be looked up
     * first.
     */
    private void initViews() {
        mainRecyclerView = findMainRecycler();
        paletteAdapter = createPaletteAdapter();
        subMenuRecyclerView = (RecyclerView) findChildView(R.id.livePanelSubMenuRecyclerView);
        patternAdapter = createPatternAdapter(subMenuRecyclerView);
    }

    /**
     * Calls setSaving on the camera only when it implements CameraEventListener; otherwise nothing
     * happens.
     */
    protected void notifyPatternVisible(boolean visible) {
        if (camera instanceof CameraEventListener) {
            ((CameraEventListener) camera).setSaving(visible);
        }
    }

    /**
     * Forwards to setTouchable under the same CameraEventListener check.
     */
    protected void notifyPaletteVisible(boolean visible) {
        if (camera instanceof CameraEventListener) {
            ((CameraEventListener) camera).setTouchable(visible);
        }
    }

    /**
     * Forwards the button to setOverlay under the same CameraEventListener check.
     */
    protected void notifyPatternToggled(View toggleButton, boolean visible){
        if (camera instanceof CameraEventListener) {
            ((CameraEventListener) camera).setOverlay(toggleButton, visible);
        }
    }

    /** Sets the callback which is called when a pattern item is clicked. */
    protected void setupPatternListener(){
        // A tap on a pattern-type item is logged as a tryout start and passed to
        // onPatternItemSelected with its adapter position.
        patternAdapter.setTriggerListener(MultiBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                LiveBaseFragment.logTryoutStart();
                BaseLivePanel.this.onPatternItemSelected(event.getPosition());
                return true;
            }
        });
    }

    void setupPaletteListeners() {
        // A tap on a color item goes to onPaletteItemSelected in the same way.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                LiveBaseFragment.logTryoutStart();
                BaseLivePanel.this.onPaletteItemSelected(event.getPosition());
                return true;
            }
        });

        // The NONE item takes the effect off: it selects itself, resets the panel, sets the
        // pattern button to GONE, collapses the sub menu and empties the pattern list. Setting
        // GONE also fires the global layout listener, which reports the button to the camera with
        // visible true.
        paletteAdapter.setTriggerListener(MultiBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                LiveBaseFragment.logTryoutStart();
                paletteAdapter.setSelectedPosition(event.getPosition());
                paletteAdapter.notifyItemChanged(paletteAdapter.getSelectedPosition());
                resetPanel();
                showPatternButton.setVisibility(View.GONE);
                hideSubMenu();
                patternAdapter.clear();
                return true;
            }
        });
    }

    @Override
    protected void onPatternItemSelected(int position) {
        // Select Pattern
        patternAdapter.setSelectedPosition(position);
        patternAdapter.notifyItemChanged(position);
        // A pattern needs a color, so with no palette selected the first palette is chosen; its
        // effect is not applied here.
        if (paletteAdapter.getSelectedPosition() == RecyclerAdapter.NO_POSITION) {
            paletteAdapter.setSelectedPosition(0);
        }

        // Expects the selected position to hold an item, whose data is stored as the pattern in
        // skuUnit before the filter runs.
        BasePatternAdapter.PatternItem pattern = patternAdapter.getSelectedItem();
        skuUnit.setPattern(pattern.getData());
        RecyclerViewUtils.scrollToItemWithRetry(subMenuRecyclerView, position);
        runFilterTask();
    }

    @Override
    protected void onPaletteItemSelected(int position) {
        // Select color
        paletteAdapter.setSelectedPosition(position);
        paletteAdapter.notifyItemChanged(position);
        RecyclerViewUtils.scrollToItemWithRetry(mainRecyclerView, position);

        // The palette is applied and the layout updated before the patterns reload. runFilterTask
        // waits for prepareApplyPattern to complete, so the filter sees the default pattern of the
        // new palette.
        applyPaletteSelection(((ColorItemAdapter.ColorItem)paletteAdapter.getSelectedItem()).getPalette());
        layoutViews(getActivity());
        prepareApplyPattern().subscribe(RxObservers.onComplete(this::runFilterTask));
    }

    protected io.reactivex.Completable prepareApplyPattern() {
        // The palette is stored and marked in skuUnit before loadPatterns reads
        // skuUnit.getPatterns(), so the pattern list matches the new palette.
        skuUnit.setPalette(((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
        skuUnit.markApplied();
        return loadPatterns().andThen(io.reactivex.Completable.fromCallable(BaseLivePanel.this::selectDefaultPattern));
    }

    private Object selectDefaultPattern() throws Exception {
        // An index of -1 or below means no match, and the first pattern is selected instead; an
        // index of 3, for example, selects position 3.
        final int patternIndex = getPatternIndex();
        if (patternIndex > -1) {
            Objects.requireNonNull(getPatternAdapter()).setSelectedPosition(patternIndex);
        } else {
            patternAdapter.setSelectedPosition(0);
        }

        return io.reactivex.Completable.complete();
    }

    @Override
    protected MultiBrandPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    @Override
    protected RecyclerView getSubMenuRecyclerView() {
        return subMenuRecyclerView;
    }

    @Override
    protected ColorItemAdapter<?, ?> getPaletteAdapter() {
        return paletteAdapter;
    }

    @Override
    protected void setupPanel() {
        final BusySession busySession = createBusySession();
        // The busy session is closed in doFinally, so it closes on completion and on error alike.
        loadPanel()
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .doFinally(busySession::close)
                .subscribe(RxObservers.onComplete(() -> {
                    hideSubMenu();
                    hideTopBarOverlays(getActivity());
                    // With a palette selected its effect is applied and the filter runs; with none
                    // the camera state is updated with false.
                    if(paletteAdapter.getSelectedPosition() != RecyclerAdapter.NO_POSITION) {
                        applyPaletteSelection(((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette());
                        runFilterTask();
                    } else {
                        updateCameraState(false);
                    }
                }));
    }

    @Override
    protected boolean isPatternSelectable() {
        // Needs an existing adapter whose selected position is valid, in addition to the base
        // rule.
        boolean selectable = getPatternAdapter() != null && getPatternAdapter().isValidPosition(getPatternAdapter().getSelectedPosition());
        return super.isPatternSelectable() && selectable;
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView view) {
        return new MultiBrandPatternAdapter.LivePatternAdapter(this, view);
    }

    @Override
    public void onPanelShown() {
        // Does nothing until the panel is ready or while there are no palettes. Otherwise it
        // resets the panel and selects the position that randomExcluding returns for the palette
        // count and the current selection, which also reloads the patterns and reruns the filter.
        if(!isReady()) {
            return;
        }
        final int size = paletteAdapter.getDataCount();
        if(size == 0) {
            return;
        }
        resetPanel();
        onPaletteItemSelected(randomExcluding(size, paletteAdapter.getSelectedPosition()));
    }

    @Override
    public void layoutViews(Activity activity) {
        // Sets the accessibility order only when the activity passes ActivityGuard. The chain runs
        // top bar, preview text, watermark, then the brand name when shown or else the back
        // button, and separately pattern button, main menu, category container, media buttons,
        // mode container; the sub menu comes before the back button.
        if (ActivityGuard.of(activity).pass()) {
            View cameraTopBarContainer = activity.findViewById(R.id.cameraTopBarContainer);
            View brandWatermarkContainer = activity.findViewById(R.id.brand_watermark_container);
            View consultationModePreviewText = activity.findViewById(R.id.consultation_mode_preview_text);
            View liveMakeUpMainMenu = activity.findViewById(R.id.live_makeup_main_menu);
            View liveCameraCategoryContainer = activity.findViewById(R.id.liveCameraCategoryContainer);
            View cameraMediaButtonContainer = activity.findViewById(R.id.cameraMediaButtonContainer);
            View liveCamShowPatternButton = activity.findViewById(R.id.liveCamShowPatternButton);
            View liveCamShowSubMenuRecyclerView = activity.findViewById(R.id.livePanelSubMenuRecyclerView);

            AccessibilityUtils.setTraversalBefore(cameraTopBarContainer, R.id.consultation_mode_preview_text);
            AccessibilityUtils.setTraversalBefore(consultationModePreviewText, R.id.brand_watermark_container);
            AccessibilityUtils.setTraversalBefore(brandWatermarkContainer, isBrandNameShown() ? R.id.product_brand_name : R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalBefore(liveCamShowSubMenuRecyclerView, R.id.onebrand_back_button);
            AccessibilityUtils.setTraversalBefore(liveCamShowPatternButton, R.id.live_makeup_main_menu);
            AccessibilityUtils.setTraversalBefore(liveMakeUpMainMenu, R.id.liveCameraCategoryContainer);

            AccessibilityUtils.setTraversalBefore(liveCameraCategoryContainer, R.id.cameraMediaButtonContainer);
            AccessibilityUtils.setTraversalBefore(cameraMediaButtonContainer, R.id.cameraModeContainer);
        }
    }

    protected int getLayoutResId() {
        return R.layout.panel_unit_live_2gridview;
    }

    boolean isBrandNameShown() {
        // True only when a palette is selected, the vendor is non-empty and not "Noft", and the
        // color name is non-empty; an empty vendor, for example, gives false. A null adapter
        // counts as no selection.
        int selectedPosition = paletteAdapter != null ? paletteAdapter.getSelectedPosition() : RecyclerAdapter.NO_POSITION;
        if(selectedPosition != RecyclerAdapter.NO_POSITION) {
            final String lookName = skuUnit.getSku().getVendor();
            final String colorName = ((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getPalette().getName();
            return (!"Noft".equals(lookName) && !TextUtils.isEmpty(lookName) && !TextUtils.isEmpty(colorName));
        } else {
            return false;
        }
    }

    @Override
    protected boolean hasSubMenu() {
        return true;
    }

}
