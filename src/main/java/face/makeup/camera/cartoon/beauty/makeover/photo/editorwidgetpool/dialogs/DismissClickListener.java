/*
 * Click listener for the rate-us dialog's dismiss control: it closes the dialog, then calls
 * ADD_Chalao on the dialog's meraAD.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    final RateUsDialog dialog;

    @Override
    public final void onClick(View view) {
        this.dialog.dismiss();
        ((AdDialog) (Object) this.dialog).meraAD.ADD_Chalao();
    }

    DismissClickListener(RateUsDialog dialog) {
        this.dialog = dialog;
    }
}
