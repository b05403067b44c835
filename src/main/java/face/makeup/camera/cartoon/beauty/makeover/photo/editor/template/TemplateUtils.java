package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

import android.database.sqlite.SQLiteDatabase;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfo;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.eventtemplate.TemplateFileInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.preference.PreferenceHelper;

import io.reactivex.u;

import com.pf.ymk.model.YMKPrimitiveData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Versions of the makeup template format the app reads, and helpers around the stored templates.
 */
public final class TemplateUtils {
    /** The template (look file) format version of this app. */
    public static final float templateVersion = 4.0f;
    public static final float TEMPLATE_VERSION = templateVersion;
    public static final float CURRENT_VERSION = templateVersion;
    /** Version assumed for a template that names none. */
    public static final float DEFAULT_VERSION = 1.0f;

    /** The server content version this app asks for. */
    public static final float contentVersion = 7.0f;
    public static final float CONTENT_VERSION = contentVersion;

    /** The makeup engine data version. */
    public static final int MAKEUP_VERSION = 7;
    public static final int makeupVersion = MAKEUP_VERSION;

    /** The version of the makeup category tree format. */
    public static final int TREE_VERSION = 2;

    private TemplateUtils() {
    }

    /** A new id for a template entry. */
    public static String generateGuid() {
        return UUID.randomUUID().toString();
    }

    /** A color (ARGB int) as the templates write it: six hex digits, "RRGGBB". */
    public static String formatColor(int color) {
        return String.format(Locale.US, "%06X", color & 0xFFFFFF);
    }

    /** A color as metadata writes it: "#RRGGBB". */
    public static String toRgb(int color) {
        return "#" + formatColor(color);
    }

    /** A name for a look saved in a one-on-one consultation: "1on1_yyyyMMdd_HHmmss". */
    public static u<String> generateOneOnOneLookName() {
        return u.c(() -> "1on1_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()));
    }

    /** True when the templates were written for another template version than this app's. */
    public static boolean needsTemplateUpdate() {
        return PreferenceHelper.getTemplateVersion(0.0f) != templateVersion;
    }

    /** True when the built-in templates were never set up, or were set up by an older app. */
    public static boolean needsBuiltInReset() {
        return PreferenceHelper.getInt("BUILT_IN_TEMPLATE_VERSION", 0) != MAKEUP_VERSION;
    }

    /** Records that the stored templates are those of this app's versions. */
    public static void updateTemplates(SQLiteDatabase db) {
        PreferenceHelper.setInt("BUILT_IN_TEMPLATE_VERSION", MAKEUP_VERSION);
        PreferenceHelper.setTemplateVersion(templateVersion);
    }

    /** Makes the next template check look again (after the templates were changed). */
    public static void refreshTemplates() {
        PreferenceHelper.removeValue("BUILT_IN_TEMPLATE_VERSION");
    }

    /** Drops stored templates whose unpacked files are gone, so they are downloaded again. */
    public static void syncTemplateInfo(SQLiteDatabase db) {
        for (Long tid : TemplateFileInfoDao.listTids(db)) {
            TemplateFileInfo info = TemplateFileInfoDao.findByTid(db, tid);
            if (info != null && info.getMetadata() != null && !new File(info.getMetadata().getFolderPath()).isDirectory()) {
                TemplateFileInfoDao.deleteByTid(db, tid);
            }
        }
    }

    /** What importing one template file gave: the looks, palettes and patterns stored, or the error. */
    public static final class ProcessResult {
        public final List<ItemInfo> lookInfos;
        public final List<ItemInfo> paletteInfos;
        public final List<ItemInfo> patternInfos;
        private final Throwable error;

        ProcessResult(List<ItemInfo> lookInfos, List<ItemInfo> paletteInfos, List<ItemInfo> patternInfos, Throwable error) {
            this.lookInfos = lookInfos;
            this.paletteInfos = paletteInfos;
            this.patternInfos = patternInfos;
            this.error = error;
        }

        static ProcessResult failed(Throwable error) {
            return new ProcessResult(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), error);
        }

        public Throwable getError() {
            return error;
        }

        public List<ItemInfo> getLookInfos() {
            return lookInfos;
        }
    }

    /** One stored item of a template: its guid. */
    public static final class ItemInfo {
        public final String guid;

        public ItemInfo(String guid) {
            this.guid = guid;
        }

        public String getGuid() {
            return guid;
        }
    }

    /**
     * Imports a template file into the template database. The template file format is not read by
     * this build yet, so the result carries that error (and nothing is stored).
     */
    public static ProcessResult insertTemplate(String folder, String fileName, YMKPrimitiveData.SourceType source) {
        File file = new File(folder, fileName);
        if (!file.isFile()) {
            return ProcessResult.failed(new java.io.FileNotFoundException(file.getPath()));
        }
        return ProcessResult.failed(new UnsupportedOperationException("template file format not supported: " + file.getPath()));
    }
}
