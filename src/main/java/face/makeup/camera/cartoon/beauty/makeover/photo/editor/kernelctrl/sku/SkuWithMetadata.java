/*
 * Pairs a raw SKU JSON object with its SkuMetadata as one value; the constructor rejects null for
 * either with a NullPointerException.
 */
package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import face.makeup.camera.cartoon.beauty.makeover.photo.editor.database.ymk.sku.SkuMetadata;

import java.util.Objects;

import org.json.JSONObject;

public final class SkuWithMetadata {

    /**
     * Returned as the same object, so changes made through getJson show in this holder.
     */
    private final JSONObject json;

    private final SkuMetadata metadata;

    public SkuWithMetadata(JSONObject json, SkuMetadata metadata) {
        this.json = Objects.requireNonNull(json);
        this.metadata = Objects.requireNonNull(metadata);
    }

    public JSONObject getJson() {
        return json;
    }

    public SkuMetadata getMetadata() {
        return metadata;
    }
}
