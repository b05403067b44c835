/*
 * Starts a permission-request dialog builder for an activity, filling in the message and the
 * go-to-settings and leave button texts from string resources.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;

import com.pf.common.permission.PermissionRequest;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;

/**
 * The enum which used to show permission settings dialog.
 */
public enum PermissionHelper {
    ;

    /**
     * Returns the builder rather than a dialog, so callers can set more options; message must be a
     * string resource id.
     */
    public static PermissionRequest.Builder buildPermissionDialog(final Activity activity, final int message) {
        return PermissionRequest.builder(activity)
                .setMessage(activity.getString(message))
                .setPositiveText(activity.getString(R.string.bc_button_go_to_app_setting))
                .setNegativeText(activity.getString(R.string.bc_button_go_to_leave));
    }

}
