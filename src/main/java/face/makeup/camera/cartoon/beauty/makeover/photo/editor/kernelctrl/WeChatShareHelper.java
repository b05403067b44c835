// Stand-in for the WeChat SDK share helper: hands the file to the installed WeChat app with a send intent.
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

/**
 * Shares an image or video with one fixed external app by sending an explicit ACTION_SEND intent
 * to one of its two share activities. The public methods differ only in the MIME type they pass to
 * the private method, which returns false instead of throwing.
 */
final class WeChatShareHelper {
    private static final String PACKAGE = "com.tencent.mm";
    private static final String FRIEND_UI = "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String MOMENT_UI = "com.tencent.mm.ui.tools.ShareToTimeLineUI";

    private WeChatShareHelper() {
    }

    static boolean shareImage(Activity activity, Uri uri, boolean toMoment) {
        return share(activity, uri, "image/*", toMoment);
    }

    static boolean shareVideo(Activity activity, Uri uri, boolean toMoment) {
        return share(activity, uri, "video/*", toMoment);
    }

    private static boolean share(Activity activity, Uri uri, String mimeType, boolean toMoment) {
        // A null activity or Uri returns false before any intent is built.
        if (activity == null || uri == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        // True for toMoment picks the timeline activity and false picks the single-chat one.
        // Naming the component skips the system chooser.
        intent.setComponent(new ComponentName(PACKAGE, toMoment ? MOMENT_UI : FRIEND_UI));
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving app read a content Uri it has no permission for itself.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException e) {
            return false;
        }
    }
}
