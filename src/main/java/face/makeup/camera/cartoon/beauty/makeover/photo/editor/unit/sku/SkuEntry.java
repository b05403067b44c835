package face.makeup.camera.cartoon.beauty.makeover.photo.editor.unit.sku;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;

/**
 * One SKU as a SKU list shows it: the metadata with its guid and vendor.
 */
public final class SkuEntry {
    private final SkuMetadata metadata;

    public SkuEntry(SkuMetadata metadata) {
        this.metadata = metadata;
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }

    public String getSkuGuid() {
        return metadata.getGuid();
    }

    public String getVendor() {
        return metadata.getVendor();
    }

    @Override
    public String toString() {
        return "SkuEntry{" + metadata + "}";
    }
}
