/*
 * Offers the camera's colour effects as presets and applies the chosen one to the live preview.
 * loadPresets builds the effect adapter, turns each effect item into a Preset keyed by the item's
 * key, and binds the adapter to the list so a tap selects both the preset and the highlighted row.
 * applyPreset maps a preset id back to its effect item and submits a job that sets the effect mode
 * and filter name.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.pf.makeupcam.camera.ApplyEffectCtrl;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.List;

/**
 * Colour effects (filters) of the live camera: picking one sets the preview's effect mode.
 */
public class EffectsPanel extends PresetPanel {
    @Nullable private ColorEffectAdapter effects;

    @NonNull
    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initPanel();
    }

    @Override
    protected void loadPresets() {
        // Without an activity or camera UI no adapter is built, so effects stays null and
        // applyPreset does nothing.
        if (getActivity() == null || cameraUi == null) {
            return;
        }
        effects = new ColorEffectAdapter(getActivity(), cameraUi);
        final List<Preset> presets = new ArrayList<>();
        for (ColorEffectAdapter.EffectItem item : effects.effects) {
            presets.add(new Preset(item.getKey(), item.getDisplayName()));
        }
        setPresets(presets);
        // The list shows the effects' own rows (thumbnail and name); a tap picks that preset.
        if (listView != null) {
            listView.setAdapter(effects);
            effects.setTriggerListener(event -> {
                select(event.getAdapterPosition());
                effects.setSelectedPosition(event.getAdapterPosition());
                return true;
            });
        }
    }

    @Override
    protected void applyPreset(@NonNull Preset preset) {
        if (effects == null || camera == null || camera.getCamera() == null) {
            return;
        }
        // A preset id the adapter doesn't know gives an index below zero and is ignored rather
        // than applied.
        final int index = effects.indexOfEffect(preset.id);
        if (index < 0) {
            return;
        }
        final ColorEffectAdapter.EffectItem item = effects.effects.get(index);
        final ApplyEffectCtrl ctrl = camera.getCamera().getApplyEffectCtrl();
        ctrl.apply(ctrl.newJobBuilder().setEffectMode(item.getEffectMode()).setEffectSetting(item.getFilterName()).build());
    }
}
