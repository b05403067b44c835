package face.makeup.camera.cartoon.beauty.makeover.photo.editor.kernelctrl.sku;

import java.util.Collection;

/** A rule saying whether SKU data fetched for some languages still fits the stored choice. */
public interface SkuPreference {
    boolean matches(Collection<String> languages);
}
