package face.makeup.camera.cartoon.beauty.makeover.photo.editor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.cyberlink.beautycircle.Intents;
import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.SkinCareDailyActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.skincare.unit.SkinCareDaily;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ExternalLinkLauncher;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.videoconsultation.VideoConsultationActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.CameraActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.IAPWebViewActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LauncherActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LibraryPickerActivity;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.WebViewerExActivity;

/**
 * Starts the app's screens and resolves the back targets that a screen was started with.
 * <p>
 * A screen may carry, under {@code R.string.BACK_TARGET_INTENT}, the intent of the screen to
 * return to. The back helpers start that intent and finish the current screen; they return false
 * when there is none, and the caller then falls back to its own choice.
 */
public final class ActivityNavigator {
    private static final String TAG = "ActivityNavigator";

    private ActivityNavigator() {
    }

    // ---- back targets ----

    static String backTargetIntentKey() {
        return Globals.getAppContext().getString(R.string.BACK_TARGET_INTENT);
    }

    static String backTargetClassKey() {
        return Globals.getAppContext().getString(R.string.BACK_TARGET_CLASS);
    }

    /** The intent stored as the back target of the activity, or null. */
    public static Intent getBackTargetIntent(Activity activity) {
        if (activity == null || activity.getIntent() == null) {
            return null;
        }
        Parcelable p = activity.getIntent().getParcelableExtra(backTargetIntentKey());
        return p instanceof Intent ? (Intent) p : null;
    }

    public static boolean hasBackTargetIntent(Activity activity) {
        return getBackTargetIntent(activity) != null;
    }

    /** True if the activity was started with a back target class. */
    public static boolean hasBackTargetClass(Activity activity) {
        return activity != null && activity.getIntent() != null
                && activity.getIntent().getSerializableExtra(backTargetClassKey()) instanceof Class;
    }

    /**
     * Starts the back target intent of the activity and finishes it. Returns false when the
     * activity has no back target.
     */
    public static boolean tryNavigateBack(Activity activity) {
        Intent target = getBackTargetIntent(activity);
        if (target == null) {
            return false;
        }
        if (!startActivity(activity, target)) {
            return false;
        }
        activity.finish();
        return true;
    }

    public static boolean tryRedirectBack(Activity activity) {
        return tryNavigateBack(activity);
    }

    public static boolean navigateBack(Activity activity) {
        return tryNavigateBack(activity);
    }

    public static boolean navigateToParent(Activity activity) {
        return tryNavigateBack(activity);
    }

    public static boolean returnToCaller(Activity activity) {
        return tryNavigateBack(activity);
    }

    /**
     * Returns to the consultation screen that started this one (its back target). The activity is
     * not finished here; the caller decides.
     */
    public static boolean backToConsultation(Activity activity) {
        Intent target = getBackTargetIntent(activity);
        return target != null && startActivity(activity, target);
    }

    // ---- extras ----

    public static Intent putExtra(Intent intent, String key, String value) {
        if (intent != null && value != null) {
            intent.putExtra(key, value);
        }
        return intent;
    }

    public static Intent putStringExtra(Intent intent, String key, String value) {
        return putExtra(intent, key, value);
    }

    // ---- start ----

    /** Starts the intent; an intent that no activity handles is logged and reported as false. */
    public static boolean startActivity(Context context, Intent intent) {
        if (context == null || intent == null) {
            return false;
        }
        try {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "startActivity", e);
            return false;
        }
    }

    public static Intent createHomeIntent(Context context) {
        return new Intent(context.getApplicationContext(), LauncherActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    /** Opens the launcher (home) screen, bringing an existing one to the front. */
    public static void openHome(Context context) {
        startActivity(context, createHomeIntent(context));
    }

    public static void goHome(Context context) {
        openHome(context);
    }

    public static void navigateHome(Context context) {
        openHome(context);
    }

    public static void launchHome(Activity activity) {
        openHome(activity);
    }

    public static void startMainActivity(Activity activity) {
        openHome(activity);
    }

    /** Leaving a screen on an error: home is opened when it is the last screen of the task. */
    public static void onExit(Activity activity) {
        if (activity != null && activity.isTaskRoot()) {
            openHome(activity);
        }
    }

    /** Called once the camera has been started from a screen; the screen is no longer needed. */
    public static void onCameraLaunched(Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /** Opens the home screen; used by screens that give up on their own task. */
    public static void navigate(Context context) {
        openHome(context);
    }

    /** Opens the live camera with the given extras. */
    public static void navigate(Activity activity, Intent extras) {
        Intent intent = new Intent(activity.getApplicationContext(), CameraActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(activity, intent);
    }

    public static void startCameraActivity(Context context) {
        startActivity(context, new Intent(context.getApplicationContext(), CameraActivity.class));
    }

    public static Intent createLibraryPickerIntent(Activity activity, Intent extras, LibraryPickerActivity.State state) {
        Intent intent = new Intent(activity.getApplicationContext(), LibraryPickerActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        if (state != null) {
            intent.putExtra("LibraryPickerActivity_STATE", state);
        }
        return intent;
    }

    /** Intent that opens the photo picker to apply a downloaded look (a template). */
    public static Intent createTemplateIntent(Activity activity) {
        return createLibraryPickerIntent(activity, null, new LibraryPickerActivity.State("editView"));
    }

    /** Intent that opens a store page in the store's web view. */
    public static Intent createIntentForUrl(Activity activity, String url) {
        return new Intent(activity.getApplicationContext(), IAPWebViewActivity.class)
                .putExtra("RedirectUrl", url);
    }

    public static void openUrl(Activity activity, String url) {
        openUrl(activity, url, false);
    }

    /** Opens a web page in the app's web viewer; an external one goes to the browser. */
    public static void openUrl(Activity activity, String url, boolean external) {
        if (activity == null || TextUtils.isEmpty(url)) {
            return;
        }
        if (external) {
            startActivity(activity, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            return;
        }
        startActivity(activity, new Intent(activity.getApplicationContext(), WebViewerExActivity.class)
                .putExtra("RedirectUrl", url));
    }

    public static void openWebView(Activity activity, String url, String title, String sourceType,
                                   boolean hideTopBar, String sourceId, Intent backIntent,
                                   boolean showYmkTitle, long id) {
        Intent intent = new Intent(activity.getApplicationContext(), WebViewerExActivity.class)
                .putExtra("RedirectUrl", url)
                .putExtra("Title", title)
                .putExtra("SourceType", sourceType)
                .putExtra("SourceId", sourceId)
                .putExtra("HideTopBar", hideTopBar)
                .putExtra("ShowYMKTitle", showYmkTitle);
        if (id != 0L) {
            intent.putExtra("Id", id);
        }
        if (backIntent != null) {
            intent.putExtra(backTargetIntentKey(), backIntent);
        }
        startActivity(activity, intent);
    }

    /** Opens the store page at the url in the store's web view. */
    public static void openWebStore(Activity activity, String url, String sourceType) {
        startActivity(activity, createIntentForUrl(activity, url).putExtra("SourceType", sourceType));
    }

    public static void openStore(Activity activity, String url, String sourceType) {
        openWebStore(activity, url, sourceType);
    }

    /**
     * Opens the store at an item. The request code lets the caller get the result of the store
     * page back in onActivityResult.
     */
    public static void openWebStore(Activity activity, String guid, int requestCode, String source) {
        Intent intent = new Intent(activity.getApplicationContext(), IAPWebViewActivity.class)
                .putExtra("Guid", guid)
                .putExtra("SourceType", source);
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "openWebStore", e);
        }
    }

    public static void openSignIn(Activity activity) {
        Intents.startSignInActivity(activity, 0, 0, 0);
    }

    /** Opens this app's page in the app store. */
    public static void openRateLink(Context context) {
        ExternalLinkLauncher.openAppStore(context);
    }

    /** Starts a video call with a beauty advisor; back returns to backIntent. */
    public static void startCall(FragmentActivity activity, String baId, String baName, String customerGuid,
                                 String avatar, String online, String feePerMin, String previousPage,
                                 Intent backIntent) {
        Intent intent = new Intent(activity.getApplicationContext(), VideoConsultationActivity.class)
                .putExtra("BAId", baId)
                .putExtra("BAName", baName)
                .putExtra("CustomerGuid", customerGuid)
                .putExtra("Avatar", avatar)
                .putExtra("Online", online)
                .putExtra("FeePerMin", feePerMin)
                .putExtra("PreviousPage", previousPage);
        if (backIntent != null) {
            intent.putExtra(backTargetIntentKey(), backIntent);
        }
        startActivity(activity, intent);
    }

    /**
     * The skin-care diary on a score page. The diary reads the score as an ordinal
     * (SELECTED_SCORE), the camera facing and the brand center key.
     */
    public static Intent createSkinCareDiaryIntent(Context context, boolean justSaved, SkinCareDaily.Score score,
                                                   boolean facingBack, String brandKey, boolean acneMode) {
        return new Intent(context.getApplicationContext(), SkinCareDailyActivity.class)
                .putExtra("QUERY_WHOLE_LOG", justSaved)
                .putExtra("SELECTED_SCORE", score != null ? score.ordinal() : -1)
                .putExtra("CAMERA_FACING_BACK", facingBack)
                .putExtra("BRAND_CENTER_KEY", brandKey)
                .putExtra("DIARY_INIT_ACNE", acneMode);
    }

    /** Opens the skin-care diary on a score page. */
    public static void openSkinCareDiary(Activity activity, boolean justSaved, SkinCareDaily.Score score,
                                         boolean facingBack, String brandKey, boolean acneMode) {
        startActivity(activity, createSkinCareDiaryIntent(activity, justSaved, score, facingBack, brandKey, acneMode));
    }

    /** Opens the skin-care diary from a skin camera; the diary's back returns to backTarget (that camera). */
    public static void launch(Activity activity, Class<?> backTarget, boolean justSaved, SkinCareDaily.Score score,
                              boolean facingBack, String brandKey, boolean acneMode) {
        startActivity(activity, createSkinCareDiaryIntent(activity, justSaved, score, facingBack, brandKey, acneMode)
                .putExtra(backTargetClassKey(), backTarget));
    }
}
