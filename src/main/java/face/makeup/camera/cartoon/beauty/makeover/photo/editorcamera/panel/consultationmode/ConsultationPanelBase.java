/*
 * Runs a camera makeup panel with a colour list in the main recycler and a pattern list in a
 * sub-menu recycler, which the eyelashesMenu button opens and closes. initAndLoad rebuilds both
 * adapters, fills the colour list from skuController's palettes and returns a Completable that
 * loads the patterns, then shows the button only when there is a real choice. Picking a colour
 * pushes its palette to skuController, selects the palette's pattern, reloads the patterns and
 * reruns the filter. While a show or hide animation from Animations plays, barrierView swallows
 * touches, and the host's saving, touchable and overlay states are updated through
 * CameraPanelHost.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.pf.common.rx.RxObservers;
import com.pf.common.utility.ResourceUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.BusySession;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraPanelHost;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BaseItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import w.BarrierView;

public abstract class ConsultationPanelBase extends OneBrandBasePanel {
    /**
     * Clears the overlay on the button after any layout change. It is kept in a field so the same
     * instance can be removed when the root view detaches.
     */
    private final View.OnLayoutChangeListener layoutChangeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
        this.onLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom);
    };


    /**
     * Marks the button as an overlay each time its visibility changes from VISIBLE to anything
     * else. Starting from VISIBLE means the first hide already counts.
     */
    private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener =
            new ViewTreeObserver.OnGlobalLayoutListener() {
                private int lastVisibility = View.VISIBLE;

                @Override
                public void onGlobalLayout() {
                    // Comparing with the last seen value limits setOverlay to one call per
                    // visibility change, not one per layout pass.
                    if (eyelashesMenu.getVisibility() != lastVisibility) {
                        lastVisibility = eyelashesMenu.getVisibility();
                        if (lastVisibility != View.VISIBLE) {
                            setOverlay(eyelashesMenu, true);
                        }
                    }
                }
            };

    private BarrierView barrierView;
    /**
     * Holds the colour list; its adapter is replaced by initColorAdapter and onPanelIndexChanged.
     */
    RecyclerView categoryFlipper;
    /**
     * Holds the pattern list shown in the sub-menu; its visibility is what the toggle and hide
     * logic test.
     */
    RecyclerView seekBarUnit;
    View productInfoView, eyelashesMenu;
    protected ColorItemAdapter<?, ?> colorAdapter;
    protected OneBrandPatternAdapter patternAdapter;
    /** Told of every panel index change; none unless the host sets one. */
    LiveBaseFragment.IndexListener indexListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, since the fragment returns the view to its container.
        rootView = inflater.inflate(getLayoutResId(), container, false);
        // On attach, the overlay on the pattern button is cleared if the layout has one. On
        // detach, the listeners added in setupBarrierAndMenu are removed.
        rootView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                View patternButton =  v.findViewById(R.id.liveCamShowPatternButton);
                if (patternButton != null) {
                    setOverlay(patternButton, false);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                if (eyelashesMenu != null) {
                    setOverlay(eyelashesMenu, true);
                    eyelashesMenu.removeOnLayoutChangeListener(layoutChangeListener);
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(globalLayoutListener);
                }
                // The listener removes itself after the first detach, so a later reattach does not
                // run either callback.
                rootView.removeOnAttachStateChangeListener(this);
            }
        });

        return rootView;
    }

    @Override
    protected void setupMenuButtons() {
        super.setupMenuButtons();
        // The button and barrier must be wired before the sub-menu can be toggled; findViews then
        // builds fresh adapters.
        setupBarrierAndMenu();

        findViews();
    }

    /**
     * The colour list is filled when this is called. The pattern UI step runs only after the
     * returned Completable is subscribed and loadItems finishes.
     */
    protected io.reactivex.Completable initAndLoad() {
        findViews();

        initColorAdapter();

        return loadPatternsRx();
    }

    void initColorAdapter() {
        // Binds the panel's SkuUnit to the adapter before it is cleared and refilled. Trigger
        // listeners are registered last, on the adapter that is now in the recycler.
        new SkuUnit(skuController.getSkuPanel()).bindItem(colorAdapter);
        colorAdapter.clear();
        colorAdapter.setItems(skuController.getPalettes());
        categoryFlipper.setAdapter(colorAdapter);

        registerPaletteListeners();
    }

    /**
     * The UI work waits for loading and is moved to the main thread, because it touches views and
     * attaches the adapter only once it holds the loaded items.
     */
    io.reactivex.Completable loadPatternsRx() {
        patternAdapter.clear();
        return patternAdapter.loadItems(skuController.getPatterns()).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).ignoreElement().andThen(io.reactivex.Completable.fromCallable(() -> {
            // With 0 or 1 item the button becomes INVISIBLE (it keeps its layout space), and the
            // global layout listener then marks it as an overlay; with 3 items it stays VISIBLE.
            // Activated mirrors whether the sub-menu is open.
            eyelashesMenu.setVisibility(patternAdapter.getItemCount() <= 1 ? View.INVISIBLE : View.VISIBLE);
            eyelashesMenu.setActivated(seekBarUnit.getVisibility() == View.VISIBLE);

            seekBarUnit.setAdapter(patternAdapter);
            registerPatternListener();

            // A hidden button cannot close the sub-menu, so an open sub-menu is collapsed here.
            if (eyelashesMenu.getVisibility() != View.VISIBLE) {
                hideSubMenuAnimated();
            }

            return io.reactivex.Completable.complete();
        }));
    }

    /**
     * Resets the button every time, but animates only when the sub-menu is visible, so repeated
     * calls do nothing more. The barrier blocks touches for the length of the animation, and the
     * host is left non-touchable when it ends.
     */
    void hideSubMenuAnimated() {
        eyelashesMenu.setActivated(false); // reset button state
        if (seekBarUnit.getVisibility() == View.VISIBLE) {
            Animator animator = Animations.hide(seekBarUnit, eyelashesMenu, productInfoView);
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    showBarrier();
                    setSaving(false);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    setTouchable(false);
                    hideBarrier();
                }
            });
            animator.start();
        }
    }

    /**
     * The new and old bounds are ignored; any layout change counts.
     */
    private void onLayoutChanged(View v, int left, int top, int right, int bottom,
                                 int oldLeft, int oldTop, int oldRight, int oldBottom) {
        setOverlay(v, false);
    }

    private void setupBarrierAndMenu() {
        barrierView = (BarrierView) findChildView(R.id.showAnimBarrierView);
        barrierView.setOnBarrierTouchListener(ConsultationPanelBase::onBarrierTouch);

        productInfoView = findChildView(R.id.product_item_info);
        eyelashesMenu = findChildView(R.id.liveCamShowPatternButton);
        eyelashesMenu.setOnClickListener(view -> toggleSubMenu(view));
        eyelashesMenu.addOnLayoutChangeListener(layoutChangeListener);
        eyelashesMenu.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
    }

    /**
     * Hides only when the button is activated and the sub-menu is visible; every other case shows.
     * isVisible is taken before the animation, so the listener works from the old state. For
     * example, a closed sub-menu gives isVisible false, so saving is set true at start and
     * touchable true at end.
     */
    private void toggleSubMenu(View v) {
        boolean isVisible = seekBarUnit.getVisibility() == View.VISIBLE;
        Animator animator;
        if (!v.isActivated() || !isVisible) {
            animator = Animations.show(seekBarUnit, eyelashesMenu, productInfoView);
        } else {
            animator = Animations.hide(seekBarUnit, eyelashesMenu, productInfoView);
        }
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                showBarrier();
                setSaving(!isVisible);
                // Disabling the button during the animation stops a second tap from starting an
                // overlapping animator.
                v.setEnabled(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                setTouchable(!isVisible);
                hideBarrier();
                v.setEnabled(true);
            }
        });
        animator.start();
        // Activation flips immediately after start rather than at the end of the animation.
        v.setActivated(!v.isActivated()); // toggle state
    }

    private void showBarrier() {
        barrierView.setVisibility(View.VISIBLE);
    }

    private void hideBarrier() {
        barrierView.setVisibility(View.GONE);
    }

    /**
     * Returns true for every touch, so nothing under the barrier gets input while it is visible.
     * The extra arguments are ignored.
     */
    private static boolean onBarrierTouch(View v, MotionEvent event, boolean isVisible) {
        return true; // consume event
    }

    /**
     * Each call makes a new pattern adapter for the sub-menu recycler, so listeners must be
     * registered again after it runs.
     */
    private void findViews() {
        categoryFlipper = getMainMenuRecycler();
        colorAdapter = createPaletteAdapter();

        seekBarUnit = (RecyclerView) findChildView(R.id.livePanelSubMenuRecyclerView);
        patternAdapter = createPatternAdapter(seekBarUnit);
    }

    protected void setSaving(boolean isSaving) {
        // If the host is not a CameraPanelHost, this and the two methods below do nothing.
        if (camera instanceof CameraPanelHost) {
            ((CameraPanelHost) camera).setSaving(isSaving);
        }
    }

    protected void setTouchable(boolean isTouchable) {
        if (camera instanceof CameraPanelHost) {
            ((CameraPanelHost) camera).setTouchable(isTouchable);
        }
    }

    protected void setOverlay(View v, boolean isOverlay) {
        if (camera instanceof CameraPanelHost) {
            ((CameraPanelHost) camera).setOverlay(v, isOverlay);
        }
    }

    protected void registerPatternListener() {
        // A tap on a PATTERN-type item logs a try-out start and selects that position through
        // setPatternIndex.
        patternAdapter.setTriggerListener(OneBrandPatternAdapter.LivePatternAdapter.ViewType.PATTERN.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent trigger) {
                LiveBaseFragment.logTryoutStart();
                setPatternIndex(trigger.getPosition());
                return true;
            }
        });
    }

    void registerPaletteListeners() {
        colorAdapter.setTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.COLOR.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent trigger) {
                LiveBaseFragment.logTryoutStart();
                setMenuIndex(trigger.getPosition());
                return true;
            }
        });
        // The NONE item selects its own position and then resets the panel, which hides the
        // button, collapses the sub-menu and clears the patterns.
        colorAdapter.setTriggerListener(OneBrandPaletteAdapter.LivePaletteAdapter.ViewType.NONE.ordinal(), new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent trigger) {
                LiveBaseFragment.logTryoutStart();
                colorAdapter.setSelectedPosition(trigger.getPosition());
                resetSkuPanel();
                return true;
            }
        });
    }

    @Override
    protected void setPatternIndex(int index) {
        patternAdapter.setSelectedPosition(index);
        // A pattern needs a colour to apply to, so when no colour is selected the first position
        // is chosen.
        if (colorAdapter.getSelectedPosition() == RecyclerView.NO_POSITION) {
            colorAdapter.setSelectedPosition(0);
        }

        RecyclerViewUtils.scrollToItemWithRetry(seekBarUnit, index);
        runFilterTask();
    }

    @Override
    protected void setMenuIndex(int index) {
        colorAdapter.setSelectedPosition(index);
        RecyclerViewUtils.scrollToItemWithRetry(categoryFlipper, index);
        final SkuUnit2.Palette palette = ((ColorItemAdapter.ColorItem) colorAdapter.getCurrentItem()).getPalette();
        skuController.setPalette(palette);
        skuController.markApplied();
        onSkuItemSelected(palette);
        setPatternIndex(patternAdapter.getPosition(palette.getPattern()));

        selectPaletteAndLoad().subscribe(RxObservers.onComplete(() -> {
            runFilterTask();
        }));
    }

    // after palette selection
    protected io.reactivex.Completable selectPaletteAndLoad() {
        // Sets the palette again from the current colour item before reloading, so loadPatternsRx
        // reads that palette's patterns. After loading, getPatternIndex picks the selection; a
        // result of -1 falls back to position 0.
        skuController.setPalette(((ColorItemAdapter.ColorItem) colorAdapter.getCurrentItem()).getPalette());

        return loadPatternsRx().andThen(io.reactivex.Completable.fromCallable(() -> {
            int patternIndex = getPatternIndex();
            if (patternIndex > -1) {
                patternAdapter.setSelectedPosition(patternIndex);
            } else {
                // always apply first item if no provide index
                patternAdapter.setSelectedPosition(0);
            }
            return io.reactivex.Completable.complete();
        }));
    }

    /**
     * Position 0 counts as no colour here. For example, selected -1 and main menu index 0, with an
     * SKU present, gives 1. Without an SKU, 0 or a negative value is written back as it is.
     */
    protected int resolveColorIndex() {
        int colorIndex = colorAdapter.getSelectedPosition();
        if (colorIndex <= 0) {
            colorIndex = getMainMenuIndex();
        }
        if (colorIndex <= 0 &&
                skuController.hasSku()) {
            colorIndex = 1;
        }
        colorAdapter.setSelectedPosition(colorIndex);

        return colorIndex;
    }

    /**
     * Unlike colours, position 0 is a valid pattern; only negative values fall back. For example,
     * -1 and getPatternIndex -1, with an SKU present, gives 0.
     */
    protected int resolvePatternIndex() {
        int patternIndex = patternAdapter.getSelectedPosition();
        if (patternIndex <= -1) {
            patternIndex = getPatternIndex();
        }
        if (patternIndex <= -1 &&
                skuController.hasSku()) {
            patternIndex = 0;
        }
        patternAdapter.setSelectedPosition(patternIndex);

        return patternIndex;
    }

    @Override
    protected void resetSkuPanel() {
        super.resetSkuPanel();

        // GONE makes the global layout listener mark the button as an overlay. The sub-menu is
        // collapsed before its patterns are cleared.
        eyelashesMenu.setVisibility(View.GONE);
        hideSubMenuAnimated();

        clearPatterns();
    }

    protected void clearPatterns() {
        patternAdapter.clear();
    }

    @Override
    protected OneBrandPatternAdapter getPatternAdapter() {
        return patternAdapter;
    }

    @Override
    protected RecyclerView getMenuRecycler() {
        return seekBarUnit;
    }

    @Override
    protected ColorItemAdapter<?, ?> getPrimaryController() {
        return colorAdapter;
    }

    @Override
    protected void setSkuApplied(final boolean applied) {
        // The busy session closes in doFinally, so it ends on both completion and error.
        BusySession session = createBusySession();
        initAndLoad().observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).doFinally(session::close).subscribe(RxObservers.onComplete(() -> {
            hideSubMenuAnimated();

            // Indices are resolved after the menu selection is updated, so their fallbacks see the
            // reloaded adapters.
            updateMenuSelection();

            resolveColorIndex();
            resolvePatternIndex();

            // When resolveColorIndex leaves no selection, the filter state is turned off instead
            // of applying a palette. With a selection, the filter runs only when applied is true.
            if (colorAdapter.getSelectedPosition() != RecyclerAdapter.NO_POSITION) {
                onPanelIndexChanged(getPanelIndex());
                onSkuItemSelected(((ColorItemAdapter.ColorItem) colorAdapter.getCurrentItem()).getPalette());
                if (applied) {
                    runFilterTask();
                }
            } else {
                updateFilterState(false);
            }
        }));
    }

    @Override
    protected boolean hasValidSelection() {
        // A selection is valid only if the pattern adapter exists and its selected position is in
        // range, on top of the base class checks.
        boolean patternCheck = getPatternAdapter() != null &&
                getPatternAdapter().isValidPosition(getPatternAdapter().getSelectedPosition());
        return super.hasValidSelection() && patternCheck;
    }

    @Override
    protected OneBrandPatternAdapter createPatternAdapter(RecyclerView patternRecyclerView) {
        return new OneBrandPatternAdapter.LivePatternAdapter(this, patternRecyclerView);
    }

    /**
     * Tells the listener, rebinds the colour list to the new index, stores the index as the SKU
     * panel's pattern index and rotates the tool view.
     */
    @Override
    protected void onPanelIndexChanged(int panelIndex) {
        if (indexListener != null) {
            indexListener.onIndexSelected(panelIndex);
        }

        BaseItemAdapter<?, ?> baseItemAdapter = getItemAdapter();
        if (categoryFlipper != null && baseItemAdapter != null) {
            // Detaching and reattaching the adapter makes the RecyclerView rebind every row after
            // the selection changes.
            categoryFlipper.setAdapter(null);
            colorAdapter.selectPosition(panelIndex);
            colorAdapter.notifyItemsChanged();
            categoryFlipper.setAdapter(baseItemAdapter);
        }

        if (skuController != null && skuController.getSkuPanel() != null) {
            skuController.getSkuPanel().setPatternIndex(panelIndex);
        }

        if (getView() != null) {
            // the looked-up back button is not used
            findChildView(R.id.one_brand_back_button_icon);
            View toolView = findChildView(R.id.toolView);
            float rotation = 0.0f;
            // Index 0 gives 0°, 1 gives 90° and 3 gives 270°. Any other index, including 2, keeps
            // 0°.
            switch (panelIndex) {
                case 0:
                    rotation = 0.0f;
                    break;
                case 1:
                    rotation = 90.0f;
                    break;
                case 3:
                    rotation = 270.0f;
                    break;
            }

            if (toolView != null) {
                toolView.setRotation(rotation);
            }
        }
    }

    /**
     * This is the adapter that onPanelIndexChanged reattaches; subclasses may return another one.
     */
    protected BaseItemAdapter<?, ?> getItemAdapter() {
        return colorAdapter;
    }

    /** Builds the panel's colour adapter; by default the panel's secondary controller. */
    protected ColorItemAdapter<?, ?> createPaletteAdapter() {
        return getSecondaryController();
    }

    protected int getLayoutResId() {
        return R.layout.panel_unit_live_2gridview_onebrand;
    }

    @Override
    protected boolean isBrandHidden() {
        return true;
    }

    @Override
    public void onPanelShown() {
        if (!isInSecondList()) {
            return;
        }

        final int colorMenuSize = colorAdapter.getItemCount();
        if (colorMenuSize == 0) {
            return;
        }

        resetSkuPanel();
        final int renewIndex = randomExcluding(colorMenuSize, colorAdapter.getSelectedPosition());
        setMenuIndex(renewIndex);
    }

    /**
     * Each animator set runs in two steps: a relative turn of the arrow, then the list and other
     * views moving together. Show turns the arrow +90° and hide turns it −90°, so a show followed
     * by a hide returns to the same angle.
     */
    static final class Animations {
        static Animator show(View meatBall, View arrow, View petals) {
            AnimatorSet petalsAnimatorSet = new AnimatorSet();
            if (petals == null) {
                petalsAnimatorSet.playTogether(slideIn(meatBall), slideOutPattern(arrow));
            } else {
                petalsAnimatorSet.playTogether(slideIn(meatBall), slideOutPattern(arrow), slideOutPattern(petals));
            }
            petalsAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animator) {
                    // The list is made visible when the second step starts, after the arrow turn,
                    // so it fades in from alpha 0.
                    meatBall.setVisibility(View.VISIBLE);
                }
            });

            AnimatorSet dumpAnimatorSet = new AnimatorSet();
            dumpAnimatorSet.playSequentially(
                    rotateTo(arrow, 90f),
                    petalsAnimatorSet);
            return dumpAnimatorSet;
        }

        static Animator hide(View meatBall, View arrow, View petals) {
            AnimatorSet petalsAnimatorSet = new AnimatorSet();
            if (petals == null) {
                petalsAnimatorSet.playTogether(fadeOut(meatBall), translateOut(arrow));
            } else {
                petalsAnimatorSet.playTogether(fadeOut(meatBall), translateOut(arrow), translateOut(petals));
            }
            petalsAnimatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // GONE is set only at the end, so the fade-out stays visible.
                    meatBall.setVisibility(View.GONE);
                }
            });

            AnimatorSet dumpAnimatorSet = new AnimatorSet();
            dumpAnimatorSet.playSequentially(
                    rotateTo(arrow, -90f),
                    petalsAnimatorSet);
            return dumpAnimatorSet;
        }

        /**
         * Moves up by t3dp over 231 ms, then back down the same amount over 330 ms. The 561 ms
         * total matches the 0→1 fade, and the net movement is zero.
         */
        private static Animator slideIn(final View v) {
            float dy = -ResourceUtils.getDimension(R.dimen.t3dp);
            Animator startTranslation = translateY(231L, v, dy);
            startTranslation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    translateY(330L, v, -dy).start();
                }
            });

            Animator startAlpha = alpha(561L, v, 0f, 1f);

            AnimatorSet translucentSet = new AnimatorSet();
            translucentSet.playTogether(startTranslation, startAlpha);
            return translucentSet;
        }

        private static Animator fadeOut(View v) {
            return alpha(561L, v, 1f, 0f);
        }

        private static Animator rotateTo(View v, float degree) {
            return rotate(264L, v, degree);
        }

        /**
         * Moves up by the container height over 264 ms, then up 4dp over 99 ms and down 4dp over
         * 132 ms. The net offset is minus the container height, which translateOut reverses.
         */
        private static Animator slideOutPattern(final View v) {
            float dy = -ResourceUtils.getDimension(R.dimen.consultation_camera_pattern_container_height);
            Animator startTranslation = translateY(264L, v, dy);
            startTranslation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // These follow-up animators are created when the previous step ends, so they
                    // read the translation reached at that point.
                    Animator testTranslation = translateY(99L, v, -ResourceUtils.getDimension(R.dimen.t4dp));
                    testTranslation.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            translateY(132L, v, ResourceUtils.getDimension(R.dimen.t4dp)).start();
                        }
                    });
                    testTranslation.start();
                }
            });

            return startTranslation;
        }

        private static Animator translateOut(View v) {
            // Moves down by the container height over 561 ms, undoing slideOutPattern's net
            // offset.
            float a = ResourceUtils.getDimension(R.dimen.consultation_camera_pattern_container_height);
            return translateY(561L, v, a);
        }

        private static Animator translateY(long durationTimePx, View target, float verticalOffset) {
            // The end value is fixed from the translation when the animator is created, not when
            // it starts. Durations are in milliseconds.
            return ObjectAnimator.ofFloat(target, View.TRANSLATION_Y, target.getTranslationY() + verticalOffset)
                    .setDuration(durationTimePx);
        }

        private static Animator rotate(long durationTimePx, View target, float degree) {
            // Both the start and end angles are read when the animator is created, so it turns
            // from that angle by the given number of degrees.
            return ObjectAnimator.ofFloat(target, View.ROTATION, target.getRotation(), (target.getRotation() + degree))
                    .setDuration(durationTimePx);
        }

        private static Animator alpha(long durationTimePx, View target, float startAlpha, float endAlpha) {
            return ObjectAnimator.ofFloat(target, View.ALPHA, startAlpha, endAlpha)
                    .setDuration(durationTimePx);
        }
    }
}
