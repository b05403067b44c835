package face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity;

import android.content.DialogInterface;

/**
 * Dismisses the unsupported deep link alert. Nothing else happens when the button is pressed.
 */
class LauncherFragment$27$2 implements DialogInterface.OnClickListener {
	final LauncherFragment$27 outer;

	LauncherFragment$27$2(final LauncherFragment$27 outer) {
		this.outer = outer;
	}

	@Override
	public void onClick(final DialogInterface dialogInterface, final int which) {
		dialogInterface.dismiss();
	}
}
