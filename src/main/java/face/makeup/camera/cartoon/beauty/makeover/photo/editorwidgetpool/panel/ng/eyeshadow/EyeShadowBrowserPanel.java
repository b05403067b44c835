/*
 * Shows eye shadow palettes in a two-column grid that slides up over the editor, and reports
 * palette picks and panel closes to listeners. A Builder collects the fragment, root view and two
 * SKU helpers; the constructor finds the views, wires the buttons, creates the palette adapter and
 * then the layout manager. While the panel is shown, the toolbar is hidden, the save button is
 * made invisible after its visibility is recorded, and a back callback is registered; hiding
 * reverses each of these steps. loadCategory stores a future, and applySelection waits on it
 * before selecting a palette by id.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyeshadow;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.pf.common.concurrent.FutureHelper;
import com.pf.common.concurrent.FileDownloadCallback;
import com.pf.common.utility.ViewSetUtils;
import com.pf.common.utility.ViewGroupHelper;
import com.pf.common.utility.ActivityGuard;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.types.CategoryType;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.pages.moreview.ActivityStateHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.RecyclerViewUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ViewAnimationUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.EditViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.MoreMakeupActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.RecyclerAdapter;

import java.util.HashMap;
import java.util.Map;

import w.BarrierView;

final class EyeShadowBrowserPanel {
    private final EditViewActivity.PanelFragment fragment ;
    private final View rootView;
    private final SkuUnit2 skuManager;
    private final SkuUnit panelHost;
    private final Drawable shineDrawable;
    private final Drawable colorDrawable;
    private final View topSpaceView;
    private final View closeButton;
    private final View moreButton;
    private final View moreButtonContainer;
    private final View newIconView;
    private final RecyclerView recyclerView;
    private final ViewGroupHelper toolbarGroup;
    private final ViewGroupHelper saveGroup;
    /**
     * Visibility of each save-group view as recorded by show; hide puts each value back and then
     * empties the map.
     */
    private final Map<View, Integer> viewVisibilityMap = new HashMap<>();

    /**
     * Set to true only by hideTopSpaceOnce, which the constructor calls, and never reset here;
     * show passes it to the visibility listener and the back callback passes it on as
     * applySelection.
     */
    private boolean topSpaceHidden;
    private PanelListener panelListener;
    private SelectionListener selectionListener;
    private View.OnClickListener moreClickListener;
    private PaletteBrowserAdapter paletteAdapter;
    /**
     * Starts as a failed future, so applySelection called before any loadCategory reaches
     * onFailure, which ignores the request.
     */
    private ListenableFuture<Boolean> selectionFuture = Futures.immediateFailedFuture(new IllegalStateException("Not yet refresh"));
    /**
     * Id returned by registerCallback while the panel is shown; null when no back callback is
     * registered.
     */
    private Integer pendingCallbackId;

    /**
     * Scrolls only when the item is not already on screen. The cast works because
     * GridLayoutManager extends LinearLayoutManager.
     */
    private static void scrollToPosition(RecyclerView recyclerView, int position) {
        if (!RecyclerViewUtils.isItemShown(recyclerView, position)) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
            // Scroll the item to the top edge.
            layoutManager.scrollToPositionWithOffset(position, 0);
        }
    }

    private void scrollTo(int position) {
        scrollToPosition(recyclerView, position);
    }

    private View getRootView() {
        return rootView;
    }

    protected final <V extends View> V findView(int viewId) {
        return getRootView().findViewById(viewId);
    }

    /**
     * Order matters here: views must be found before the buttons are bound, and setupPalette must
     * run before setupLayoutManager, which reads the adapter's span lookup.
     */
    private EyeShadowBrowserPanel(Builder builder) {
        fragment = builder.fragment;
        rootView = builder.rootView;
        skuManager = builder.skuManager;
        panelHost = builder.panelHost;

        // Consume all touch events on rootView.
        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        Resources res = rootView.getResources();
        shineDrawable = res.getDrawable(R.drawable.colorbtn_eyeshadow_color_shine);
        colorDrawable = res.getDrawable(R.drawable.colorbtn_eyeshadow_color);

        // Find views
        topSpaceView = findView(R.id.topSpace);
        closeButton = findView(R.id.browserCloseButton);
        moreButton = findView(R.id.moreButton);
        moreButtonContainer = findView(R.id.moreButtonContainer);
        newIconView = findView(R.id.panel_beautify_template_new_icon);
        recyclerView = (RecyclerView) findView(R.id.browserRecyclerView);

        FragmentActivity activity = fragment.getActivity();
        // Joins the fragment's help and editing areas with the activity's top toolbar and compare
        // panel, so show and hide can toggle them together; it is null when the activity fails the
        // guard.
        toolbarGroup = ActivityGuard.of(activity).pass() ?
                ViewGroupHelper.fromViews(ViewSetUtils.merge(
                        ViewGroupHelper.fromFragment(fragment, R.id.helpToBcContainer, R.id.editingButtonArea),
                        ViewGroupHelper.fromActivity(activity, R.id.topToolBar, R.id.EditViewComparePanel))) : null;
        saveGroup = ActivityGuard.of(activity).pass() ? ViewGroupHelper.fromActivity(activity, R.id.saveCustomLookButton) : null;

        bindCloseButton();
        bindMoreButton();

        setupPalette();
        setupLayoutManager();

        hideTopSpaceOnce();
    }

    private void bindCloseButton() {
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides first, then reports the close with applySelection set to true.
                hide();
                notifyPanelClosed(true);
            }
        });
    }

    private void bindMoreButton() {
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (moreClickListener != null) {
                    moreClickListener.onClick(v);
                }
                // The new-item badge is cleared on every More tap, whether or not a listener is
                // set.
                newIconView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Setup color palette of recyclerView.
     */
    private void setupPalette() {
        FragmentActivity activity = fragment.getActivity();
        // Without a usable activity no adapter is created. Each call builds a new adapter, and
        // loadCategory calls this again.
        if (!ActivityGuard.of(activity).pass()) {
            return;
        }

        paletteAdapter = new PaletteBrowserAdapter(activity, colorDrawable, shineDrawable, skuManager);

        // One listener serves both the single-color and multi-color item types; it moves the
        // selection to the tapped position and reports it with false as the second argument.
        RecyclerAdapter.TriggerListener triggerListener = new RecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(RecyclerAdapter.TriggerEvent event) {
                paletteAdapter.setSelectedPosition(event.getPosition());

                notifySelection(false);
                return true;
            }
        };
        paletteAdapter.setTriggerListener(PaletteBrowserAdapter.ViewType.PALETTE_SINGLE_COLOR.ordinal(), triggerListener);
        paletteAdapter.setTriggerListener(PaletteBrowserAdapter.ViewType.PALETTE_MULTI_COLOR.ordinal(), triggerListener);

        // The touch callback lets the host put a barrier over the recycler view, tell whether the
        // activity is already showing a barrier, and release that barrier.
        panelHost.bindEditActions(paletteAdapter, new SkuUnit.TouchCallback() {
            @Override
            public boolean isHandled() {
                return fragment.getEditViewActivity().isBarrierShown();
            }

            @Override
            public void setTouchListener(BarrierView.OnBarrierTouchListener listener) {
                fragment.showBarrier(recyclerView, listener);
            }

            @Override
            public void onRelease() {
                fragment.releaseBarrier();
            }
        });
    }

    /**
     * Sends Palette.NONE when the adapter has no selection. Nothing happens without a selection
     * listener.
     */
    private void notifySelection(boolean useAnimation) {
        if (selectionListener != null) {
            if (paletteAdapter.hasSelection()) {
                PaletteBrowserAdapter.BrowserItem item = paletteAdapter.getSelectedItem();
                selectionListener.onPaletteSelected(item.getPalette(), useAnimation);
            } else {
                selectionListener.onPaletteSelected(SkuUnit2.Palette.NONE, useAnimation);
            }
        }
    }

    private void setupLayoutManager() {
        // 2 column setup
        GridLayoutManager layoutManager = new GridLayoutManager(getRootView().getContext(), 2);
        // The adapter's span lookup decides how many of the two columns each item takes.
        layoutManager.setSpanSizeLookup(paletteAdapter.getSpanSizeLookup());
        layoutManager.setMeasurementCacheEnabled(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(paletteAdapter);
    }

    void setPanelListener(PanelListener listener) {
        panelListener = listener;
    }

    private void notifyPanelVisibility(boolean hasTopSpace) {
        if (panelListener != null) {
            panelListener.onPanelVisibility(hasTopSpace);
        }
    }

    private void notifyPanelClosed(boolean applySelection) {
        if (panelListener != null) {
            panelListener.onPanelClosed(applySelection);
        }
    }

    void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    void setMoreClickListener(View.OnClickListener listener) {
        moreClickListener = listener;
    }

    /**
     * Runs once selectionFuture succeeds. If the id is found, the item is selected and scrolled
     * into view; a result of -1 only redraws the items and leaves the selection as it was. A
     * failed future changes nothing.
     */
    void applySelection(final SkuUnit2.Palette palette) {
        FutureHelper.addCallback(selectionFuture, new FileDownloadCallback<Boolean>() {
            @Override
            public void onSuccess(Boolean result) {
                int position = paletteAdapter.findPosition(palette.getId());
                if (position > -1) {
                    paletteAdapter.setSelectedPosition(position);
                    scrollTo(position);
                } else {
                    paletteAdapter.notifyItemsChanged();
                }
            }

            @Override
            public void onFailure(Throwable cause) {
            }
        });
    }

    public void show() {
        // The constructor already called hideTopSpaceOnce, so this second call returns false and a
        // show while the panel is visible returns at once.
        if (isVisible() && !hideTopSpaceOnce()) {
            return;
        }

        // Registering only when the panel is hidden keeps a single back callback per showing.
        if (!isVisible()) {
            registerBackCallback();
        }

        boolean isNewTemplateExisted = ActivityStateHelper.hasNewItems(MoreMakeupActivity.STATE_KEY, CategoryType.fromBeautyMode(BeautyMode.EYE_SHADOW));
        newIconView.setVisibility(isNewTemplateExisted ? View.VISIBLE : View.GONE);

        getRootView().setVisibility(View.VISIBLE);
        toolbarGroup.setVisibility(View.INVISIBLE);

        // The snapshot has to be taken before the save group is made invisible; otherwise
        // INVISIBLE would be recorded and restored.
        snapshotVisibility();
        saveGroup.setVisibility(View.INVISIBLE);

        Animation showAnimation = ViewAnimationUtils.slideAnimation(ViewAnimationUtils.SlideDirection.UP_IN);
        getRootView().clearAnimation();
        getRootView().startAnimation(showAnimation);

        notifyPanelVisibility(topSpaceHidden);
    }

    /**
     * Undoes show in reverse: drops the back callback, reveals the toolbar, restores the save
     * group's recorded visibility, then plays the slide-down animation. Calls while hidden are
     * ignored.
     */
    public void hide() {
        if (!isVisible()) {
            return;
        }

        unregisterBackCallback();

        getRootView().setVisibility(View.INVISIBLE);
        toolbarGroup.setVisibility(View.VISIBLE);

        restoreVisibility();

        Animation hideAnimation = ViewAnimationUtils.slideAnimation(ViewAnimationUtils.SlideDirection.DOWN_OUT);
        getRootView().clearAnimation();
        getRootView().startAnimation(hideAnimation);
    }

    private void snapshotVisibility() {
        viewVisibilityMap.clear();
        saveGroup.forEach(new ViewGroupHelper.ViewAction[]{new ViewGroupHelper.ViewAction() {
            @Override
            public void apply(View view) {
                recordVisibility(view);
            }
        }});
    }

    private void recordVisibility(View view) {
        // A later record for the same view replaces the earlier one.
        Integer prev = viewVisibilityMap.put(view, view.getVisibility());
    }

    /**
     * Clearing the map after restoring means a second hide, or one without a snapshot, sets
     * nothing.
     */
    private void restoreVisibility() {
        for (Map.Entry<View, Integer> entry : viewVisibilityMap.entrySet()) {
            entry.getKey().setVisibility(entry.getValue());
        }
        viewVisibilityMap.clear();
    }

    /**
     * When back is pressed, the panel hides and reports a close with topSpaceHidden as
     * applySelection.
     */
    private void registerBackCallback() {
        EditViewActivity activity = fragment.getEditViewActivity();
        if (activity != null) {
            pendingCallbackId = activity.registerCallback(new Runnable() {
                @Override
                public void run() {
                    hide();
                    notifyPanelClosed(topSpaceHidden);
                }
            });
        }
    }

    private void unregisterBackCallback() {
        EditViewActivity activity = fragment.getEditViewActivity();
        if (activity != null && pendingCallbackId != null) {
            activity.unregisterCallback(pendingCallbackId);
        }
        // The id is cleared even when no activity is available, so a stale id is never
        // unregistered later.
        pendingCallbackId = null;
    }

    public boolean isVisible() {
        return getRootView().getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing until setupPalette has created an adapter.
     */
    public void updateSelectedPalette(SkuUnit2.Palette p) {
        if (paletteAdapter != null) {
            paletteAdapter.refreshById(p.getId());
        }
    }

    /**
     * Force show more button.
     */
    private boolean hideTopSpaceOnce() {
        // Returns true only on the first call. That call also removes the top space, reveals the
        // More button container and resets the panel's translationY to 0.
        if (topSpaceHidden) {
            return false;
        }

        topSpaceHidden = true;
        topSpaceView.setVisibility(View.GONE);

        moreButtonContainer.setVisibility(View.VISIBLE);
        getRootView().setTranslationY(0.0F);
        return true;
    }

    /**
     * Values are passed to the constructor unchecked; the constructor uses fragment, rootView and
     * panelHost directly, so these must be set before build.
     */
    public static final class Builder {
        private EditViewActivity.PanelFragment fragment;
        private View rootView;
        private SkuUnit2 skuManager;
        private SkuUnit panelHost;

        EyeShadowBrowserPanel.Builder setFragment(EditViewActivity.PanelFragment fragment) {
            this.fragment = fragment;
            return this;
        }

        public EyeShadowBrowserPanel.Builder setRootView(View rootView) {
            this.rootView = rootView;
            return this;
        }

        public EyeShadowBrowserPanel.Builder setSkuManager(SkuUnit2 skuManager) {
            this.skuManager = skuManager;
            return this;
        }

        EyeShadowBrowserPanel.Builder setPanelHost(SkuUnit panelHost) {
            this.panelHost = panelHost;
            return this;
        }

        public EyeShadowBrowserPanel build() {
            return new EyeShadowBrowserPanel(this);
        }
    }

    final ListenableFuture<Boolean> loadCategory(EyeShadowPanel.PaletteCategory category) {
        // A null or UNDEFINED category returns an immediate false and leaves selectionFuture
        // unchanged, so earlier applySelection waiters are unaffected.
        if (category == null || category == EyeShadowPanel.PaletteCategory.UNDEFINED) {
            return Futures.immediateFuture(false);
        }

        // A fresh adapter and layout manager are built for every category except when the current
        // adapter is on FAVORITE; in that case the existing adapter is reused.
        if (paletteAdapter.getCategory() != EyeShadowPanel.PaletteCategory.FAVORITE) {
            setupPalette();
            setupLayoutManager();
        }

        // Stored so applySelection calls made after this point wait for this category to load.
        selectionFuture = paletteAdapter.selectCategory(category);
        return selectionFuture;
    }

    /**
     * Selects the palette with the given name, if the adapter holds it.
     */
    final void selectPaletteByName(String ymkName) {
        // An unknown name is ignored. Unlike a tap, this updates the adapter without notifying the
        // selection listener.
        int position = paletteAdapter.findPosition(ymkName);
        if (position < 0) {
            return;
        }

        paletteAdapter.setSelectedPosition(position);
        paletteAdapter.notifyItemsChanged();
    }

    /**
     * onPanelVisibility receives topSpaceHidden. onPanelClosed receives true from the close button
     * and topSpaceHidden from the back callback.
     */
    interface PanelListener {
        void onPanelVisibility(boolean hasTopSpace);

        void onPanelClosed(boolean applySelection);
    }

    /**
     * The second argument is false for taps and true when refreshSelection resends the current
     * selection.
     */
    interface SelectionListener {
        void onPaletteSelected(SkuUnit2.Palette selected, boolean isPreview);
    }


    /**
     * Notifies the selection listener of the current selection again.
     */
    final void refreshSelection() {
        // Passes true, whereas a tap passes false, so the listener can tell a resend from a new
        // pick.
        notifySelection(true);
    }
}
