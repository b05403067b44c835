/*
 * Lists the brand consultation's looks, taking guids from the brand setting in its order and
 * resolving each through the data center; picking and applying stay with the inherited look panel.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.panel;

import android.text.TextUtils;

import com.pf.ymk.model.YMKPrimitiveData;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

import java.util.ArrayList;
import java.util.List;

/**
 * The looks panel of brand consultation: the looks that the brand setting names, in its order.
 */
public class LooksPanel extends LookPanel {
    @Override
    protected void loadPresets() {
        // The list is built on the calling thread and handed straight to setPresets, which leaves
        // no row selected.
        final List<Preset> presets = new ArrayList<>();
        for (String guid : ConsultationModeUnit.getBrandSetting().getLookIds()) {
            final YMKPrimitiveData.PrimitiveKind look = PanelDataCenter.getLookById(guid);
            // A guid the data center returns null for is left out; a look with an empty name is
            // listed under its guid.
            if (look != null) {
                presets.add(new Preset(guid, TextUtils.isEmpty(look.getName()) ? guid : look.getName()));
            }
        }
        setPresets(presets);
    }
}
