/*
 * Shows a one-time hint dialog that closes on any tap. createIntroDialog looks up the layout and
 * preference flag registered for a type. It sets the flag and returns a dialog only if the flag
 * was still false; later calls, and types with no entry, get null. The flag is set when the dialog
 * is created, not when it is shown, so a dialog the caller never shows still counts as seen.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;

import java.util.EnumMap;
import java.util.Map;

import w.dialogs.BaseDialog;

public class TouchDismissDialog extends BaseDialog {
    private static final Map<Type, HintInfo> hints = new EnumMap<>(Type.class);
    static  {
        hints.put(Type.CAMERA_LIVE_MAKEUP_HINT, new HintInfo("HAS_SHOWN_INTRO_CAMERA_LIVE_MAKEUP_HINT", R.layout.camera_live_makeup_hint));
    }

    public enum Type {
        CAMERA_LIVE_MAKEUP_HINT
    }

    private static final class HintInfo {
        final String prefKey;
        final int layoutId;

        private HintInfo(String prefKey, int layoutId) {
            this.prefKey = prefKey;
            this.layoutId = layoutId;
        }
    }

    public static Dialog createIntroDialog(Activity activity, Type type) {
        HintInfo hint = hints.get(type);
        if (hint == null) {
            return null;
        }

        if (!PreferenceHelper.getBoolean(hint.prefKey, false)) {
            PreferenceHelper.setBoolean(hint.prefKey, true);
            return new TouchDismissDialog(activity, hint.layoutId);
        }
        return null;
    }

    public TouchDismissDialog(Activity activity, int layoutId) {
        super(activity, layoutId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any tap on the content view dismisses the dialog.
        getContentView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
