package face.makeup.camera.cartoon.beauty.makeover.photo.editorwidgetpool.panel.newgen.colorpicker;

/**
 * What the live panels report when the colour picker closes: confirmed colours mark the palette as
 * adjusted in ColorPickerCache (which shows the adjusted marker), cancelled ones drop that mark.
 */
public final class ColorPickerEvents {
    private static final ColorPickerEvents INSTANCE = new ColorPickerEvents();

    private ColorPickerEvents() {
    }

    public static ColorPickerEvents getInstance() {
        return INSTANCE;
    }

    public void onConfirm(String skuGuid, String paletteGuid) {
        ColorPickerCache.getInstance().addEntry(skuGuid, paletteGuid);
    }

    public void onCancel(String skuGuid, String paletteGuid) {
        ColorPickerCache.getInstance().removeEntry(skuGuid, paletteGuid);
    }
}
