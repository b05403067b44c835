/*
 * Shows a country picker that uses CountryDialogFragment, and when picking ends runs the parent's
 * completion step before starting a consultation with an empty string and 0L.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import com.cyberlink.beautycircle.controller.fragment.CountryPickerFragment;

import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.CountryDialogFragment;

public class ConsultationCountryActivity extends CountryPickerActivity {
    @Override
    protected CountryPickerFragment createPickerFragment() {
        return new CountryDialogFragment();
    }

    @Override
    protected void onPickerDone() {
        super.onPickerDone();
        ConsultationModeUnit.startConsultation(this, "", 0L);
    }
}
