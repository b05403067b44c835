package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

import com.pf.ymk.model.YMKPrimitiveData;

import io.reactivex.Completable;
import io.reactivex.CompletableSource;

import java.util.List;

/**
 * What the colour picker (ColorPickerUnit) asks of the panel it works for: apply the picked
 * colours, pattern and effect values to the makeup, open the camera or a photo, compare with the
 * original, reset, and upload a SKU set. The panels implement it through one of the
 * ColorPicker*Callback adapters.
 */
public interface MascaraController {
    /**
     * The picker was shown (View.VISIBLE) or hidden (View.GONE).
     */
    void setPickerVisibility(int visibility);

    /**
     * Work to finish before new colours are applied (e.g. saving the current selection).
     */
    CompletableSource prepare();

    void applyColors(List<YMKPrimitiveData.ColorEntry> colors);

    /**
     * The user changed a colour or effect value.
     */
    void onColorChanged();

    Completable applyPattern(ColorPickerAdjuster.Pattern2 pattern);

    Completable applyShimmerValues(int opacity, int bright, int r, int g, int b, int alpha, int shimmerNum);

    Completable apply3dBrowValues(int arch, int thickness, int definition, int headLocation, int tailLocation);

    void openCamera();

    void openPhoto();

    void startCompare();

    void stopCompare();

    void reset();

    Completable uploadSkuSet();

    void onUploadFinished();
}
