/*
 * Adapts the QR code screen for consultation mode. After the parent sets up its layout, it locks
 * landscape when consultation mode requests it. The collage close button, if present, gets a
 * handler that exits consultation.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

public class LandscapePhotoQRCodeActivity extends PhotoQRCodeActivity implements Marker {

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ConsultationModeUnit.getInstance().isLandscapeMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        final View collageCloseButton = findViewById(R.id.collageCloseButton);
        if (collageCloseButton != null) {
            collageCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    ConsultationModeUnit.exitConsultation(LandscapePhotoQRCodeActivity.this);
                }
            });
            // The handler stays attached while the button is hidden, so it only runs if the button
            // is made visible again.
            collageCloseButton.setVisibility(View.GONE);
        }
    }
}
