package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pf.common.utility.ActivityGuard;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku.SkuManager3;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ItemListAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.EditingSessionPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.LiveBaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SKU (product) part of a makeup panel as a {@link SkuUnit2} drives it: the list of the
 * unit's SKUs (a tap hands the SKU to the unit), which SKU is selected, whether the list and the
 * hint are shown, the unit's sliders, the brand bar, and the panel's listener for its
 * open/close/retry events. One kind per host: the photo editor's panel, the live camera's panels
 * and the brand (consultation) panels.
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

    /** The photo editor's panel: its SKUs are listed by product, the built-in (Perfect) one first. */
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

        @Override
        ItemListAdapter<?, ?> createAdapter(List<SkuMetadata> skus) {
            return new SkuVendorAdapter.Edit(getActivity(), toVendors(skus));
        }

        @Override
        RecyclerView.LayoutManager createLayoutManager(ItemListAdapter<?, ?> adapter) {
            return new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        }
    }

    /** A live camera panel: its SKUs are listed by product on pages of a grid. */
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
            return panel.getView();
        }

        @Override
        public SkuEventListener getListener() {
            return panel.getSkuPanelMode();
        }
    }

    /** A brand (one-brand consultation) panel: the brand's SKUs are listed as its series. */
    public static class OneBrandSkuPanel extends LiveMakeupSkuPanel {
        public OneBrandSkuPanel(LiveBaseFragment panel) {
            super(panel);
        }

        @Override
        ItemListAdapter<?, ?> createAdapter(List<SkuMetadata> skus) {
            final List<SeriesItem> series = new ArrayList<>();
            for (SkuMetadata sku : skus) {
                series.add(new SeriesItem(TextUtils.isEmpty(sku.getDisplayName()) ? sku.getName() : sku.getDisplayName(), sku.getThumbnailUrl(), sku));
            }
            return new SkuSeriesAdapter(getActivity(), series, ConsultationModeUnit.isAccessibilityMode()
                    ? R.layout.item_live_one_brand_sku_series_accessibility : R.layout.item_live_one_brand_sku_series, false);
        }

        @Override
        RecyclerView.LayoutManager createLayoutManager(ItemListAdapter<?, ?> adapter) {
            return new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        }
    }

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
    private SkuSeekBarBinder seekBarBinder;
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

    /** The unit whose SKUs this panel shows; its SKUs are listed at once. */
    public void bind(SkuUnit2 unit) {
        this.unit = unit;
        refreshSkuList();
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

    /** Selects the SKU as a tap on it does: it is marked in the list and the unit takes it (its items, its listeners). */
    public void clickSku(SkuMetadata sku, boolean lightUp, boolean fromUser, SkuUnit2.SelectionCallback callback) {
        setSelectedSku(sku);
        updateSelection();
        if (unit != null) {
            unit.onSkuClicked(sku, lightUp, callback);
        }
    }

    /** Selects the SKU and brings its entry into view. */
    public void scrollToSku(SkuMetadata sku) {
        setSelectedSku(sku);
        updateSelection();
        final int index = getSelectedIndex();
        if (skuList != null && index >= 0) {
            skuList.scrollToPosition(index);
        }
    }

    /** The position of the selected SKU in the list, or -1. */
    public int getSelectedIndex() {
        return indexOf(selectedSku);
    }

    public int getSelectedPosition() {
        return getSelectedIndex();
    }

    /**
     * Marks the selected SKU's entry in the list (none when it isn't listed), and shows the unit's
     * sliders once it holds a shade or pattern and its show checker allows (the panels hide them
     * for none).
     */
    public void updateSelection() {
        if (adapter != null) {
            adapter.setSelectedPosition(getSelectedIndex());
        }
        if (seekBarBinder != null && unit != null && unit.hasCustomItems() && unit.canShow()) {
            final List<ItemSubType> types = unit.getSubTypes();
            seekBarBinder.update(types.isEmpty() ? ItemSubType.NONE : types.get(0), unit.getPalette(), unit.getPattern());
        }
    }

    /** The unit's items were (re)picked: its SKU becomes the selected one and is scrolled to. */
    public void refreshItems() {
        if (unit != null) {
            scrollToSku(unit.getSku());
        }
    }

    /** Lists the unit's SKUs again (a new adapter) and marks the selected one. */
    public void refreshSkuList() {
        findViews();
        if (skuList == null || unit == null || getActivity() == null) {
            return;
        }
        vendorSkus.clear();
        adapter = createAdapter(new ArrayList<>(unit.getSkus()));
        adapter.setTriggerListener(event -> onSkuTapped(event.getAdapterPosition()));
        skuList.setLayoutManager(createLayoutManager(adapter));
        skuList.setAdapter(adapter);
        updateSelection();
    }

    public void clear() {
        selectedSku = null;
        patternIndex = -1;
        updateSelection();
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

    // ---- the list ----
    // The host's layout includes unit_sku_list: the brand bar (skuSeriesContainer) holding the
    // hint and the SKU list. A host without it keeps only the state (a detached brand bar).

    private View brandBar;
    private RecyclerView skuList;
    private TextView hintView;
    private ItemListAdapter<?, ?> adapter;
    /** The SKU each vendor entry of the list stands for. */
    private final Map<SkuDefaults, SkuMetadata> vendorSkus = new HashMap<>();

    /** The list's adapter: the products by vendor entry (SkuVendorAdapter), unless the kind lists series. */
    ItemListAdapter<?, ?> createAdapter(List<SkuMetadata> skus) {
        return new SkuVendorAdapter.Live(getActivity(), toVendors(skus));
    }

    RecyclerView.LayoutManager createLayoutManager(ItemListAdapter<?, ?> adapter) {
        return new GridLayoutManager(getActivity(), ((SkuVendorAdapter.Live) adapter).getRowCount(), GridLayoutManager.HORIZONTAL, false);
    }

    /** One vendor entry per product name (as SkuManager2.getSkuVendors), each remembering its SKU. */
    final List<SkuDefaults> toVendors(List<SkuMetadata> skus) {
        final List<SkuDefaults> vendors = new ArrayList<>();
        for (SkuMetadata sku : skus) {
            final SkuDefaults vendor = new SkuDefaults(sku);
            if (!vendorSkus.containsKey(vendor)) {
                vendorSkus.put(vendor, sku);
                vendors.add(vendor);
            }
        }
        return vendors;
    }

    /** The SKU at the list position; the built-in entry is the Perfect SKU, a page's filler none. */
    private SkuMetadata skuAt(int position) {
        if (adapter == null || !adapter.isValidPosition(position)) {
            return null;
        }
        if (adapter instanceof SkuSeriesAdapter) {
            return ((SkuSeriesAdapter) adapter).getItem2(position).metadata;
        }
        final SkuDefaults vendor = ((SkuVendorAdapter) adapter).getVendorItem(position).getItem();
        return SkuDefaults.DEFAULT.equals(vendor) ? SkuManager3.perfectMetadata : vendorSkus.get(vendor);
    }

    private int indexOf(SkuMetadata sku) {
        if (sku == null || adapter == null) {
            return -1;
        }
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final SkuMetadata listed = skuAt(i);
            if (listed != null && listed.getGuid().equals(sku.getGuid())) {
                return i;
            }
        }
        return -1;
    }

    private boolean onSkuTapped(int position) {
        final SkuMetadata sku = skuAt(position);
        if (sku == null || !enabled) {
            return false;
        }
        clickSku(sku, true, true, SkuUnit2.SelectionCallback.NONE);
        return true;
    }

    private void findViews() {
        final View root = getRoot();
        if (skuList != null || root == null) {
            return;
        }
        skuList = root.findViewById(R.id.skuSeriesGridView);
        hintView = root.findViewById(R.id.skuHintText);
        final View bar = root.findViewById(R.id.skuSeriesContainer);
        if (bar != null) {
            if (brandBar != null) {
                bar.setVisibility(brandBar.getVisibility());
            }
            brandBar = bar;
        }
        if (skuList != null) {
            skuList.setVisibility(listShown ? View.VISIBLE : View.GONE);
            skuList.setOnTouchListener(touchListener);
        }
        if (hintView != null) {
            hintView.setText(hint);
            hintView.setVisibility(hintShown ? View.VISIBLE : View.GONE);
        }
    }

    /** The brand bar of the panel (a detached view when the host's layout has none). */
    public View getBrandBar() {
        findViews();
        if (brandBar == null) {
            brandBar = new View(getActivity());
        }
        return brandBar;
    }

    public void refreshBrandList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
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

    /** A disabled panel's list ignores taps. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (skuList != null) {
            skuList.setEnabled(enabled);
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
        // In the contour rooms the first slider is the highlight (hidden for a one-colour contour
        // shade), the second the contour.
        seekBarBinder = new SkuSeekBarBinder(seekBarUnits.length > 0 ? seekBarUnits[0] : null, seekBarUnits.length > 1 ? seekBarUnits[1] : null);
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
