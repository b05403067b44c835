package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.networktaskmanager.response;

/**
 * What the server recognized in a photographed product: a look (guid), or a sku with its item and
 * pattern.
 */
public class RecognizeResponse extends ApiResponse {
    public final String guid;
    public final String skuType;
    public final String skuGuid;
    public final String skuItemGuid;
    public final String patternGuid;

    public RecognizeResponse() {
        guid = "";
        skuType = "";
        skuGuid = "";
        skuItemGuid = "";
        patternGuid = "";
    }
}
