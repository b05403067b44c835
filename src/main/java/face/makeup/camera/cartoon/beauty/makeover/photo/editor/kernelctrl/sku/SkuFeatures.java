package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

public class SkuFeatures {
    /** True when the SKU type names a feature whose items are SKUs, so consultation-only SKUs of it can be offered. */
    public static boolean isConsultationSupported(String skuType) {
        com.pf.ymk.model.BeautyMode mode = com.pf.ymk.model.BeautyMode.valueOfSkuType(skuType);
        return mode != com.pf.ymk.model.BeautyMode.UNDEFINED && com.pf.ymk.model.BeautyMode.getSkuFeatures().contains(mode);
    }
}
