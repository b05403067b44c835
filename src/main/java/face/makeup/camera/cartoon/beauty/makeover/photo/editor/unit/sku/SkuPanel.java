package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pf.common.utility.ActivityGuard;
import com.pf.ymk.model.BeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

/**
 * The SKU (product) part of a makeup panel as a {@link SkuUnit2} drives it: which SKU is
 * selected, whether the list and the hint are shown, the brand bar, and the panel's listener for
 * its open/close/retry events. One kind per host: the photo editor's panel, the live camera's
 * panels and the brand (consultation) panels.
 */
public abstract class SkuPanel {

    /** How the brand bar is shown. */
    public enum BrandUI {
        NORMAL,
        MORE,
        CUSTOM
    }

    /** Events of a panel around its SKU list. */
    public interface SkuEventListener {
        /** A listener that does nothing. */
        SkuEventListener DEFAULT = new SkuEventListener() {
        };

        default void onPanelReady() {
        }

        default void onPanelOpen() {
        }

        default void onPanelClose() {
        }

        default void onRetry() {
        }

        /** The panel became visible. */
        default void onShow() {
        }

        /** The download page for more items is about to open. */
        default void onOpenDownloadPage() {
        }

        /** An item's try-it / more-info button was pressed. */
        default void onMoreInfo(SkuUnit2.SkuItem<?> item, com.pf.ymk.model.YMKFeatures.EventFeature feature) {
        }

        /** An item's purchase button was pressed. */
        default void onPurchase(SkuUnit2.SkuItem<?> item, com.pf.ymk.model.YMKFeatures.EventFeature feature) {
        }

        /** An item's free-sample button was pressed. */
        default void onFreeSample(SkuUnit2.SkuItem<?> item, com.pf.ymk.model.YMKFeatures.EventFeature feature) {
        }

        /** An item's community button was pressed. */
        default void onBeautyCircle(SkuUnit2.SkuItem<?> item, com.pf.ymk.model.YMKFeatures.EventFeature feature) {
        }
    }

    /** A camera panel's listener. */
    public interface Listener extends SkuEventListener {
    }

    /** A camera panel's listener that is also told of colour changes. */
    public interface Callback extends Listener {
    }

    /** A listener that logs the panel's events and does nothing else. */
    public abstract static class SkuEventLogger implements SkuEventListener {
        /** The panel is ready (each resume): its page view is sent. */
        @Override
        public void onPanelReady() {
            sendPageViewEvent();
            logPageView();
            reportPageView();
            logFeatureView();
            onFeatureRoomShown();
            onPanelView();
            logEvent();
            sendFeatureEvent();
        }

        /**
         * The page view event of the panel's feature; none by default. Each panel sends it under
         * one of the names below.
         */
        public void sendPageViewEvent() {
        }

        public void logPageView() {
        }

        public void reportPageView() {
        }

        public void logFeatureView() {
        }

        public void onFeatureRoomShown() {
        }

        public void onPanelView() {
        }

        public void logEvent() {
        }

        /** The panel's feature usage event (hair dye); none by default. */
        public void sendFeatureEvent() {
        }

        /**
         * A live camera panel applied a tryout (the one-brand panels' tryout listener calls it
         * beside the tryout event); nothing by default.
         */
        public void onTryout() {
        }

        @Override
        public void onPanelOpen() {
            com.pf.common.utility.Log.d("SkuEventLogger", "panel open");
        }

        @Override
        public void onPanelClose() {
            com.pf.common.utility.Log.d("SkuEventLogger", "panel close");
        }
    }

    /** A brand series row of the SKU list. */
    public static class SeriesItem implements face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter.ListItem {
        public final String title;
        public final String subtitle;
        public final SkuMetadata metadata;
        public boolean highlighted;

        public SeriesItem(String title, String subtitle, SkuMetadata metadata) {
            this.title = title;
            this.subtitle = subtitle;
            this.metadata = metadata;
        }
    }

    /** Bounces a view once to draw attention to it (while its screen is alive). */
    public static class BounceAnimator {
        private final View view;
        private final ActivityGuard guard;

        public BounceAnimator(View view, ActivityGuard guard) {
            this.view = view;
            this.guard = guard;
        }

        public void reset() {
            if (view == null || (guard != null && !guard.pass())) {
                return;
            }
            view.setTranslationY(0);
            ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, -view.getHeight() / 4f, 0f)
                    .setDuration(400L)
                    .start();
        }
    }

    // ---- the kinds of panel ----

    /** The photo editor's panel. */
    public static class EditorSkuPanel extends SkuPanel {
        private final EditingSessionPanel panel;
        private final View root;

        public EditorSkuPanel(EditingSessionPanel panel, View root) {
            this.panel = panel;
            this.root = root;
        }

        @Override
        public BeautyMode getBeautyMode() {
            return panel.getBeautyMode();
        }

        @Override
        protected Fragment getFragment() {
            return panel;
        }

        @Override
        protected View getRoot() {
            return root != null ? root : panel.getView();
        }

        @Override
        public SkuEventListener getListener() {
            return panel.getSkuPanelState();
        }
    }

    /** A live camera panel. */
    public static class LiveMakeupSkuPanel extends SkuPanel {
        private final LiveBaseFragment panel;

        public LiveMakeupSkuPanel(LiveBaseFragment panel) {
            this.panel = panel;
        }

        @Override
        public BeautyMode getBeautyMode() {
            return panel.getBeautyMode();
        }

        @Override
        protected Fragment getFragment() {
            return panel;
        }

        @Override
        protected View getRoot() {
            return panel.getPanelView() != null ? panel.getPanelView() : panel.getView();
        }

        @Override
        public SkuEventListener getListener() {
            return panel.getSkuPanelMode();
        }
    }

    /** A brand (one-brand consultation) panel. */
    public static class OneBrandSkuPanel extends LiveMakeupSkuPanel {
        public OneBrandSkuPanel(LiveBaseFragment panel) {
            super(panel);
        }
    }

    /** A consultation camera panel. */
    /** The SKU panel of a consultation camera panel; those panels are live fragments (LivePanelBase). */
    public static class LiveCameraSkuPanel extends LiveMakeupSkuPanel {
        public LiveCameraSkuPanel(face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode.ConsultationCameraPanel panel) {
            super((LiveBaseFragment) panel);
        }
    }

    // ---- state ----

    private SkuUnit2 unit;
    private SkuMetadata selectedSku;
    private boolean listShown = true;
    private boolean hintShown;
    private String hint = "";
    private boolean enabled = true;
    private boolean fromTryItUrl;
    private int currentTab;
    private int patternIndex = -1;
    private SeekBarUnit[] seekBarUnits = new SeekBarUnit[0];
    private View.OnTouchListener touchListener;

    public abstract BeautyMode getBeautyMode();

    protected abstract Fragment getFragment();

    protected abstract View getRoot();

    /** The host panel's listener of SKU events. */
    public abstract SkuEventListener getListener();

    public Activity getActivity() {
        return getFragment().getActivity();
    }

    public void startActivity(Intent intent) {
        getFragment().startActivity(intent);
    }

    /** The unit whose SKUs this panel shows. */
    public void bind(SkuUnit2 unit) {
        this.unit = unit;
    }

    public SkuUnit2 getUnit() {
        return unit;
    }

    // ---- selection ----

    public SkuMetadata getSelectedSku() {
        return selectedSku;
    }

    public void setSelectedSku(SkuMetadata sku) {
        this.selectedSku = sku;
    }

    /** Selects the SKU as a click would: the unit applies it and calls back. */
    public void clickSku(SkuMetadata sku, boolean lightUp, boolean fromUser, SkuUnit2.SelectionCallback callback) {
        setSelectedSku(sku);
        if (unit != null) {
            unit.onSkuClicked(sku, lightUp, callback);
        }
    }

    public void scrollToSku(SkuMetadata sku) {
        setSelectedSku(sku);
    }

    /** The position of the selected SKU in the list, or -1. */
    public int getSelectedIndex() {
        return selectedSku == null ? -1 : 0;
    }

    public int getSelectedPosition() {
        return getSelectedIndex();
    }

    public void updateSelection() {
        View root = getRoot();
        if (root != null) {
            root.invalidate();
        }
    }

    public void refreshItems() {
        updateSelection();
    }

    public void refreshSkuList() {
        updateSelection();
    }

    public void clear() {
        selectedSku = null;
        patternIndex = -1;
    }

    public void setPatternIndex(int index) {
        this.patternIndex = index;
    }

    public int getPatternIndex() {
        return patternIndex;
    }

    public int getCurrentTab() {
        return currentTab;
    }

    public void setCurrentTab(int tab) {
        this.currentTab = tab;
    }

    // ---- list, hint, brand bar ----
    // The host's layout owns these views and hands them over with the setters; without them the
    // panel keeps only the state.

    private View brandBar;
    private View skuList;
    private android.widget.TextView hintView;

    public void setBrandBar(View brandBar) {
        this.brandBar = brandBar;
    }

    public void setSkuList(View skuList) {
        this.skuList = skuList;
        if (skuList != null && touchListener != null) {
            skuList.setOnTouchListener(touchListener);
        }
    }

    public void setHintView(android.widget.TextView hintView) {
        this.hintView = hintView;
    }

    /** The brand bar of the panel (a detached view when the host gave none). */
    public View getBrandBar() {
        if (brandBar == null) {
            brandBar = new View(getActivity());
        }
        return brandBar;
    }

    public void refreshBrandList() {
        getBrandBar().invalidate();
    }

    /** Marks the brand bar as the unit's brand UI says (activated for MORE and CUSTOM). */
    public void updateBrandUI() {
        BrandUI ui = unit != null ? unit.getBrandUI() : BrandUI.NORMAL;
        getBrandBar().setActivated(ui != BrandUI.NORMAL);
    }

    public void showSkuList() {
        listShown = true;
        if (skuList != null) {
            skuList.setVisibility(View.VISIBLE);
        }
    }

    public void hideSkuList() {
        listShown = false;
        if (skuList != null) {
            skuList.setVisibility(View.GONE);
        }
    }

    /** True when the list is shown (and, with checkVisible, the panel's view is on screen). */
    public boolean isShowing(boolean checkVisible) {
        if (!listShown) {
            return false;
        }
        View root = getRoot();
        return !checkVisible || (root != null && root.isShown());
    }

    public void setHint(String hint) {
        this.hint = hint == null ? "" : hint;
        if (hintView != null) {
            hintView.setText(this.hint);
        }
    }

    public String getHint() {
        return hint;
    }

    public void showHint() {
        hintShown = true;
        if (hintView != null) {
            hintView.setVisibility(View.VISIBLE);
        }
    }

    public void hideHint() {
        hintShown = false;
        if (hintView != null) {
            hintView.setVisibility(View.GONE);
        }
    }

    public boolean isHintShown() {
        return hintShown;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        View root = getRoot();
        if (root != null) {
            root.setEnabled(enabled);
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setFromTryItUrl(boolean fromTryItUrl) {
        this.fromTryItUrl = fromTryItUrl;
    }

    public boolean isFromTryItUrl() {
        return fromTryItUrl;
    }

    public void setSeekBarUnits(SeekBarUnit[] units) {
        this.seekBarUnits = units != null ? units.clone() : new SeekBarUnit[0];
    }

    public SeekBarUnit[] getSeekBarUnits() {
        return seekBarUnits.clone();
    }

    /** Touches on the SKU list go to the listener first (a camera panel may consume them). */
    public void setOnTouchListener(View.OnTouchListener listener) {
        this.touchListener = listener;
        if (skuList != null) {
            skuList.setOnTouchListener(listener);
        }
    }
}
