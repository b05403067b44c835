package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

public class SkuDownloadHandlers {
    public static class DfpZipDownloadHandler {
    }

    public static class ImageZipDownloadHandler {
    }

    public static class SkuDownloadTask {
    }

    public static class TemplateDownloadHandler {
    }
}
