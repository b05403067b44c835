package face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility;

import android.app.Activity;
import android.content.Intent;

import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Set;

/**
 * "Download and use": a screen that downloads makeup (the store, the extra-download pages) can be
 * opened so that the item downloaded is used at once. The intent carries that wish, and the item to
 * use goes back as a {@link UseTemplate} under "EXTRA_KEY_DOWNLOADED_TEMPLATE".
 */
public final class DownloadUseUtils {
    public static final String EXTRA_DOWNLOADED_TEMPLATE = "EXTRA_KEY_DOWNLOADED_TEMPLATE";
    public static final String EXTRA_USE = "KEY_EXTRA_DOWNLOAD_USE";
    public static final String EXTRA_AUTO_USE = "KEY_EXTRA_DOWNLOAD_AUTO_USE";
    public static final String EXTRA_USED = "KEY_EXTRA_DOWNLOAD_USED";

    /** Modes whose downloaded item is a palette (a colour) rather than a pattern. */
    private static final Set<BeautyMode> PALETTE_MODES = EnumSet.of(BeautyMode.LIP_STICK, BeautyMode.BLUSH,
            BeautyMode.SKIN_TONER, BeautyMode.HAIR_DYE);

    private static volatile boolean downloadMode = true;
    private static volatile boolean downloadUsed;

    private DownloadUseUtils() {
    }

    /** The downloaded item to use: its guid, its makeup and beauty mode, and the look it belongs to. */
    public static class UseTemplate implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String typeGUID;
        public final MakeupMode makeupMode;
        public BeautyMode beautyMode;
        public final boolean isLook;
        public final String itemGUID;

        public UseTemplate(String typeGUID, MakeupMode makeupMode, BeautyMode beautyMode, boolean isLook, String itemGUID) {
            this.typeGUID = typeGUID;
            this.makeupMode = makeupMode;
            this.beautyMode = beautyMode;
            this.isLook = isLook;
            this.itemGUID = itemGUID;
        }

        /** True when the mode's downloaded item is a palette. */
        public static boolean usesPalette(BeautyMode mode) {
            return mode != null && PALETTE_MODES.contains(mode);
        }

        public String getPatternId() {
            return usesPalette(beautyMode) ? "" : typeGUID;
        }

        public String getPaletteId() {
            return usesPalette(beautyMode) ? typeGUID : "";
        }
    }

    /** Marks the intent as opening a download page whose item is to be used. */
    public static Intent putUseFlag(Intent intent, boolean use) {
        return intent.putExtra(EXTRA_USE, use);
    }

    public static Intent setupIntent(Intent intent, boolean use) {
        return putUseFlag(intent, use);
    }

    /** Marks the intent so the downloaded item is used without asking. */
    public static Intent setAutoUse(Intent intent, boolean autoUse) {
        return intent.putExtra(EXTRA_AUTO_USE, autoUse);
    }

    public static boolean isUseRequested(Activity activity) {
        return activity != null && activity.getIntent() != null && activity.getIntent().getBooleanExtra(EXTRA_USE, false);
    }

    public static boolean isAutoUse(Activity activity) {
        return activity != null && activity.getIntent() != null && activity.getIntent().getBooleanExtra(EXTRA_AUTO_USE, false);
    }

    /** The item the activity was opened to use, or null. */
    public static UseTemplate getUseTemplate(Activity activity) {
        if (activity == null || activity.getIntent() == null) {
            return null;
        }
        Serializable s = activity.getIntent().getSerializableExtra(EXTRA_DOWNLOADED_TEMPLATE);
        return s instanceof UseTemplate ? (UseTemplate) s : null;
    }

    public static UseTemplate getDownloadUseInfo(Activity activity) {
        return getUseTemplate(activity);
    }

    public static UseTemplate getPendingDownload(Activity activity) {
        return getUseTemplate(activity);
    }

    public static UseTemplate getRedirect(Activity activity) {
        return getUseTemplate(activity);
    }

    /** Whether downloads are for use (true) or only for the library (false). */
    public static void setDownloadMode(boolean forUse) {
        downloadMode = forUse;
    }

    public static boolean isDownloadMode() {
        return downloadMode;
    }

    public static void setDownloadUsed(boolean used) {
        downloadUsed = used;
    }

    public static boolean isDownloadUsed() {
        return downloadUsed;
    }

    /** Tells the screen that opened this one that the downloaded item was used. */
    public static void reportUse(Activity activity) {
        if (activity != null) {
            activity.setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_USED, true));
        }
    }
}
