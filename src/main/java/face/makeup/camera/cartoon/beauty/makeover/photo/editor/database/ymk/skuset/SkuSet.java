package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset;

/**
 * A SKU set (e.g. a hair dye with its shades) as stored locally: its ids, display texts,
 * validity dates and version.
 */
public class SkuSet {
    public static final SkuSet EMPTY = new SkuSet("", "", "", "", new Info("", "", ""), "", "", 0, 0L, false);

    private final String skuSetId;
    private final String guid;
    private final String type;
    private final String category;
    private final Info info;
    private final String startDate;
    private final String endDate;
    private final int lastModified;
    private final long extraInfo;
    private final boolean hidden;

    public SkuSet(String skuSetId, String guid, String type, String category, Info info, String startDate,
                  String endDate, int lastModified, long extraInfo, boolean hidden) {
        this.skuSetId = skuSetId;
        this.guid = guid;
        this.type = type;
        this.category = category;
        this.info = info;
        this.startDate = startDate;
        this.endDate = endDate;
        this.lastModified = lastModified;
        this.extraInfo = extraInfo;
        this.hidden = hidden;
    }

    public String getSkuSetId() {
        return skuSetId;
    }

    public String getGuid() {
        return guid;
    }

    public String getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public Info getInfo() {
        return info;
    }

    public String getName() {
        return info.NAME;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    /** The set's version number, raised by the server on every change. */
    public int getLastModified() {
        return lastModified;
    }

    /** Extra value the server attaches to the set (its makeup content version). */
    public long getExtraInfo() {
        return extraInfo;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** Display texts of a SKU set. */
    public static final class Info {
        public final String NAME;
        public final String THUMBNAIL;
        public final String SHOPPING_URL;

        public Info(String name, String thumbnail, String shoppingUrl) {
            this.NAME = name;
            this.THUMBNAIL = thumbnail;
            this.SHOPPING_URL = shoppingUrl;
        }
    }
}
