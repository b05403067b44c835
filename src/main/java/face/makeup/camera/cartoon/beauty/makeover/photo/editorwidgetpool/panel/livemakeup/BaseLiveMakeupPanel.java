package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;

/**
 * Base of the live camera's simple makeup panels (blush, eyebrow, eyelashes, foundation): a row of
 * colour swatches (seekBarUnit) over a row of patterns (banners), shown at the bottom of the
 * panel's layout. Picking a colour or a pattern applies the effect (applyEffect); the apply result
 * goes to eyelashesMenu.
 */
public abstract class BaseLiveMakeupPanel extends LiveBaseFragment {
    protected ColorTable seekBarUnit;
    protected BasePanel banners;
    /**
     * Hears the result of each applied effect; a failure is logged.
     */
    protected final FutureCallback<Object> eyelashesMenu = new FutureCallback<Object>() {
        @Override
        public void onSuccess(Object result) {
        }

        @Override
        public void onFailure(@NonNull Throwable t) {
            Log.e(BaseLiveMakeupPanel.this.getLogTag(), "apply effect failed", t);
        }
    };
    private View panelView;

    // ---- what the panels provide ------------------------------------------------------------------

    abstract void applyEffect();

    /**
     * The panel's layout; a panel gives it here or in getLayoutId.
     */
    int getLayoutRes() {
        return 0;
    }

    int getLayoutId() {
        return this.getLayoutRes();
    }

    /**
     * The slot of the editor data the panel edits; null when it has none.
     */
    DataEditCenter.ColorSlotBase getDataEditor() {
        return null;
    }

    DataEditCenter.ColorSlotBase getEditor() {
        return this.getDataEditor();
    }

    /**
     * The SKU panel listener of this panel.
     */
    public SkuPanel.SkuEventListener getListener() {
        return SkuPanel.SkuEventListener.DEFAULT;
    }

    public SkuPanel.SkuEventListener getSkuListener() {
        return this.getListener();
    }

    @Override
    public SkuPanel.SkuEventListener getSkuPanelMode() {
        return this.getSkuListener();
    }

    /**
     * The pattern list of the banners.
     */
    BaseLivePatternAdapter createAdapter() {
        return new LiveMakeupItemAdapter2(this.getActivity(), this.getBeautyMode());
    }

    void onTabChanged(int position) {
    }

    void onModeChanged(int newMode) {
    }

    /**
     * The banners moved to another item.
     */
    void onPageChanged(int position) {
        this.onTabChanged(position);
    }

    /**
     * A pattern was picked in the banners: it is applied with the chosen colour.
     */
    void onItemSelected(int position, BasePanel panel) {
        this.onPageChanged(position);
        this.applyEffect();
    }

    /**
     * The panel's reset: back to no colour.
     */
    protected void onReset() {
        if (this.seekBarUnit != null) {
            this.seekBarUnit.select(0, false);
        }
        this.resetEffect();
    }

    /**
     * Takes this panel's makeup off the camera.
     */
    void resetEffect() {
        ApplyEffectCtrl ctrl = this.applyEffectCtrl;
        if (ctrl != null) {
            ctrl.apply(ctrl.removeEffect(this.getBeautyMode()).build());
        }
    }

    void clearEffect() {
        this.resetEffect();
    }

    /**
     * The camera's effect controller becomes the session's, so this panel's effect jobs go to it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppSession.setApplyEffectCtrl(this.applyEffectCtrl);
    }

    // ---- views ----------------------------------------------------------------------------------

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = this.getLayoutId() != 0 ? inflater.inflate(this.getLayoutId(), container, false) : new FrameLayout(inflater.getContext());
        FrameLayout root;
        if (layout instanceof FrameLayout) {
            root = (FrameLayout) layout;
        } else {
            root = new FrameLayout(inflater.getContext());
            root.addView(layout);
        }
        LinearLayout strips = new LinearLayout(inflater.getContext());
        strips.setOrientation(LinearLayout.VERTICAL);

        this.seekBarUnit = new ColorTable(this);
        this.banners = new BasePanel(inflater.getContext());
        this.banners.setAdapter(this.createAdapter());
        this.banners.setOnItemSelectedListener(this::onItemSelected);
        strips.addView(this.seekBarUnit);
        strips.addView(this.banners);
        root.addView(strips, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        this.panelView = root;
        return root;
    }

    @Override
    public View getPanelView() {
        return this.panelView;
    }

    /**
     * Applies the selected colour with the selected pattern at the mode's default intensity, as
     * one effect job on the camera session; no colour takes the effect off.
     */
    void applySelectedColor() {
        int colorPosition = this.seekBarUnit.getSelectedPosition();
        YMKPrimitiveData.ColorEntry color = this.seekBarUnit.getColor(colorPosition);
        if (color == null) {
            this.resetEffect();
            return;
        }
        color = new YMKPrimitiveData.ColorEntry(color);
        color.setIntensity(com.pf.makeupcam.camera.MakeupSpecManager.getDefaultIntensity(this.getBeautyMode()));
        PatternItemView.PatternInfo patternInfo = this.banners.getItem(this.banners.getSelectedPosition());
        ApplyEffectCtrl.EffectJobBuilder jobBuilder = ApplyEffectFactory.createJobBuilder(this.getBeautyMode())
                .setPatternKey(patternInfo != null ? patternInfo.key : null)
                .setPaletteId(this.seekBarUnit.getPaletteId(colorPosition))
                .setColors(java.util.Collections.singletonList(color));
        face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter.applyEffectPattern(this.getBeautyMode(), jobBuilder.getEffectParam(0));
        com.google.common.util.concurrent.Futures.addCallback(AppSession.getApplyEffectCtrl().submit(jobBuilder.build()),
                this.eyelashesMenu, com.google.common.util.concurrent.MoreExecutors.directExecutor());
    }

    /** Brings the panel's view on screen. */
    @Override
    public void show() {
        if (this.panelView != null) {
            this.panelView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A horizontal fling moves the colour selection one step (left: the next colour, right: the
     * previous one) and applies it; the ends do not wrap.
     */
    @Override
    public void onFling(face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener.Direction direction) {
        if (this.seekBarUnit == null || this.seekBarUnit.getCount() == 0) {
            return;
        }
        int step = direction == face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.FlingGestureListener.Direction.LEFT ? 1 : -1;
        int target = this.seekBarUnit.getSelectedPosition() + step;
        if (target < 0 || target >= this.seekBarUnit.getCount()) {
            return;
        }
        this.seekBarUnit.select(target, false);
        this.applyEffect();
    }

    /** Shown while the fragment is added and its view is on screen. */
    @Override
    public boolean isShowing() {
        return this.isAdded() && this.isVisible();
    }

    @NonNull
    @Override
    public String getLogTag() {
        return this.getClass().getSimpleName();
    }

    /**
     * The colour swatches of the panel's beauty mode (position 0 is "no colour").
     */
    public static final class ColorTable extends BasePanel {
        private final LiveMakeupItemAdapter colors;

        ColorTable(BaseLiveMakeupPanel panel) {
            super(panel.getActivity());
            this.colors = new LiveMakeupItemAdapter(panel.getActivity(), panel.getBeautyMode());
            this.setAdapter(this.colors);
            this.setOnItemSelectedListener((position, strip) -> panel.applyEffect());
        }

        /**
         * The colour at this position, or null for "no colour" and positions outside the list.
         */
        public YMKPrimitiveData.ColorEntry getColor(int position) {
            return position > 0 && position < this.colors.getCount() ? this.colors.getColor(position) : null;
        }

        public YMKPrimitiveData.ColorEntry getColorEntry(int position) {
            return this.getColor(position);
        }

        /**
         * The palette of the colour at this position, or null.
         */
        public String getPaletteId(int position) {
            return position >= 0 && position < this.colors.itemNames.size() ? this.colors.itemNames.get(position) : null;
        }

        /**
         * The colour's palette, which the effect uses as its colour pattern.
         */
        public String getPatternId(int position) {
            return this.getPaletteId(position);
        }
    }

    /**
     * Base of the panels' SKU panel listeners; a panel overrides what it reports.
     */
    class BasePanelListener implements SkuPanel.SkuEventListener {
        public void onShow() {
        }

        public void onRetry() {
        }
    }
}
