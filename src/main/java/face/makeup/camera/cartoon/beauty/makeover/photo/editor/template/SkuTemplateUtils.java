package face.makeup.camera.cartoon.beauty.makeover.photo.editor.template;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.pf.makeupcam.camera.MakeupSpecManager;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.DatabaseAccessor;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.PaletteInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.LipstickDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.MakeupPattern;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.pattern.PatternInfoDao;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * How sku items map onto the template data: which features pick a pattern (shape) first and which
 * a palette (color) first, the asset images of the built-in items, and the sku try-it request an
 * activity was started with.
 */
public final class SkuTemplateUtils {
    /** The asset folder of the built-in template images. */
    private static final String ASSET_ROOT = "file:///android_asset/template/";

    /** Features whose sku items are shapes (patterns): the pattern is chosen first, then its color. */
    private static final Set<BeautyMode> PATTERN_FIRST = Collections.unmodifiableSet(
            EnumSet.of(BeautyMode.EYE_LASHES, BeautyMode.EYE_LINES, BeautyMode.EYE_BROW));

    /** Features whose sku items are colors only (a pattern is not needed to apply them). */
    private static final Set<BeautyMode> PATTERN_OPTIONAL = Collections.unmodifiableSet(
            EnumSet.of(BeautyMode.LIP_STICK, BeautyMode.SKIN_TONER, BeautyMode.BLUSH, BeautyMode.EYE_CONTACT, BeautyMode.HAIR_DYE));

    private static volatile boolean templateUsed;

    private SkuTemplateUtils() {
    }

    /** A request to try a sku's item (from a link or a product page): the sku, its item and sub item. */
    public static final class SkuTryItUrl implements Serializable {
        private static final long serialVersionUID = 1L;

        public final String type;
        public final String skuGuid;
        public final String itemGuid;
        public final String subItemGuid;
        public final BeautyMode beautyMode;
        private final List<String> colorIndexes;

        public SkuTryItUrl(String type, String skuGuid, String itemGuid, String subItemGuid) {
            this(type, skuGuid, itemGuid, subItemGuid, Collections.emptyList());
        }

        public SkuTryItUrl(String type, String skuGuid, String itemGuid, String subItemGuid, List<String> colorIndexes) {
            this.type = type == null ? "" : type;
            this.skuGuid = skuGuid == null ? "" : skuGuid;
            this.itemGuid = itemGuid == null ? "" : itemGuid;
            this.subItemGuid = subItemGuid == null ? "" : subItemGuid;
            this.beautyMode = toBeautyMode(this.type);
            this.colorIndexes = colorIndexes == null ? Collections.emptyList() : new ArrayList<>(colorIndexes);
        }

        public String getSkuId() {
            return skuGuid;
        }

        /** The pattern: the item itself for shape features, else the sub item. */
        public String getPatternId() {
            return isPaletteFirst(beautyMode) ? subItemGuid : itemGuid;
        }

        /**
         * The palette: for color features the one stored for the item (a SKU palette names its
         * SKU item), else the item itself; the sub item for shape features.
         */
        public String getPaletteId() {
            if (!isPaletteFirst(beautyMode)) {
                return subItemGuid;
            }
            final List<PaletteInfoDao.PaletteInfo> rows = PaletteInfoDao.query(DatabaseAccessor.getReadableDatabase3(),
                    "SkuGUID = ? AND SkuItemGUID = ?", new String[]{skuGuid, itemGuid}, null);
            return rows.isEmpty() ? itemGuid : rows.get(0).guid;
        }

        public String getColorId() {
            return getPaletteId();
        }

        public List<String> getColorIndexes() {
            return colorIndexes;
        }

        /**
         * The request as the makeup camera's try-it link (ymk://action_makeupcam/type?SkuGuid=...),
         * with the extras that {@link #getSkuTryItUrl(Activity)} reads back.
         */
        public String toUrl() {
            final android.net.Uri.Builder builder = new android.net.Uri.Builder()
                    .scheme(face.makeup.camera.cartoon.beauty.makeover.photo.editor.utility.ActionUrlHelper.SCHEME)
                    .authority(face.makeup.camera.cartoon.beauty.makeover.photo.editor.Globals.getAppContext()
                            .getString(face.makeup.camera.cartoon.beauty.makeover.photo.editor.R.string.host_makeupcam))
                    .appendPath(type)
                    .appendQueryParameter("SkuGuid", skuGuid);
            if (!TextUtils.isEmpty(itemGuid)) {
                builder.appendQueryParameter("SkuItemGuid", itemGuid);
            }
            if (!TextUtils.isEmpty(subItemGuid)) {
                builder.appendQueryParameter("SkuSubitemGuid", subItemGuid);
            }
            if (!colorIndexes.isEmpty()) {
                builder.appendQueryParameter("SkuColorIndexes", TextUtils.join(",", colorIndexes));
            }
            return builder.build().toString();
        }

        @Override
        public String toString() {
            return "SkuTryItUrl{" + type + ", " + skuGuid + ", " + itemGuid + ", " + subItemGuid + "}";
        }
    }

    // ---------------------------------------------------------------- features

    /** The feature of a sku type ("lipstick", "eye_shadow", ...); UNDEFINED for an unknown one. */
    public static BeautyMode toBeautyMode(String skuType) {
        if (TextUtils.isEmpty(skuType)) {
            return BeautyMode.UNDEFINED;
        }
        BeautyMode mode = BeautyMode.valueOfSkuType(skuType);
        return mode == null ? BeautyMode.UNDEFINED : mode;
    }

    public static BeautyMode getBeautyMode(String skuType) {
        return toBeautyMode(skuType);
    }

    public static boolean isPaletteFirst(BeautyMode mode) {
        return !PATTERN_FIRST.contains(mode);
    }

    public static boolean isPatternFirstMode(BeautyMode mode) {
        return PATTERN_FIRST.contains(mode);
    }

    /** True when the feature's sku item is its pattern (so the sku guid is read from the pattern). */
    public static boolean isPatternSku(BeautyMode mode) {
        return PATTERN_FIRST.contains(mode);
    }

    /** True when the feature's sku item names a template (pattern) rather than a color. */
    public static boolean isTemplateMode(BeautyMode mode) {
        return PATTERN_FIRST.contains(mode);
    }

    public static boolean isPatternOptional(BeautyMode mode) {
        return PATTERN_OPTIONAL.contains(mode);
    }

    /** True when the feature's items are skus (its template is a sku template). */
    public static boolean isSkuTemplate(BeautyMode mode) {
        return mode != null && mode.getFeatureType() != SkuBeautyMode.FeatureType.UNDEFINED;
    }

    /** True for features that have no sku products (they are left out of product lists). */
    public static boolean isExcluded(BeautyMode mode) {
        return !isSkuTemplate(mode);
    }

    public static SkuBeautyMode.FeatureMode getFeatureMode(String featureType, String subType) {
        SkuBeautyMode.FeatureType type = SkuBeautyMode.FeatureType.fromName(featureType);
        ItemSubType sub = ItemSubType.NONE;
        for (ItemSubType t : ItemSubType.values()) {
            if (!TextUtils.isEmpty(subType) && (t.getName().equalsIgnoreCase(subType) || t.name().equalsIgnoreCase(subType))) {
                sub = t;
                break;
            }
        }
        return SkuBeautyMode.FeatureMode.of(type, sub);
    }

    public static SkuBeautyMode.FeatureMode toFeatureMode(String featureType, String subType) {
        return getFeatureMode(featureType, subType);
    }

    /** True when the sku has items of the sub type. */
    public static boolean supportsSubType(SkuMetadata metadata, ItemSubType subType) {
        if (metadata == null || subType == null) {
            return false;
        }
        if (subType == ItemSubType.NONE) {
            return true;
        }
        String sub = metadata.getSubType();
        return !TextUtils.isEmpty(sub) && (sub.equalsIgnoreCase(subType.getName()) || sub.equalsIgnoreCase(subType.name()));
    }

    // ---------------------------------------------------------------- images

    public static String getAssetPath(String name) {
        return ASSET_ROOT + name;
    }

    public static String getTemplatePath(String name) {
        return getAssetPath(name);
    }

    private static String featureName(SkuBeautyMode.FeatureMode mode) {
        return (mode == null ? SkuBeautyMode.FeatureMode.UNDEFINED : mode).name().toLowerCase(Locale.US);
    }

    /** The built-in image of a feature's default (brandless) item. */
    public static String getTemplatePath(SkuBeautyMode.FeatureMode mode) {
        return getAssetPath("img_sku_" + featureName(mode) + ".png");
    }

    /** The icon of the built-in product ("Perfect style"), the same for every feature; SkuUnit2 knows it by this path. */
    public static String getDefaultIconUrl(SkuBeautyMode.FeatureMode mode) {
        return "assets://sku/PERFECT_room.png";
    }

    public static String getDefaultThumbnailUrl(SkuBeautyMode.FeatureMode mode) {
        return getAssetPath("img_thumb_" + featureName(mode) + ".png");
    }

    public static String getPerfectRoomImage(Object mode) {
        String name = mode instanceof SkuBeautyMode.FeatureMode ? featureName((SkuBeautyMode.FeatureMode) mode)
                : String.valueOf(mode).toLowerCase(Locale.US);
        return getAssetPath("img_room_" + name + ".png");
    }

    /** The index of a button image among the feature's button images (0 when unknown). */
    public static int getButtonImageIndex(SkuBeautyMode.FeatureMode mode, String buttonImage) {
        List<String> images = Arrays.asList("", "buy", "try", "sample", "consult");
        int index = buttonImage == null ? -1 : images.indexOf(buttonImage.toLowerCase(Locale.US));
        return Math.max(index, 0);
    }

    // ---------------------------------------------------------------- sku items

    /** The first palette of a sku, or "" when it has none. */
    public static String getDefaultPaletteId(String skuId) {
        List<String> ids = PanelDataCenter.getSkuPaletteIds(skuId);
        return ids.isEmpty() ? "" : ids.get(0);
    }

    /** The sku of a palette (or pattern), or "". */
    public static String getSkuGuid(String itemGuid) {
        PaletteInfoDao.PaletteInfo palette = PaletteInfoDao.get(DatabaseAccessor.getReadableDatabase3(), itemGuid);
        if (palette != null) {
            return palette.skuGuid;
        }
        PatternInfoDao.PatternInfo pattern = PatternInfoDao.get(DatabaseAccessor.getReadableDatabase3(), itemGuid);
        return pattern == null ? "" : pattern.skuGuid;
    }

    /** The first palette link of a pattern, or null. */
    public static MakeupPattern getTemplate(String patternGuid) {
        List<MakeupPattern> links = LipstickDao.queryByPattern(DatabaseAccessor.getReadableDatabase3(), patternGuid);
        return links.isEmpty() ? null : links.get(0);
    }

    /** The built-in template (pattern) of a sku type, or null. */
    public static String getTemplateGuid(String skuType) {
        List<String> ids = PanelDataCenter.getPatternIdsForMode(toBeautyMode(skuType));
        return ids.isEmpty() ? null : ids.get(0);
    }

    /** The skus of the makeup now applied, one per feature, each once. */
    public static List<String> getSkuGuids(MakeupSpecManager manager) {
        Set<String> out = new LinkedHashSet<>();
        for (BeautyMode mode : BeautyMode.getSkuFeatures()) {
            String item = manager.getSkuItemGuid(mode);
            String sku = TextUtils.isEmpty(item) ? "" : getSkuGuid(item);
            if (!TextUtils.isEmpty(sku)) {
                out.add(sku);
            }
        }
        return new ArrayList<>(out);
    }

    /** The palette a try-it names first: the item for color features, else the sub item. */
    public static String getFirstPaletteId(String skuType, String itemGuid, String subItemGuid) {
        return isPaletteFirst(toBeautyMode(skuType)) ? nullToEmpty(itemGuid) : nullToEmpty(subItemGuid);
    }

    /** The second palette a try-it names: the sub item for color features, else "". */
    public static String getSecondPaletteId(String skuType, String itemGuid, String subItemGuid) {
        return isPaletteFirst(toBeautyMode(skuType)) ? nullToEmpty(subItemGuid) : "";
    }

    /** The makeup (pattern) a try-it names. */
    public static String getMakeupGuid(String skuType, String itemGuid, String subItemGuid) {
        return isTemplateMode(toBeautyMode(skuType)) ? nullToEmpty(itemGuid) : nullToEmpty(subItemGuid);
    }

    /** The makeup item (palette) a try-it names. */
    public static String getMakeupItemGuid(String skuType, String itemGuid, String subItemGuid) {
        return isTemplateMode(toBeautyMode(skuType)) ? nullToEmpty(subItemGuid) : nullToEmpty(itemGuid);
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    // ---------------------------------------------------------------- try-it requests

    /** The try-it request the activity was started with (SkuType, SkuGuid, SkuItemGuid extras), or null. */
    public static SkuTryItUrl getSkuTryItUrl(Activity activity) {
        Intent intent = activity == null ? null : activity.getIntent();
        if (intent == null) {
            return null;
        }
        String skuGuid = intent.getStringExtra("SkuGuid");
        String type = intent.getStringExtra("SkuType");
        if (TextUtils.isEmpty(skuGuid) || TextUtils.isEmpty(type)) {
            return null;
        }
        String colors = intent.getStringExtra("SkuColorIndexes");
        List<String> indexes = TextUtils.isEmpty(colors) ? Collections.emptyList() : Arrays.asList(colors.split(","));
        return new SkuTryItUrl(type, skuGuid, intent.getStringExtra("SkuItemGuid"), intent.getStringExtra("SkuSubitemGuid"), indexes);
    }

    /** Records that a sku template was used in this session (for the download-use report). */
    public static void setTemplateUsed(boolean used) {
        templateUsed = used;
    }

    public static boolean isTemplateUsed() {
        return templateUsed;
    }

    /** Makes sure the template tables the sku panel reads exist before it loads. */
    public static void prepareTemplate(Activity activity, Object handler) {
        PanelDataCenter.prepare(DatabaseAccessor.getWritableDatabase3());
    }

    /**
     * Takes the activity's try-it request as applied: its sku extras are removed from the intent
     * (so a later resume does not apply it again) and the template counts as used.
     */
    public static io.reactivex.Completable applyTemplate(Activity activity, MakeupSetting setting, BeautyMode mode) {
        return io.reactivex.Completable.fromAction(() -> {
            if (setting != null && setting.getSource() instanceof SkuTryItUrl && activity != null && activity.getIntent() != null) {
                Intent intent = activity.getIntent();
                intent.removeExtra("SkuGuid");
                intent.removeExtra("SkuType");
                intent.removeExtra("SkuItemGuid");
                intent.removeExtra("SkuSubitemGuid");
                intent.removeExtra("SkuColorIndexes");
                setTemplateUsed(true);
            }
        });
    }
}
