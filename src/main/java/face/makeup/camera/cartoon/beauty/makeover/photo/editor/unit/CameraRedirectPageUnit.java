package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.IbonWebViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.SharePageWebViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation.WebPageDownloader;

/**
 * The page a camera or editor screen hands its result to (the consultation share page or the ibon
 * print page), named by the intent extra {@link #EXTRA_REDIRECT_PAGE}.
 */
public final class CameraRedirectPageUnit {
    public static final String EXTRA_REDIRECT_PAGE = "CameraRedirectPage";

    public enum Page {
        NONE,
        SHARE_PAGE,
        IBON_PAGE;

        public static Page fromIntent(Intent intent) {
            final String name = intent != null ? intent.getStringExtra(EXTRA_REDIRECT_PAGE) : null;
            if (!TextUtils.isEmpty(name)) {
                for (Page page : values()) {
                    if (page.name().equals(name)) {
                        return page;
                    }
                }
            }
            return NONE;
        }
    }

    private CameraRedirectPageUnit() {
    }

    /** True when the activity was started to hand its result to a redirect page. */
    public static boolean hasRedirect(Activity activity) {
        return activity != null && Page.fromIntent(activity.getIntent()) != Page.NONE;
    }

    public static boolean isRedirectPage(Activity activity) {
        return hasRedirect(activity);
    }

    public static boolean isSharePageShowing(Activity activity) {
        return hasRedirect(activity);
    }

    /**
     * Shows the page for the look that the camera applied. The camera flags and the editor flag are
     * handed on to the page's intent, so the page knows where it was started from.
     */
    public static void applyLook(Page page, Activity activity, int cameraFlags, boolean fromEditor, DialogInterface.OnDismissListener dismissListener) {
        final Intent intent = createIntent(page, activity);
        if (intent != null) {
            intent.putExtra("INTENT_FROM_CAMERA", !fromEditor).putExtra("CameraFlags", cameraFlags);
            activity.startActivity(intent);
        }
        notifyDismissed(dismissListener);
    }

    public static void showPage(Page page, Activity activity, DialogInterface.OnDismissListener dismissListener) {
        final Intent intent = createIntent(page, activity);
        if (intent != null) {
            activity.startActivity(intent);
        }
        notifyDismissed(dismissListener);
    }

    private static Intent createIntent(Page page, Activity activity) {
        if (activity == null || page == null) {
            return null;
        }
        switch (page) {
            case SHARE_PAGE:
                return new Intent(activity, SharePageWebViewActivity.class)
                        .putExtra("HideTopBar", true)
                        .putExtra("RedirectUrl", WebPageDownloader.getSharePageUrl());
            case IBON_PAGE:
                return new Intent(activity, IbonWebViewActivity.class)
                        .putExtra("HideTopBar", true)
                        .putExtra("RedirectUrl", WebPageDownloader.getIbonPageUrl());
            default:
                return null;
        }
    }

    /** The redirect is over once the page has been started (or when there is none). */
    private static void notifyDismissed(DialogInterface.OnDismissListener dismissListener) {
        if (dismissListener != null) {
            dismissListener.onDismiss(null);
        }
    }
}
