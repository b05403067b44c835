/*
 * Drives the live-camera eyebrow panel. The user picks a color row and a pattern banner, and two
 * seek bars set color intensity and shape. applyEffect turns all of this into one eyebrow effect
 * job and sends it to the shared apply-effect controller. Pattern geometry is kept in
 * currentParams, which starts from the ORIGINAL eyebrow mode and is replaced from the first mask
 * of a freshly selected pattern. The two bar values are mirrored into patternValues under THREE_D.
 * onActivityCreated must create the bars before onItemSelected, onPageChanged or onReset run,
 * because all three dereference them.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup;

import android.os.Bundle;
import android.view.View;

import com.pf.common.concurrent.CallingThread;
import com.pf.common.futures.FutureHelper;
import com.pf.common.utility.CollectionUtils;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.makeupcam.camera.EyebrowSetting;
import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.SeekBarUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuUnit2;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku.SkuPanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.EyebrowPatternUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.ng.eyebrows.EyebrowsPanel;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class LiveEyebrowPanel extends BaseLiveMakeupPanel {

    /**
     * Holds the (color, shape) intensity pair per pattern mode. This panel reads and writes only
     * the THREE_D entry, and the map is handed to restorePatternState when the activity is
     * created.
     */
    private final Map<EyebrowsPanel.PatternMode, EyebrowsPanel.PatternSize> patternValues = new EnumMap<>(EyebrowsPanel.PatternMode.class);
    /**
     * Eyebrow color and geometry, seeded from the ORIGINAL mode. applyEffect reads the position,
     * size, tail and arch from here; setPatternParams overwrites every field when a fresh pattern
     * has a mask.
     */
    private final EyebrowPatternUtils.PatternParams currentParams = new EyebrowPatternUtils.PatternParams(
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getTail(),
            YMKPrimitiveData.EyebrowMode.ORIGINAL.getArch());

    /**
     * Its progress becomes the color entry's intensity in applyEffect.
     */
    private SeekBarUnit colorSeekBar;
    /**
     * Its progress becomes the shape value of the EyebrowSetting in applyEffect.
     */
    private SeekBarUnit shapeSeekBar;

    @Override
    BaseLivePatternAdapter createAdapter() {
        return new LiveEyebrowPatternAdapter(getActivity());
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.EYE_BROW;
    }

    @Override
    void applyEffect() {
        // The color entry of the selected table row. A null result ends in clearEffect below.
        int tableIndex = seekBarUnit.getSelectedIndex();
        YMKPrimitiveData.ColorEntry colorEntry = seekBarUnit.getColorEntry(tableIndex);

        // If the chosen entry equals the eyebrow color the spec manager returns, the manager's
        // instance is used instead, so setIntensity below writes onto that returned object.
        YMKPrimitiveData.ColorEntry original = MakeupSpecManager.getInstance().getColor(getBeautyMode());
        if (original != null) {
            if (original.equals(colorEntry)) {
                colorEntry = original;
            }
        }

        // With no color there is no eyebrow effect: it is cleared and no job is built.
        if (colorEntry == null) {
            clearEffect();
            return;
        }

        // Intensity follows the color bar, not a fixed default.
        colorEntry.setIntensity(colorSeekBar.getProgress());

        // pattern
        int bannerIndex = banners.getSelectedIndex();
        // The selected banner's filter listener carries the pattern id. A null listener leaves the
        // job's pattern id null.
        BasePanel.EffectFilterListener effectFilterListener = banners.getFilterListener(bannerIndex);

        // The color pattern id comes from the same table row as the color entry.
        String colorPatternId = seekBarUnit.getPatternId(tableIndex);

        // pattern
        EyebrowSetting eyebrowSetting = new EyebrowSetting.Builder()
                .positionX(currentParams.xPosition)
                .positionY(currentParams.yPosition)
                .width(currentParams.widthValue)
                .height(currentParams.heightValue)
                .shape(shapeSeekBar.getProgress())
                .tail(currentParams.tailValue)
                .arch(currentParams.archValue)
                .build();

        // The job combines the banner's pattern id, the row's color pattern id, the single color
        // entry and the eyebrow geometry. That geometry takes its shape from the shape bar and
        // every other value from currentParams.
        ApplyEffectCtrl.EffectJobBuilder jobBuilder = ApplyEffectFactory.createJobBuilder(getBeautyMode())
                .setPatternId(effectFilterListener != null ? effectFilterListener.patternId : null)
                .setColorPatternId(colorPatternId)
                .setColors(Collections.singletonList(colorEntry))
                .setEyebrowSetting(eyebrowSetting);

        // applyEffectPattern is called with the builder's first effect parameters before build(),
        // so it runs ahead of the job's creation.
        PanelDataCenter.applyEffectPattern(getBeautyMode(), jobBuilder.getEffectParams(0));

        ApplyEffectCtrl.ApplyEffectJob eyebrowJob = jobBuilder.build();

        // The job is applied asynchronously; eyelashesMenu receives the result future's callback
        // on any thread.
        FutureHelper.addCallback(AppSession.getApplyEffectCtrl().apply(eyebrowJob), eyelashesMenu, CallingThread.ANY);
    }

    @Override
    DataEditCenter.ColorSlotBase getEditor() {
        return DataEditCenterProvider.getEyeBrow();
    }

    /**
     * Created during construction with this panel as its enclosing instance. getSkuListener
     * returns this same object every time.
     */
    SkuPanel.SkuEventListener skuListener = new EyebrowPanelListener(this);

    @Override
    public SkuPanel.SkuEventListener getSkuListener() {
        return skuListener;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base setup runs first because initSeekBars builds the bars from getView(). The saved
        // pattern state is restored only after the bars exist.
        super.onActivityCreated(savedInstanceState);

        initSeekBars();
        EyebrowPatternUtils.restorePatternState(patternValues, currentParams);
    }

    @Override
    void onItemSelected(int position, BasePanel panel) {
        // A new selection resets both bars to the ORIGINAL defaults, takes its geometry from the
        // selected pattern's first mask, then shows the bars.
        super.onItemSelected(position, panel);

        applyPattern(true);
        setSeekBarsState(View.VISIBLE);
    }

    @Override
    void onModeChanged(int newMode) {

    }

    /**
     * Page 0 sets the bars INVISIBLE, so they keep their layout space; every later page shows
     * them.
     */
    @Override
    void onPageChanged(int position) {
        super.onPageChanged(position);
        // The bars are hidden only on the first page.
        setSeekBarsState(position > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    int getLayoutId() {
        return R.layout.panel_camera_livemakeup_eye_brow;
    }

    /**
     * Each bar reacts only to user changes (fromUser true), including changes that are not
     * finished. It stores the pair (color progress, shape progress) under THREE_D, reading the
     * other bar's current progress, then reapplies the effect. Non-user changes neither store nor
     * apply.
     */
    private void initSeekBars() {

        colorSeekBar = new SeekBarUnit.PrimarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean finished) {
                if (fromUser) {
                    EyebrowPatternUtils.putPatternParams(patternValues, EyebrowsPanel.PatternMode.THREE_D, progress, shapeSeekBar.getProgress());

                    applyEffect();
                }
            }
        };
        colorSeekBar.setTitleText(R.string.beautifier_color);

        shapeSeekBar = new SeekBarUnit.SecondarySeekBarUnit(getView()) {
            @Override
            protected void onValueChanged(int progress, boolean fromUser, boolean finished) {
                if (fromUser) {
                    EyebrowPatternUtils.putPatternParams(patternValues, EyebrowsPanel.PatternMode.THREE_D, colorSeekBar.getProgress(), progress);
                    applyEffect();
                }
            }
        };
        shapeSeekBar.setTitleText(R.string.beautifier_shape);
    }

    @Override
    protected void onReset() {
        // A reset keeps the current geometry and restores the bars from the stored THREE_D pair,
        // or from the ORIGINAL defaults if no pair is stored.
        applyPattern(false);
    }

    /**
     * fresh=true ignores stored intensities and uses ORIGINAL's color intensity and default shape
     * intensity. fresh=false uses the stored pair when there is one. For example, with fresh=false
     * and a stored pair (40, 60), the bars move to 40 and 60.
     */
    private void applyPattern(boolean fresh) {
        EyebrowsPanel.PatternSize temp = EyebrowPatternUtils.getPatternParams(patternValues, EyebrowsPanel.PatternMode.THREE_D);

        // The filter here only carries the chosen pair of intensities.
        SkuUnit2.Filter filterParams = new SkuUnit2.Filter.Builder()
                .setColorIntensity(fresh || temp == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColorIntensity() : temp.first)
                .setShapeIntensity(fresh || temp == null ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getDefaultShapeIntensity() : temp.second)
                .build();

        // The chosen pair is written back first, so that patternValues always matches what the
        // bars show.
        EyebrowPatternUtils.putPatternParams(patternValues, EyebrowsPanel.PatternMode.THREE_D, filterParams.getColorIntensity(), filterParams.getShapeIntensity());
        colorSeekBar.setProgress(filterParams.getColorIntensity());
        shapeSeekBar.setProgress(filterParams.getShapeIntensity());


        // Only a fresh selection changes the geometry. When the selected pattern has no masks,
        // currentParams keeps its previous values.
        if (fresh) {
            int bannerIndex = banners.getSelectedIndex();
            BasePanel.EffectFilterListener listener = banners.getFilterListener(bannerIndex);

            YMKPrimitiveData.Mask mask = null;
            List<YMKPrimitiveData.Mask> masks = PanelDataCenter.getMasks(listener != null ? listener.patternId : null);
            if (!CollectionUtils.isEmpty((Collection) masks)) {
                mask = masks.get(0);
            }

            if (mask != null) {
                setPatternParams(
                        mask.getEyebrowColor(),
                        mask.getEyebrowPositionX(),
                        mask.getEyebrowPositionY(),
                        mask.getEyebrowWidth(),
                        mask.getEyebrowHeight(),
                        mask.getEyebrowTail(),
                        mask.getEyebrowArch());
            }
        }
    }

    private void setSeekBarsState(int visibility) {
        colorSeekBar.setVisibility(visibility);
        shapeSeekBar.setVisibility(visibility);
    }

    /**
     * Copies a mask's eyebrow values into currentParams, replacing sentinels with ORIGINAL's
     * values: -1 for the color and -1000 for each geometry value. For example, width -1000 and
     * height 30 give ORIGINAL's width and a height of 30.
     */
    private void setPatternParams(int eyebrowPatternColor,
                                  int eyebrowPatternXPosition,
                                  int eyebrowPatternYPosition,
                                  int eyebrowPatternWidth,
                                  int eyebrowPatternHeight,
                                  int eyebrowPatternTail,
                                  int eyebrowPatternArch) {

        currentParams.colorValue           = eyebrowPatternColor == -1 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getColor() : eyebrowPatternColor;
        currentParams.xPosition            = eyebrowPatternXPosition == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionX() : eyebrowPatternXPosition;
        currentParams.yPosition            = eyebrowPatternYPosition == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getPositionY() : eyebrowPatternYPosition;
        currentParams.widthValue           = eyebrowPatternWidth == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getWidth() : eyebrowPatternWidth;
        currentParams.heightValue          = eyebrowPatternHeight == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getHeight() : eyebrowPatternHeight;
        currentParams.tailValue            = eyebrowPatternTail == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getTail() : eyebrowPatternTail;
        currentParams.archValue            = eyebrowPatternArch == -1000 ? YMKPrimitiveData.EyebrowMode.ORIGINAL.getArch() : eyebrowPatternArch;
    }
}
