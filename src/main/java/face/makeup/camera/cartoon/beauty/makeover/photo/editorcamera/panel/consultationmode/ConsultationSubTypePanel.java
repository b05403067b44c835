/*
 * Applies one face contour sub type live. Subclasses pick the sub type, and it chooses the palette
 * adapter, the colour slot and the category guid of the effect job, while patterns come from the
 * contour pattern adapter. createLiveFilter reads the selected palette guid, pattern guid and
 * colour, builds one job under FACE_CONTOUR, waits for it and returns the filter or null.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.consultationmode;

import android.support.v7.widget.RecyclerView;

import com.cyberlink.clgpuimage.CLMakeupLiveFilter;
import com.pf.common.utility.Log;
import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.dataeditcenter.DataEditCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel.CameraBasePanel;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.BasePatternAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.common.ColorItemAdapter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.livemakeup.DataEditCenterProvider;

import java.util.Collections;
import java.util.concurrent.ExecutionException;

/**
 * Multi-brand face contour panel for one sub type (contour or highlight): the palette and the
 * patterns of that sub type; the effect is applied to the face contour mode.
 */
public abstract class ConsultationSubTypePanel extends BaseLivePanel {
    @Override
    public BeautyMode getBeautyMode() {
        // Both sub types share FACE_CONTOUR. They are told apart by the category guid set from
        // getItemSubType.
        return BeautyMode.FACE_CONTOUR;
    }

    /** CONTOUR or HIGHLIGHT. */
    @Override
    public abstract ItemSubType getItemSubType();

    @Override
    protected ColorItemAdapter<?, ?> createPaletteAdapter() {
        // The palette adapter is given this panel's sub type, as is the colour slot below.
        return new LiveFaceContourPaletteAdapter(getActivity(), getItemSubType());
    }

    @Override
    protected MultiBrandPatternAdapter createPatternAdapter(RecyclerView recyclerView) {
        return new MultiBrandPatternAdapter.LiveContourPatternAdapter(this, recyclerView);
    }

    @Override
    protected DataEditCenter.ColorSlotBase getColorSlot() {
        return DataEditCenterProvider.getFaceContour(getItemSubType());
    }

    @Override
    protected CLMakeupLiveFilter createLiveFilter() {
        // A null applyEffectCtrl gives a null filter, so the check below returns early instead of
        // failing.
        final CLMakeupLiveFilter filter = applyEffectCtrl == null ? null : applyEffectCtrl.getLiveSession().getFilter();
        // Nothing to apply without a live filter or without a selectable palette entry.
        if (filter == null || !hasValidSelection() || patternAdapter == null || patternAdapter.getSelectedItem() == null) {
            return null;
        }
        final String paletteGuid = ((ColorItemAdapter.ColorItem) paletteAdapter.getSelectedItem()).getGuid();
        final String patternGuid = patternAdapter.getSelectedItem().getGuid();
        final YMKPrimitiveData.ColorEntry color = getSelectedColor(skuUnit, getBeautyMode(), paletteAdapter);
        // Without a colour the sub type's effect is reset instead of keeping a stale one.
        if (color == null) {
            CameraBasePanel.resetEffect(camera, getBeautyMode());
            return null;
        }
        // The job holds exactly one colour, and the sub type's getName value becomes its category
        // guid.
        final ApplyEffectCtrl.EffectJob job = applyEffectCtrl.newEffectBuilder(getBeautyMode())
                .setPatternGuid(patternGuid)
                .setPaletteGuid(paletteGuid)
                .setCategoryGuid(getItemSubType().getName())
                .setColors(Collections.singletonList(color))
                .build();
        try {
            // get() blocks until the job finishes. An interruption or failure is logged under the
            // class name, and null is returned.
            applyEffectCtrl.apply(job).get();
        } catch (InterruptedException | ExecutionException e) {
            Log.e(getClass().getSimpleName(), "apply contour", e);
            return null;
        }
        return filter;
    }
}
