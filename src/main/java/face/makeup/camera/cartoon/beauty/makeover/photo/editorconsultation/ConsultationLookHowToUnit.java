package face.makeup.camera.cartoon.beauty.makeover.photo.editorconsultation;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pf.common.utility.Log;

import face.makeup.camera.cartoon.beauty.makeover.photo.editoractivity.LookHowToWebViewActivity;

import java.io.File;

/**
 * The "how to" of a consultation look: a tutorial link, a video and the hot-sale product, taken
 * from the brand setting. The guid of the look whose how-to is on screen is kept here.
 */
public final class ConsultationLookHowToUnit {
    private static final String TAG = "ConsultationLookHowTo";

    /** Which button a look cell shows. */
    public enum LookButtonType {
        NONE,
        HOW_TO,
        FREE_GIFT,
        SHOPPING_CART
    }

    public interface OnItemActivatedListener {
        void onItemActivated(String lookGuid);
    }

    private static volatile String howToGuid = "";
    private static volatile String lookGuid = "";

    private ConsultationLookHowToUnit() {
    }

    @Nullable
    private static ConsultationModeUnit.HowTo find(@Nullable String guid) {
        if (TextUtils.isEmpty(guid)) {
            return null;
        }
        for (ConsultationModeUnit.HowTo howTo : ConsultationModeUnit.getSetting().getHowTos()) {
            if (guid.equals(howTo.lookGuid)) {
                return howTo;
            }
        }
        return null;
    }

    public static boolean hasHowTo(String guid) {
        return find(guid) != null;
    }

    public static boolean isHowToLook(String guid) {
        return hasHowTo(guid);
    }

    /** The tip shown on the look cell; empty when the look has no how-to. */
    @NonNull
    public static String getHowTo(String guid) {
        final ConsultationModeUnit.HowTo howTo = find(guid);
        return howTo == null || howTo.tip == null ? "" : howTo.tip;
    }

    @NonNull
    public static String getHowToTip(String guid) {
        return getHowTo(guid);
    }

    @NonNull
    public static String getLink(String guid) {
        final ConsultationModeUnit.HowTo howTo = find(guid);
        return howTo == null || howTo.link == null ? "" : howTo.link;
    }

    @NonNull
    public static String getHotSaleId(String guid) {
        final ConsultationModeUnit.HowTo howTo = find(guid);
        return howTo == null || howTo.hotSaleId == null ? "" : howTo.hotSaleId;
    }

    @NonNull
    public static String getHotSaleName(String guid) {
        final ConsultationModeUnit.HowTo howTo = find(guid);
        return howTo == null || howTo.hotSaleName == null ? "" : howTo.hotSaleName;
    }

    /** The downloaded video of the look's how-to; empty when there is none on disk. */
    @NonNull
    public static String getVideoPath(String guid) {
        final ConsultationModeUnit.HowTo howTo = find(guid);
        if (howTo == null || TextUtils.isEmpty(howTo.videoPath)) {
            return "";
        }
        return new File(howTo.videoPath).isFile() ? howTo.videoPath : "";
    }

    /** Marks the look whose how-to is about to be shown. */
    public static void prepare(String guid) {
        setHowToGuid(hasHowTo(guid) ? guid : "");
    }

    public static void setHowToGuid(String guid) {
        howToGuid = guid == null ? "" : guid;
    }

    public static String getHowToGuid() {
        return howToGuid;
    }

    public static void setLookGuid(String guid) {
        lookGuid = guid == null ? "" : guid;
    }

    public static String getLookGuid() {
        return lookGuid;
    }

    /** Opens the how-to page; an empty url does nothing. */
    public static void open(@Nullable Activity activity, String url) {
        if (activity == null || TextUtils.isEmpty(url)) {
            Log.w(TAG, "no how-to page to open");
            return;
        }
        final Intent intent = new Intent(activity, LookHowToWebViewActivity.class);
        intent.putExtra("RedirectUrl", url);
        activity.startActivity(intent);
    }
}
