package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.ExpiredWebViewActivity;

import io.reactivex.Single;

/**
 * The licence of the consultation (business) mode. Outside consultation mode no licence is needed
 * and the check passes. In consultation mode the licence is asked of the licence server; there is
 * none here, and its stand-in (isLicensedByServer) always refuses, so a consultation device is
 * never licensed and handleInvalid runs.
 */
public final class ConsultationLicense {
    private static final String TAG = "ConsultationLicense";

    /**
     * Emits the result of one check each time it is subscribed: true when no licence is needed or
     * the licence is valid.
     */
    public static final io.reactivex.Single<Boolean> checkResult = Single.fromCallable(() ->
            !QuickLaunchPreferenceHelper.BrandPreference.isConsultationEnabled()
                    || verify(QuickLaunchPreferenceHelper.BrandPreference.getConsultationId()));

    private ConsultationLicense() {
    }

    /**
     * True only when the licence server accepts the code.
     */
    public static boolean verify(String code) {
        if (TextUtils.isEmpty(code)) {
            return false;
        }
        final boolean licensed = isLicensedByServer(code);
        Log.d(TAG, "licence of " + code + (licensed ? " accepted" : " refused"));
        return licensed;
    }

    /**
     * Stand-in for the licence server: there is no server to ask, so every licence is refused.
     */
    private static boolean isLicensedByServer(String code) {
        return false;
    }

    /**
     * Leaves the consultation screens for the licence-expired page.
     */
    public static void handleInvalid(Activity activity) {
        if (activity == null || activity.isFinishing() || activity instanceof ExpiredWebViewActivity) {
            return;
        }
        Log.w(TAG, "consultation licence is not valid");
        final Intent intent = new Intent(activity, ExpiredWebViewActivity.class);
        intent.putExtra("RedirectUrl", WebPageDownloader.getExpiredBrandPageUrl());
        intent.putExtra("PULL_TO_REFRESH", false);
        intent.putExtra("HideTopBar", true);
        activity.startActivity(intent);
        activity.finish();
    }
}
