package face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.skuset;

/** A member of a SKU set: a SKU, one of its items, and the palette that item uses. */
public class SkuSetItem {
    private final String skuGuid;
    private final String skuItemGuid;
    private final String paletteGuid;

    public SkuSetItem(String skuGuid, String skuItemGuid, String paletteGuid) {
        this.skuGuid = skuGuid;
        this.skuItemGuid = skuItemGuid;
        this.paletteGuid = paletteGuid;
    }

    public String getSkuGuid() {
        return skuGuid;
    }

    public String getSkuItemGuid() {
        return skuItemGuid;
    }

    public String getPaletteGuid() {
        return paletteGuid;
    }
}
