package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.app.Activity;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.Meri_Add_Wali_Class;

/**
 * A prompt after whose buttons the app's ad front is asked for an interstitial (meraAD).
 */
public class AdDialog extends AdDialogBase {
    public final Meri_Add_Wali_Class meraAD;

    public AdDialog(Activity activity) {
        super(activity);
        this.meraAD = new Meri_Add_Wali_Class(activity);
    }
}
