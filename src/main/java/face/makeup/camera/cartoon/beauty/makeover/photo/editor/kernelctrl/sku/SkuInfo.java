package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import android.text.TextUtils;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;
import face.makeup.camera.cartoon.beauty.makeover.photo.editor.template.PanelDataCenter;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

/**
 * A downloaded SKU: its metadata, the folder its images were unpacked into, its face-point
 * (skeleton) file, and the texts and attributes of its "info" object. The info comes from the
 * unpacked "info.json" when there is one, else from the metadata's "info" object.
 * Info keys: code, template, primaryText, secondaryText, tertiaryText, iconUrl, imageUrl,
 * thumbnailUrl, category, group, description, customDescription, fallbackDescription, subtitle,
 * perfectStyleName, perfectStyleTitle, buttonText, buttonAction, buttonImage, attributes {},
 * attributeValues {}, localized {}, supported [], enabled [] and any other field.
 */
public class SkuInfo {
    /** No file (a SKU without that part). */
    public static final File NO_FILE = new File("");

    /** Stands for a part that was not downloaded because the SKU has none. */
    public static final File PLACEHOLDER = new File("placeholder");

    /** A palette of a SKU as a live palette list hands it out: its SKU, its own guid and its data. */
    public interface PaletteInfo {
        String getSkuGuid();

        String getGuid();

        Object getData();
    }

    /** A pattern of a SKU as a live pattern list hands it out: its guid and its data. */
    public interface PatternInfo {
        String getGuid();

        Object getData();
    }

    /** What a SKU's button does. */
    public enum ButtonAction {
        UNDEFINED,
        NONE,
        SELECT,
        SHOPPING,
        FREE_SAMPLE,
        MORE_INFO
    }

    /** The image of a SKU's button. */
    public enum ButtonImage {
        UNDEFINED,
        CART,
        SAMPLE,
        INFO
    }

    private final SkuMetadata metadata;
    private final File folder;
    private final File skeletonFile;
    private final String secretInfo;
    private final JSONObject info;

    public SkuInfo(SkuMetadata metadata, File folder, File skeletonFile, String secretInfo) {
        this.metadata = metadata;
        this.folder = folder;
        this.skeletonFile = skeletonFile;
        this.secretInfo = secretInfo;
        this.info = readInfo(metadata, folder);
    }

    private static JSONObject readInfo(SkuMetadata metadata, File folder) {
        File file = new File(folder, "info.json");
        if (file.isFile()) {
            try {
                return new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // an unreadable file falls back to the metadata's info
            }
        }
        JSONObject info = metadata.getJson().optJSONObject("info");
        return info == null ? new JSONObject() : info;
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }

    public File getFolder() {
        return folder;
    }

    public File getSkeletonFile() {
        return skeletonFile;
    }

    public String getSecretInfo() {
        return secretInfo;
    }

    private String text(String key) {
        return info.optString(key, "");
    }

    private static String entry(JSONObject object, String key) {
        return object == null ? "" : object.optString(key, "");
    }

    public String getCode() { return text("code"); }
    public PanelDataCenter.XmlTemplateWrapper getTemplate() { return new PanelDataCenter.XmlTemplateWrapper(text("template")); }
    public String getPrimaryText() { return text("primaryText"); }
    public String getSecondaryText() { return text("secondaryText"); }
    public String getTertiaryText() { return text("tertiaryText"); }
    public String getIconUrl() { return text("iconUrl"); }
    public String getImageUrl() { return text("imageUrl"); }
    public String getThumbnailUrl() { return text("thumbnailUrl"); }
    public PanelDataCenter.XmlTemplateWrapper getCategory() { return new PanelDataCenter.XmlTemplateWrapper(text("category")); }
    public PanelDataCenter.XmlTemplateWrapper getGroup() { return new PanelDataCenter.XmlTemplateWrapper(text("group")); }
    public String getRawDescription() { return info.toString(); }
    public String getDescription() { return text("description"); }
    public String getCustomDescription() { return text("customDescription"); }
    public String getFallbackDescription() { return text("fallbackDescription"); }
    public String getSubtitle() { return text("subtitle"); }
    public String getPerfectStyleName() { return text("perfectStyleName"); }
    public String getPerfectStyleTitle() { return text("perfectStyleTitle"); }
    public String getButtonText() { return text("buttonText"); }

    public ButtonAction getButtonAction() {
        String action = text("buttonAction");
        try {
            return TextUtils.isEmpty(action) ? ButtonAction.UNDEFINED : ButtonAction.valueOf(action.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return ButtonAction.UNDEFINED;
        }
    }

    public ButtonImage getButtonImage() {
        String image = text("buttonImage");
        try {
            return TextUtils.isEmpty(image) ? ButtonImage.UNDEFINED : ButtonImage.valueOf(image.toUpperCase(Locale.US));
        } catch (IllegalArgumentException e) {
            return ButtonImage.UNDEFINED;
        }
    }

    public String getAttribute(String name) {
        return entry(info.optJSONObject("attributes"), name);
    }

    public String getAttributeValue(String name) {
        return entry(info.optJSONObject("attributeValues"), name);
    }

    /** A field of the info object, as text. */
    public String getInfoField(String name) {
        return text(name);
    }

    /** A field of the "localized" object (texts in the SKU's language). */
    public String getLocalizedField(String name) {
        return entry(info.optJSONObject("localized"), name);
    }

    public String getLocalizedName(String name) {
        String localized = getLocalizedField(name);
        return TextUtils.isEmpty(localized) ? name : localized;
    }

    public String getLocalizedText(String text) {
        return getLocalizedName(text);
    }

    /** Whether the SKU supports a target (feature or page); one that lists none supports all. */
    public boolean isSupported(String target) {
        return listContains("supported", target, true);
    }

    public boolean isEnabled(String target) {
        return listContains("enabled", target, true);
    }

    private boolean listContains(String key, String value, boolean whenMissing) {
        org.json.JSONArray list = info.optJSONArray(key);
        if (list == null) {
            return whenMissing;
        }
        for (int i = 0; i < list.length(); ++i) {
            if (TextUtils.equals(list.optString(i), value)) {
                return true;
            }
        }
        return false;
    }
}
