/*
 * Reveals the notice text view in the host activity when the network layer reports notices as
 * enabled; otherwise the constructor does nothing.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.app.Activity;
import android.view.View;
import android.view.ViewStub;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.R;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.YMKNetworkAPI;

/*-
 * Show the notice text on the UI.
 */
public class NoticeTextDisplay {
    public NoticeTextDisplay(Activity hostActivity) {
        if (YMKNetworkAPI.isNoticeEnabled()) {
            View noticeTextView = hostActivity.findViewById(R.id.notice_text);
            // The view may still be a ViewStub placeholder, and inflating it swaps in the real
            // layout, whose view is then made visible.
            if (noticeTextView instanceof ViewStub) {
                noticeTextView = ((ViewStub) noticeTextView).inflate();
            }
            noticeTextView.setVisibility(View.VISIBLE);
        }
    }
}
