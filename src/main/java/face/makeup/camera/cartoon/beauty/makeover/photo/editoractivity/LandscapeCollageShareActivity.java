/*
 * Shows a camera-redirect page and has no UI of its own. It locks landscape in consultation
 * landscape mode, clears the current page name and reads the target page from the intent. For
 * camera intents it applies a look, otherwise it shows the page, and it finishes once that page is
 * dismissed.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import com.pf.makeupcam.camera.CameraFlags;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.BaseFragmentActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.session.EffectUtils;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.BeautifierTaskManager;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.CameraRedirectPageUnit;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorcamera.CameraCtrl;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.ConsultationModeUnit;

public class LandscapeCollageShareActivity extends BaseFragmentActivity implements Marker {

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ConsultationModeUnit.getInstance().isLandscapeMode()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        Globals.getInstance().setCurrentPage((String) null);

        final CameraRedirectPageUnit.Page page = CameraRedirectPageUnit.Page.fromIntent(getIntent());
        // On dismissal the beautifier effect is reset to the default effect, and then this
        // activity finishes.
        final DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                BeautifierTaskManager.getInstance().setEffect(EffectUtils.INSTANCE.getDefaultEffect());
                finish();
            }
        };
        // Camera intents get applyLook with the default camera flags. All others get showPage.
        // Both receive the same dismiss listener.
        if (CameraCtrl.isCameraIntent(getIntent()))
            CameraRedirectPageUnit.applyLook(page, this, CameraFlags.DEFAULT, false, dismissListener);
        else
            CameraRedirectPageUnit.showPage(page, this, dismissListener);
    }
}
